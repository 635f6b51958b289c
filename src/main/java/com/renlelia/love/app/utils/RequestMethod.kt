package com.renlelia.love.app.utils

/**
 * HTTP 请求方法的枚举表示
 */
enum class RequestMethod {
    /**
     * Only GET and POST exist; makeOkHttpRequest requires a body for POST.
     */
    GET,
    POST
}
