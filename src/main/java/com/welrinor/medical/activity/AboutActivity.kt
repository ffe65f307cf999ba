/*
 * Shows an about screen: onCreate styles the status bar and inflates the layout, then initView
 * fills in the version label and picks an asset text by device language. The back icon closes the
 * screen. Two labels open the agreement and privacy screens.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white) // 使用资源ID
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_about)
        // initView runs after setContentView because its findViewById lookups need the inflated
        // layout.
        initView()
    }

    private fun initView() {
        //获取当前软件的version
        val packInfo = packageManager.getPackageInfo(packageName, 0)
        // Flag 0 asks for no extra package fields; the versionName is written to tv_version as-is.
        val version = packInfo.versionName//获取到版本号

        val tvVersion = findViewById<TextView>(R.id.tv_version)
        tvVersion.text = version

        val tvContent = findViewById<TextView>(R.id.tv_content)
        val currentLocale = resources.configuration.locale
        val language = currentLocale.language
        // A language code containing "en", e.g. "en", loads 9.txt; any other, e.g. "zh", loads
        // 6.txt.
        if (language.contains("en")) {
            tvContent.text = Utils.getAssetsString(this, "9.txt")
        } else {
            tvContent.text = Utils.getAssetsString(this, "6.txt")
        }

        // 返回
        findViewById<ImageView>(R.id.im_back).setOnClickListener { finish() }
        // 服务协议
        findViewById<TextView>(R.id.tv_service).setOnClickListener {
            // Each tap starts a new AgreementActivity; this screen stays on the back stack, so
            // back returns here.
            val intent = Intent(this@AboutActivity, AgreementActivity::class.java)
            startActivity(intent)
        }
        // 隐私政策
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            val intent = Intent(this@AboutActivity, PrivacyActivity::class.java)
            startActivity(intent)
        }
    }
}
