/*
 * Shows the service agreement page in a WebView under a status bar set by StatusBarUtils, with a
 * back image that closes the screen.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils

class ClauseActivity : BaseActivity() {

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBar(this)
        setContentView(R.layout.activity_clause)
        initView()
    }

    private fun initView() {
        mWebView = findViewById(R.id.web_view)
        val currentLocale = resources.configuration.locale
        val language = currentLocale.language
        // Any language code containing "en" takes the first branch; both branches load the same
        // agreement page.
        if(language.contains("en"))
        {
            mWebView.loadUrl("http://api.provider.example:8081/agreement.html")
        }else
        {
            mWebView.loadUrl("http://api.provider.example:8081/agreement.html")
        }
        findViewById<ImageView>(R.id.im_back).setOnClickListener {
            finish()
        }
    }
}
