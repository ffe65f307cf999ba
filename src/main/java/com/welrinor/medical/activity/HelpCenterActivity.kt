/*
 * Shows a bundled help image in a zoomable view locked to one scale, with a back button that
 * closes the screen.
 */
package com.welrinor.medical.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class HelpCenterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_helpcenter)
        initView()
    }

    private fun initView() {

        val imBack = findViewById(R.id.im_back) as ImageView
        imBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })


        // Decodes the whole resource into memory before handing it to the view as a bitmap source.
        val bitmp = BitmapFactory.decodeResource(resources, R.mipmap.help)
        val imHelp = findViewById(R.id.im_help) as SubsamplingScaleImageView
        // The custom scale type makes the view respect setMinScale. With the minimum and maximum
        // both at 1.34, the image stays fixed at 1.34x and cannot be zoomed.
        imHelp.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
        imHelp.setMinScale(1.34f)//最小显示比例
        imHelp.setMaxScale(1.34f)//最大显示比例
        imHelp.setImage(ImageSource.bitmap(bitmp))

    }
}
