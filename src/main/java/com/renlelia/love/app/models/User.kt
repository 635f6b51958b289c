/*
 * Mutable profile record for one user, each field defaulting to zero, empty text or a new empty
 * list; getUserInfo builds one from the server response's data object.
 */
package com.renlelia.love.app.models

data class User(
    var userId: Int = 0,
    var birthday: String = "",
    var chatCount: Int = 0,
    var gender: Int = 0,
    var phone: String = "",
    var sign: String = "",
    val tags: MutableList<String> = mutableListOf(),
    var userType: Int = 0,
    // 微信登录信息
    var wechatName: String = "",
    var wechatOpenId: String = "",
    var wechatProvince: String = "",
    var wechatCity: String = "",
    var wechatAvator: String = "",
    var wechatUnionid: String = ""
)
