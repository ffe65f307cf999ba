/*
 * Shows the customer service screen with a white, light-mode status bar. Tapping the phone entry
 * opens the dialer with the number from a string resource, and the back image closes the screen.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.tbruyelle.rxpermissions.RxPermissions

class CustomerServiceActivity : BaseActivity() {
    /**
     * Starts true and changes only when requestPermision receives a SEND_SMS result; when false,
     * the call entry shows a toast instead.
     */
    private var mIsPermissions = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils .StatusBarLightMode(this)
        setContentView(R.layout.activity_customeservice)
        initView()
    }

    private fun requestPermision() =
            RxPermissions.getInstance(this@CustomerServiceActivity)
                    .requestEach(
                            Manifest.permission.SEND_SMS)
                    .subscribe { permission ->
                        mIsPermissions = permission.granted
                    }

    private fun initView() {
        findViewById<ImageView>(R.id.im_back).setOnClickListener {
            finish()
        }
        
        findViewById<TextView>(R.id.tv_callphone).setOnClickListener{
            if(mIsPermissions)
            {
                val phone = getString(R.string.custome_phone_value)
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so it needs no call permission.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }else
            {
                Toast.makeText(
                        this@CustomerServiceActivity,
                        getString(R.string.other_permission_denied),
                        Toast.LENGTH_SHORT
                ).show()
            }

        }
    }
}
