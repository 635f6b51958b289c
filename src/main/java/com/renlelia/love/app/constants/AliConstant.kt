/*
 * Alipay open platform gateway endpoint and app identifier as top-level constants.
 */
package com.renlelia.love.app.constants

const val ALI_GATEWAY_URL = "https://openapi.alipay.com/gateway.do"
const val ALI_APP_ID = "YOUR_ALI_APP_ID"
