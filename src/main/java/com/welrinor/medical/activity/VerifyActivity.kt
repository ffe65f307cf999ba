/*
 * Asks the user to retype their current phone number before continuing to VerifyActivity2. The
 * number from the "phone" extra is shown masked, and next opens the following screen only when the
 * typed text is exactly 11 characters and matches it.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils

class VerifyActivity :BaseActivity(){
    /**
     * Becomes the text "null" when the extra is absent, and then no input can match it.
     */
    private var mOldPhone = ""
    private lateinit var mTvPhone :TextView
    private lateinit var mEdPhone:EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this,R.color.color_white)
        setContentView(R.layout.activity_verify)
        initView()
    }

    private fun initView(){
        val phone = intent.getStringExtra("phone")
        mOldPhone = phone.toString()
        mTvPhone = findViewById(R.id.tv_phone)
        val tvBack : ImageView = findViewById(R.id.tv_back)
        tvBack.setOnClickListener { finish() }

        mEdPhone = findViewById(R.id.ed_code_1)
        // Keeps the first three characters and everything from index 7, so "13812345678" shows as
        // "138****5678"; a shorter number leaves tv_phone with its layout text.
        if (mOldPhone.length >= 11) {
            val startPhone = mOldPhone.substring(0, 3)
            val endPhone = mOldPhone.substring(7)
            val hidePhone = "$startPhone****$endPhone"
            mTvPhone.text = hidePhone
        }

        val mTvNext:TextView= findViewById(R.id.tv_next)
        mTvNext.setOnClickListener {
            val string = mEdPhone.text.toString()
            if (string.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
            } else {
                // The length check comes before the comparison, so a wrong-length entry gets the
                // length toast, not the mismatch toast.
                if (string.length != 11) {
                    Toast.makeText(this, getString(R.string.toast_phone_length), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (TextUtils.equals(string, mOldPhone)) {
                    val intent = Intent(this, VerifyActivity2::class.java)
                    // The typed number is passed on; after the equality check it is the same as
                    // mOldPhone.
                    intent.putExtra("phone", string)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, getString(R.string.toast_phone_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
