/*
 * Shows one web page under a title bar that has a back button. The address and the title come from
 * the intent's "url" and "title" extras. The AndroidView factory creates the web view once and
 * loads the address at that moment. The back button only finishes the activity.
 */
package com.renlelia.love.app.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.renlelia.love.app.core.KComponentActivity

/**
 * Shows the page of the "url" extra under the "title" extra.
 */
class WebViewActivity : KComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so the screen still builds without either
        // extra.
        val url = intent.getStringExtra("url") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        setContent {
            Column(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { finish() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // A plain WebViewClient keeps link navigation inside this web view
                            // instead of handing it to another app.
                            webViewClient = WebViewClient()
                            // This runs only inside the factory, so the page loads once when the
                            // view is created, not on each recomposition.
                            loadUrl(url)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
