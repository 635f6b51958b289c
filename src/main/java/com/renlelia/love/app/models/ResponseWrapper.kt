package com.renlelia.love.app.models

import com.alibaba.fastjson2.annotation.JSONField

// 封装API响应的通用模型
data class ResponseWrapper<T>(
    @JSONField(name = "code")
    val code: Int,
    
    @JSONField(name = "msg")
    val msg: String,
    
    @JSONField(name = "data")
    val data: T
)
