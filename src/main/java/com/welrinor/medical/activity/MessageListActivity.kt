/*
 * Lists messages in a RecyclerView, grouped under day headers. onCreate calls initData before
 * initView, so mDataList already holds its items when the adapter is built over it. For each row,
 * setData compares the row's day with the previous row's through the shared mPrevDay field to
 * decide whether to show a header. Messages whose lines count is 2 or more also get a detail area
 * that opens MessageDetailActivity with that message.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrinor.medical.R
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.MessageDto
import com.welrinor.medical.util.StatusBarUtils

class MessageListActivity : BaseActivity() {
    private lateinit var mRecycle: RecyclerView
    private lateinit var mAdapter: CommonAdapter<MessageDto>
    /**
     * Holds the day of the row before the one being bound. It is written and read within the same
     * setData call, so its value means nothing outside that call.
     */
    var mPrevDay: String = ""
    var mDataList: ArrayList<MessageDto> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_messagelist)
        initData()
        initView()
    }

    private fun initView() {
        mRecycle = findViewById(R.id.recycle_list)
        mAdapter = object :
                CommonAdapter<MessageDto>(this@MessageListActivity, R.layout.item_activity_messagelist, mDataList) {
            override fun setData(holder: ViewHolder?, t: MessageDto?, position: Int) {
                holder?.let {
                    var itemView: View = it.itemView
                    var tv_day = itemView.findViewById<TextView>(R.id.tv_day)
                    var tv_title = itemView.findViewById<TextView>(R.id.tv_title)
                    var tv_line = itemView.findViewById<TextView>(R.id.tv_line)
                    var tv_time = itemView.findViewById<TextView>(R.id.tv_time)
                    var tv_content = itemView.findViewById<TextView>(R.id.tv_content)
                    var layout_detail = itemView.findViewById<LinearLayout>(R.id.layout_detail)
                    if (t == null) return
                    val day: String = t.day
                    // At position 0 this field keeps whatever an earlier bind left in it. The
                    // position check below therefore always shows the header on the first row.
                    if (position != 0) {
                        mPrevDay = mDataList[position - 1].day
                    }
                    // Show the day header only when it differs from the previous item's day
                    if (TextUtils.equals(mPrevDay, day) && position != 0) {
                        // With the sample data, rows 0 and 1 share a day, so row 1 hides its
                        // header. Row 2's day differs, so it shows its header.
                        tv_day.visibility = View.GONE

                    } else {
                        tv_day.visibility = View.VISIBLE
                        tv_day.text = day
                    }
                    tv_time.text = t.time
                    tv_title.text = t.title
                    tv_content.text = t.content
                    // Rows 0 and 2 of the sample data have a lines value of 2 and get the
                    // separator and the tappable detail area. Row 1 has a value of 1 and gets
                    // neither.
                    if (t.lines >= 2) {
                        layout_detail.visibility = View.VISIBLE
                        tv_line.visibility = View.VISIBLE
                        layout_detail.setOnClickListener { v: View? ->
                            var intent =
                                    Intent(this@MessageListActivity, MessageDetailActivity::class.java)
                            intent.putExtra("message", t)
                            startActivity(intent)
                        }
                    } else {
                        // Both views are set explicitly on this branch because a recycled
                        // ViewHolder may still be VISIBLE from binding a longer message.
                        layout_detail.visibility = View.GONE
                        tv_line.visibility = View.GONE
                    }
                }
            }
        }
        mRecycle.setAdapter(mAdapter)
        findViewById<ImageView>(R.id.im_back).setOnClickListener { v: View? -> finish() }
    }

    /**
     * Adds three fixed messages with same-day entries placed next to each other. The header logic
     * needs this order because it compares each row only with the row directly before it.
     */
    private fun initData() {
        mDataList.add(
                MessageDto(
                        "2020-03", "系统升级", "2020-03-10 19:30:00",
                        "今天我们进行了系统升级。进一步提高稳定性，让您在使用时候更得心应手。基础性能优化，让体验…",
                        2
                )
        )
        mDataList.add(MessageDto("2020-03", "系统升级", "2020-03-10 18:30:00", "只有一行的样式。", 1))
        mDataList.add(
                MessageDto(
                        "2020-02", "欢迎使用Jumping health", "2020-03-7 18:30:00",
                        "欢迎使用～", 2
                )
        )
    }
}
