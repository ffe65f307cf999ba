/*
 * Shows one message handed over by the list screen. onCreate styles the status bar and inflates
 * the layout, then initView fills the title bar, heading, time and body from the MessageDto stored
 * under the "message" extra. The back icon closes the screen.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.MessageDto
import com.welrinor.medical.util.StatusBarUtils

class MessageDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        // The layout must be inflated before initView runs, because findViewById there looks only
        // in the inflated layout.
        setContentView(R.layout.activity_messagedetail)
        initView()
    }

    private fun initView() {
        // The key must match the one MessageListActivity passes to putExtra. The cast throws if
        // the extra is missing or holds another type.
        var message = intent.getSerializableExtra("message") as MessageDto
        findViewById<ImageView>(R.id.im_back).setOnClickListener { v: View? -> finish() }
        val tv_title = findViewById<TextView>(R.id.tv_title)
        tv_title.text = message.title
        val tv_content_title = findViewById<TextView>(R.id.tv_content_title)
        tv_content_title.text = message.title
        val tv_content_time = findViewById<TextView>(R.id.tv_content_time)
        tv_content_time.text = message.time
        val tv_content: TextView = findViewById<TextView>(R.id.tv_content_value)
        tv_content.text = message.content
        findViewById<ImageView>(R.id.im_back).setOnClickListener { v: View? -> finish() }
    }
}
