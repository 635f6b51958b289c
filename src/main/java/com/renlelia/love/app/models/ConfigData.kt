package com.renlelia.love.app.models

import com.alibaba.fastjson2.annotation.JSONField

// 配置数据
data class ConfigData(
    @JSONField(name = "MAX_REQUEST")
    val maxRequestTimes: Int? = null,

    @JSONField(name = "TAGS")
    val tags: List<String>? = null,
    @JSONField(name = "KB_TAGS")
    val kbTags: List<String>? = null
)
