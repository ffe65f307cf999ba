/*
 * Shows the common-functions screen. It colours the status bar with the main colour, switches it
 * to light mode and inflates fragment_moreusing without a parent, with no behaviour added after
 * the view is created.
 */
package com.welrinor.medical.activity.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.util.StatusBarUtils

/**
 * @Description:    常用功能
 */
class MoreUsingFragment : BaseFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        StatusBarUtils.setStatusBarColor(activity, R.color.color_main)
        StatusBarUtils.StatusBarLightMode(activity)
        return inflater.inflate(R.layout.fragment_moreusing,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

}
