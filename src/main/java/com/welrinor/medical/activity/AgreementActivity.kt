/*
 * Shows the service agreement: onCreate sets the status bar and layout, then initView wires the
 * back icon to finish and loads the agreement text from an asset chosen by the device language.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils

class AgreementActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBar(this)
        setContentView(R.layout.activity_agreement)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.im_back).setOnClickListener { finish() }

        val tvContent = findViewById<TextView>(R.id.tv_content)
        val currentLocale = resources.configuration.locale
        val language = currentLocale.language
        // Same rule as the about screen: "en" loads 11.txt, other languages such as "zh" load
        // 12.txt.
        if (language.contains("en")) {
            tvContent.text = Utils.getAssetsString(this, "11.txt")
        } else {
            tvContent.text = Utils.getAssetsString(this, "12.txt")
        }
    }
}
