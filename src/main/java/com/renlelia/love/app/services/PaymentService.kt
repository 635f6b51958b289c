/*
 * Wraps the product-list and Alipay-order requests. Each one parses the response text with
 * fastjson2 and passes the result to onSuccess, while onError receives failures from getJson or
 * postJson unchanged.
 */
package com.renlelia.love.app.services

import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.models.Product
import com.renlelia.love.app.utils.getJson
import com.renlelia.love.app.utils.postJson

fun getProductList(
    onSuccess: (List<Product>) -> Unit,
    onError: (error: String) -> Unit
) {
    // The products are read from the answer's "data" array.
    getJson(GlobalConfig.getProductListApi, { response ->
        onSuccess(JSONObject.parseObject(response).getList("data", Product::class.java))
    }, onError)
}

/**
 * onSuccess receives the whole answer; its "data" field is the order string for Alipay.
 */
fun getAlipayOrderInfo(
    id: Int,
    onSuccess: (JSONObject) -> Unit,
    onError: (error: String) -> Unit
) {
    val json = JSONObject()
    json["id"] = id
    postJson(GlobalConfig.getAlipayOrderInfoApi, json, { response ->
        onSuccess(JSONObject.parseObject(response))
    }, onError)
}
