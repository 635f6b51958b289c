/*
 * WeChat app identifier kept as a top-level constant.
 */
package com.renlelia.love.app.constants

const val WX_APP_ID = "YOUR_WX_APP_ID"
