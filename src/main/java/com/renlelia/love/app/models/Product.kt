package com.renlelia.love.app.models

// API数据模型
data class Product(
    var id: Int = 0,
    var name: String = "",
    var saleTip: String = "",
    var tip: String = "",
    var icon: String = "",
    var price1: String = "",
    var price2: String = ""
)
