/*
 * Holds the app's server endpoints, preference keys, web page links and session state that screens
 * share: the token, user info, chat tags and selected tags. Each endpoint getter joins
 * API_BASE_URL with its path on every read, so a base URL property set after startup still takes
 * effect. preloadChatTags asks the config endpoint for tags and, when the server returns a
 * non-empty KB_TAGS list, replaces the built-in chatTags with it; otherwise the built-in list
 * stays in use. The vars here are process-wide, so every reader sees the last value any caller
 * wrote.
 */
package com.renlelia.love.app.config

import com.renlelia.love.app.models.DataWithConfigs
import com.renlelia.love.app.models.User
import com.renlelia.love.app.utils.makeOkHttpRequest

object GlobalConfig {
    // 基础URL
    // The JVM system property api.base.url, when set, points the app at another server.
    val API_BASE_URL: String get() = System.getProperty("api.base.url") ?: "https://www.companion-app.example/api/"
    
    // API接口路径
    const val CHAT_API = "chat/reply"

    /**
     * Paths have no leading slash because the base URL ends with one, so a value given through
     * api.base.url must also end with a slash or the two run together.
     */
    const val GET_VERIFY_CODE_API = "user/getVerifyCode"
    const val LOGIN_API = "user/login"
    const val GET_USER_INFO_API = "user/getUserInfo"
    const val UPDATE_USER_TAGS_API = "user/updateUserTags"
    const val CONFIG_API = "chat/getConfig"
    const val GET_PRODUCT_LIST_API = "product/getAppProduct"
    const val GET_ALIPAY_ORDER_INFO_API = "pay/alipay/appOrder"
    const val WECHAT_LOGIN_API = "user/weChatLogin"
    const val DELETE_USER_API = "user/deleteUser"
        // 标签列表
        var preTags = listOf<String>(
            "🎧时尚达人", "🥤温柔成熟",
            "🌞阳光温暖", "😛最毒王者",
            "👔霸道总裁", "🐾小奶狗",
            "🌸情话专家", "🧠哲学稳重",
            "☯️道系青年", "💞真情告白",
            "🧬工科学霸")
        // 聊天标签列表
        var chatTags = listOf<String>(
            "🎧时尚达人", "🥤温柔成熟",
            "🌞阳光温暖", "😛最毒王者",
            "👔霸道总裁", "🐾小奶狗",
            "🌸情话专家", "🧠哲学稳重",
            "☯️道系青年", "💞真情告白",
            "🧬工科学霸")
        // 用户选择的tags
        var userTags = mutableListOf<String>()

  const val MIN_TAGS = 8

  // 用户相关存储键
  const val KEY_USED_TIMES = "used_times"  // 剩余调用次数
  const val PREF_NAME = "app_preferences"
  const val KEY_SEEN_GUIDE = "has_seen_guide" // 是否已看过引导
  const val KEY_GUIDE_STEP = "guide_step" // 当前引导步骤
  const val KEY_USER_NICKNAME = "user_nickname"
  const val KEY_USER_GENDER = "user_gender"
  const val KEY_USER_BIRTHDAY = "user_birthday"
  const val KEY_USER_ZODIAC = "user_zodiac"
  const val KEY_USER_PHONE = "user_phone"
  const val KEY_USER_TOKEN = "user_token"
  const val KEY_USER_TAGS = "user_tags"
  const val KEY_USER_INFO = "user_info"

  // 用户token
  var userToken: String? = null
  // 用户信息
  var userInfo: User? = null
  
  // 最大试用次数
  var MAX_TRY_USED_TIMES = 1

  const val URL_USER_AGREEMENT = "https://companion-app.example/app/user-agreement.html"
  const val URL_PRIVACY_AGREEMENT = "https://companion-app.example/app/privacy-agreement.html"
  const val URL_WEBSITE = "https://companion-app.example/"
  const val URL_ABOUT = "https://companion-app.example/"
  const val URL_HELP = "https://companion-app.example/app/help.html"

  // API URL方法，使用getter
  val chatApi: String get() = API_BASE_URL + CHAT_API

  /**
   * For example, with no property set this yields the default base followed by chat/getConfig.
   */
  val configApi: String get() = API_BASE_URL + CONFIG_API


  val loginApi: String get() = API_BASE_URL + LOGIN_API

  val getVerifyCodeApi: String get() = API_BASE_URL + GET_VERIFY_CODE_API

  val getUserInfoApi: String get() = API_BASE_URL + GET_USER_INFO_API

  val updateUserTagsApi: String get() = API_BASE_URL + UPDATE_USER_TAGS_API

  val getProductListApi: String get() = API_BASE_URL + GET_PRODUCT_LIST_API

  val getAlipayOrderInfoApi: String get() = API_BASE_URL + GET_ALIPAY_ORDER_INFO_API

  val wechatLoginApi: String get() = API_BASE_URL + WECHAT_LOGIN_API

  val deleteUserApi: String get() = API_BASE_URL + DELETE_USER_API

    /**
     * 预加载聊天标签
     */
    fun preloadChatTags() {
        // Only the success callback touches chatTags, so a failed request or a null or empty
        // kbTags leaves the current list unchanged.
        makeOkHttpRequest<DataWithConfigs>(configApi, success = { data ->
            if (!data.configs.kbTags.isNullOrEmpty()) chatTags = data.configs.kbTags
        })
    }
}
