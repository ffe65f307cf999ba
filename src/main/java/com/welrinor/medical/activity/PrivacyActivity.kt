/*
 * Shows a privacy text loaded from the app's assets, choosing one of two files by the device
 * language, with a back button that closes the screen.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils

class PrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBar(this)
        setContentView(R.layout.activity_privacy)
        initView()
    }
    private fun initView() {
        findViewById<ImageView>(R.id.im_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        val tv_content = findViewById<TextView>(R.id.tv_content)
        val config = resources.getConfiguration()
        val locale = config.locale
        val language = locale.language
        // Any language code containing "en" gets 13.txt; every other language, including an empty
        // code, gets 10.txt.
        if(language.contains("en")){
            tv_content.text = Utils.getAssetsString(this, "13.txt")
        }else {
            tv_content.text = Utils.getAssetsString(this, "10.txt")
        }
    }
}
