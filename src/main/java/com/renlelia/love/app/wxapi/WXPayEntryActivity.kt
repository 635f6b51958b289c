/*
 * Second WeChat SDK callback activity, declared with no body or handling.
 */
package com.renlelia.love.app.wxapi

import android.app.Activity

class WXPayEntryActivity : Activity()
