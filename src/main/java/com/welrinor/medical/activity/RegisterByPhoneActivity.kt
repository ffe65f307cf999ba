/*
 * Shows the phone number passed in the "phone" extra and a slide-to-verify seek bar. Releasing the
 * thumb before the end snaps it back to 0. Reaching the maximum marks the check as done and shows
 * a toast once. After that, every release sets the progress to 100.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.Custome.VerificationSeekBar
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.tbruyelle.rxpermissions.Permission
import com.tbruyelle.rxpermissions.RxPermissions
import rx.functions.Action1

class RegisterByPhoneActivity :BaseActivity(){
    private lateinit var mTv_send : TextView
    /**
     * This flag is set once, when the thumb is released at the maximum, and is never cleared
     * afterwards.
     */
    private var mIsfinish = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this,R.color.color_text)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_register_phone)
        initView()
    }

    /**
     * Asks for SEND_SMS through RxPermissions. Each permission result goes to the Action1, which
     * only reads its granted flag.
     */
    private fun requestPermission() {
        RxPermissions.getInstance(this)
            .requestEach(Manifest.permission.SEND_SMS)
            .subscribe(Action1<Permission> { permission ->
                val granted = permission.granted
            })
    }

    private fun initView() {
        val mPhone = intent.getStringExtra("phone")
        mTv_send = findViewById(R.id.tv_send_phone)
        // If the "phone" extra is missing, mPhone is null and Kotlin string concatenation appends
        // the text "null".
        mTv_send.setText(getString(R.string.register_phone_send)+mPhone)
        val mSeekBar = findViewById<VerificationSeekBar>(R.id.sb_progress)
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }
            //滑动停止监听
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if(!mIsfinish){
                    // Example: with a max of 100, releasing at 80 resets the progress to 0, while
                    // releasing at 100 completes the check.
                    if (seekBar.progress != seekBar.max) {
                        seekBar.progress = 0
                    }else{
                        mIsfinish = true
                        Toast.makeText(this@RegisterByPhoneActivity,"滑动到最右",Toast.LENGTH_SHORT).show()
                    }
                }else{
                    seekBar.progress = 100
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

        })
    }


}
