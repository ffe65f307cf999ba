/*
 * Handles release of the intensity seek bar. It compares the new position with the level shown in
 * mTvIntent and applies it through addIntensity either at once or after the user confirms in a
 * popup over a dimmed window. Nothing happens while the bar is dragged.
 */
package com.welrinor.medical.activity.fragment

import android.widget.SeekBar
import com.welrinor.medical.R
import com.welrinor.medical.util.PopWindowUtils
import rx.functions.Action1

/**
 * @Description:  力度条控制监听
 */
internal class ConturalSeekListener(private val fragment:ConturalFragment) : SeekBar.OnSeekBarChangeListener {


    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val shownLevel = fragment.mTvIntent.text.toString().toInt()
        val progress = seekBar.progress
        // Example: shown level 3, released at 10 gives 7, which prompts once started; released at
        // 8 gives 5 and applies directly.
        var value=progress-shownLevel
        if (!fragment.mIsCancle) {
            if (!fragment.mIsStart || value <=5) {
                fragment.addIntensity(progress)
                return
            }
        }
        //如果比当前的档位增加值在六级档以上，则直接弹窗提示,六级以下则直接调档
        val attributes = fragment.activity!!.window.attributes
        // Dims the window while the popup is open; both popup callbacks reset alpha to 1.
        attributes.alpha = 0.5f
        fragment.activity!!.window.attributes = attributes
        PopWindowUtils.getInstante().showTextPopWindow2(
                fragment.activity,
                java.lang.String.format(
                    fragment.getString(R.string.other_adjust_intensity),value),
                fragment.mLayout_all,
                Action1 {
                    attributes.alpha = 1f
                    fragment.activity!!.window.attributes = attributes
                    fragment.addIntensity(progress)
                },
                Action1 {
                    fragment.mIsCancle=true
                    attributes.alpha = 1f
                    fragment.activity!!.window.attributes = attributes
                    // On cancel, the bar snaps back to the shown level, with mIsCancle true during
                    // the reset.
                    fragment.mSeek_intension.progress = fragment.mTvIntent.text.toString().toInt()
                    fragment.mIsCancle=false
                })
    }
}
