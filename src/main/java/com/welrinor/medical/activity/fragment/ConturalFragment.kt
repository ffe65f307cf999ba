/*
 * Controls one Bluetooth massage device from a single screen, sending mode, strength, time and
 * start or pause commands and mirroring the state the device reports back. onViewCreated runs
 * initData, which takes the service and the active DeviceDto from MyApplication, then initView,
 * which binds views and listeners, then receiveMessage, which subscribes to RxBus ResponseEvents
 * before asking the device for its real-time status. Every command is a DataUtils byte array
 * passed to mService.sendData with mMac. UI handlers and event handlers both mutate mActoinDevice,
 * which RealmUtils persists. Strength uses a slider step s, sent as 6.5 * (s - 1) + 2.
 */
package com.welrinor.medical.activity.fragment

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.Custome.ClockView
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.DataUtils
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.RealmUtils
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Description :设备推拿页
 */
class ConturalFragment : BaseFragment(), View.OnClickListener, ClockView.OnCircleSeekBarChangeListener {
    /**
     * Set in receiveMessage and unsubscribed in onDestroy; being lateinit, onDestroy relies on
     * onViewCreated having run first.
     */
    private lateinit var mSubscription: Subscription

    /**
     * 模式View
     */
    private lateinit var mTvModel_auto: TextView
    private lateinit var mTvModel_acup: TextView
    private lateinit var mTvModel_massage: TextView
    private lateinit var mTvModel_push: TextView
    private lateinit var mTvModel_scrap: TextView
    private lateinit var mTvModel_slap: TextView

    /**
     * 上一步点击的模式
     */
    private lateinit var mPerClickView: TextView

    /**
     * 下面的全部View
     */
    internal lateinit var mLayout_all: RelativeLayout

    /**
     * 强度SeekBar
     */
    internal lateinit var mSeek_intension: SeekBar

    /**
     * 倒计时 布局
     */
    private lateinit var mLayout_time: LinearLayout

    /**
     * 时钟view
     */
    private lateinit var mClockView: ClockView
    /**
     * 强度值
     */
    internal lateinit var mTvIntent: TextView

    /**
     * 设备未接触皮肤
     */
    private lateinit var mTv_untouch: TextView

    /**
     * 倒计时文字
     */
    private lateinit var mTv_time: TextView

    private lateinit var mData: List<DeviceDto>

    /**
     * Taken from MyApplication in initData; every command and notification request in this class
     * goes through it, addressed by mMac.
     */
    private lateinit var mService: BleService

    /**
     * Last ClockView progress seen by onProgressChanged, compared there so a user drag that lands
     * on the same step does not resend the time.
     */
    private var mProgress: Int = 0

    /**
     * 上一次强度进度值
     */
    private var mOldProgress: Int = 0

    /**
     * The active device record, changed in place by mode clicks, strength changes, start flags,
     * connection events and status reports; RealmUtils stores it on start, pause, STATE_STATUS and
     * onPause, and onPause also hands it back to MyApplication.
     */
    private lateinit var mActoinDevice: DeviceDto

    /**
     * Address of the active device; event handlers compare each event's "mac" with it so only this
     * device's reports touch the UI.
     */
    private lateinit var mMac: String

    /**
     * 开始按钮
     */
    private lateinit var mTv_start: TextView
    /**
     * 是否开始
     */
    internal var mIsStart: Boolean = false
    /**
     * 设备是否接触皮肤
     */
    private var mIsTouch: Boolean = false
    /**
     * Gates the one ACTION_TO_READ post that changeView makes when the countdown shows 00 : 00; a
     * start click sets it true, and that post or STATE_ACTION_START sets it false.
     */
    private var mIsRead: Boolean = true

    /**
     * Remaining time in seconds. Clock drags set it to progress * 18, device reports set it only
     * when nonzero, and the start command sends it.
     */
    private var mRemainTime: Int = 0
    /**
     * Previous time passed to changeView. It detects whether the countdown went down and whether
     * the device reported 1 twice in a row.
     */
    private var mPreTime: Int = 0

    /**
     * 数据库操作类
     */
    private val mDBacton = RealmUtils()

    /**
     * 是否取消
     */
    internal var mIsCancle: Boolean = false

    /**
     * Colours the status bar and switches it to light mode on every view creation, before the
     * layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        StatusBarUtils.setStatusBarColor(activity, R.color.color_main)
        StatusBarUtils.StatusBarLightMode(activity)
        return inflater.inflate(R.layout.fragment_contural, null)
    }

    /**
     * initData must come first because mService and mMac are lateinit and are used a few lines
     * below. The subscription starts before the status request, so the STATE_STATUS reply that the
     * request leads to is not missed.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView(view!!)
        //接受数据
        receiveMessage()
        //重置皮肤接触状态
        mService.resetSkinStatus()
        //设置初始化标志
        mService.setmInitFlag(true, mMac)
        // Blocks the main thread for 200 ms between setting the init flag and turning on
        // RealTimeStatus notifications, so the two BLE calls are not issued back to back.
        Thread.sleep(200)
        /**
         * 主动上报当前state
         */
        Log.e("LOG_TAG_INIT", "主动上报当前state：" + mService.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "RealTimeStatus", mMac, true))
    }

    /**
     * Each clock step is 18 seconds. Programmatic changes always pass the check below; a user
     * change passes only if the step differs from mProgress. The formatted time is shown and sent
     * to the device as a setTime command, whether or not a session is running.
     */
    override fun onProgressChanged(clockView: ClockView, progress: Int, fromUser: Boolean) {
        Log.e("LOG_TAG_ACTION", "progress:" + progress + " mProgress" + mProgress)

        if (progress != mProgress || !fromUser) {
            // Example: progress 7 gives 126 seconds, minutes "2" padded to "02", seconds "6"
            // padded to "06", shown as "02 : 06".
            var time = progress * 18
            var minutes = "" + (time / 60).toString()
            var second = "" + (time % 60).toString()
            if (minutes.length == 1) {
                minutes = "0" + minutes
            }
            if (second.length == 1) {
                second = "0" + second
            }
           if (time==1&& mPreTime ==1){//倒计时减为0时关闭按钮
               mTv_start.setText(getString(R.string.other_start))
               mIsStart = false
               mActoinDevice.setIsStart(0)
               second = "00"
           }
            Log.e("LOG_TAG_ACTION", "minutes:" + minutes + " second" + second)
          // The start button compares this text with "00 : 00" to refuse a start with no time set,
          // so the "MM : SS" format must stay as built here.
          mTv_time.setText(minutes + " : " + second)
            mRemainTime = time

                  val bytes = DataUtils.getInstance().setTime(time)
                  Log.e("LOG_TAG_ACTION", "time:" + time + " 发送状态：" + mService.sendData(mMac, bytes, "Time"))

        }

        // Keeps the remaining time at zero even when the block above was skipped because a user
        // drag stayed on step 0.
        if (progress == 0) {
            mRemainTime = 0
        }
        // Stored after the comparison above, so the next callback compares against this step.
        mProgress = progress
    }


    /**
     * Reads the service, the active device and the scanned device list from MyApplication, then
     * takes mMac from the active device's address.
     */
    private fun initData() {
        mService = MyApplication.getInstance().getmService()
        mActoinDevice = MyApplication.getInstance().getmActoinDevice()
        mData = MyApplication.getInstance().getmDataScanDevice()
        mMac = mActoinDevice.address

    }

    /**
     * Binds the views. The six mode tabs and the plus and minus buttons route to this class's
     * onClick, the clock reports to onProgressChanged, and the start button and strength slider
     * have their own listeners.
     */
    private fun initView(view: View) {
        mLayout_all = view.findViewById(R.id.layout_all)
        mTvModel_auto = view.findViewById(R.id.tv_model_auto)
        mTvModel_acup = view.findViewById(R.id.tv_model_acupuncture)
        mTvModel_massage = view.findViewById(R.id.tv_model_massage)
        mTvModel_push = view.findViewById(R.id.tv_model_push)
        mTvModel_scrap = view.findViewById(R.id.tv_model_scrap)
        mTvModel_slap = view.findViewById(R.id.tv_model_slap)

        mSeek_intension = view.findViewById(R.id.bar_intension)
        mTv_untouch = view.findViewById(R.id.tv_untouch)
        mLayout_time = view.findViewById(R.id.layout_view_time)
        mLayout_time.setOnClickListener(this)
        mTv_time = view.findViewById(R.id.tv_time)
        mTvIntent = view.findViewById(R.id.tv_intension_value)
        mClockView = view.findViewById(R.id.clockview)
        mClockView.setOnSeekBarChangeListener(this)

        view.findViewById<View>(R.id.im_down).setOnClickListener(this)
        view.findViewById<View>(R.id.im_add).setOnClickListener(this)
        mTv_start = view.findViewById(R.id.tv_start)

        //点击设置模式
        mTvModel_auto.setOnClickListener(this)
        mTvModel_acup.setOnClickListener(this)
        mTvModel_massage.setOnClickListener(this)
        mTvModel_push.setOnClickListener(this)
        mTvModel_scrap.setOnClickListener(this)
        mTvModel_slap.setOnClickListener(this)

        /************************** seekBar ************************************/
        mPerClickView = mTvModel_auto

        // Slider and label start at step 0 until STATE_STATUS brings the device's real strength.
        // Auto is marked as the selected tab just above, so a first click on auto, or a reported
        // mode 1, sends no mode command.
        mSeek_intension.setProgress(0)
        mTvIntent.text = "0"
        mOldProgress = mSeek_intension.progress

               /**
         * 强度调节
         */
        mSeek_intension.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags send strength. Code that sets progress (plus and minus, STATE_STATUS,
                // STATE_ACTION_MODEL) comes here with fromUser false and sends nothing from this
                // listener.
                if (fromUser) {
                    addIntensity(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // The button's current text picks the action: a start with a zero time shows a toast, the
        // start text sends a start command, and any other text sends pause. The text itself is
        // switched later by the event handlers, not here.
        mTv_start.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mIsRead = true
                val start = mTv_start.text.toString()
                if (TextUtils.equals(mTv_time.text, "00 : 00")) {
                    Toast.makeText(MyApplication.getInstance(), getString(R.string.toast_skin_time), Toast.LENGTH_SHORT).show()
                } else if (TextUtils.equals(start, getString(R.string.other_start))) {
                        // Rebuilds device strength from the displayed step. Step 0 gives -4.5,
                        // clamped to 0; step 40 gives 255.5, clamped to 255 and sent as 255. A
                        // stored mode of 0 is sent as mode 1.
                        val value = Integer.parseInt(mTvIntent.text.toString()) - 1
                        var mIntensity = 6.5 * value + 2
                        var mode = mActoinDevice.mode
                        if (mode == 0) {
                            mode = 1
                        }
                        if (mIntensity < 0) {
                            mIntensity = 0.0
                        }
                        if (mIntensity > 255) {
                            mIntensity = 255.0
                        }
                        Log.e("LOG_TAG_DATA_START", "mRemainTime$mRemainTime intensity$mIntensity mode$mode")
                        // Sends remaining seconds, strength and mode in one start command. The
                        // label becomes stop only when STATE_ACTION_START arrives.
                        val bytes = DataUtils.getInstance().startDevice(mRemainTime, mIntensity.toInt(), mode)
                    mService.sendData(mMac, bytes, "Start")
                            mActoinDevice.setIsStart(1)
                   mDBacton.addOrUpdateDeviceAction(mActoinDevice)
                        // Uses the last SKIN_TOUCH state: with skin contact the warning is hidden,
                        // and without it the warning is shown with whatever text it last had.
                        if (mIsTouch) {
                            mTv_untouch.visibility = View.INVISIBLE
                            mTv_untouch.text = getString(R.string.toast_skin_untouch)
                        } else {
                            mTv_untouch.visibility = View.VISIBLE

                        }
                } else {
                    // Pause is code 0. The device is flagged as stopped and saved at once; the
                    // label is reset by STATE_ACTION_STATE or by a STATE_NOW_REAL report with run
                    // flag "00".
                    setPauseOrContinue(0)
                    mActoinDevice.setIsStart(0)
                    mDBacton.addOrUpdateDeviceAction(mActoinDevice)

                }
            }
        })
    }

    /**
     * 添加减强度
     * @param progress
     */
    internal fun addIntensity(progress: Int) {
        // Maps slider progress to device strength as 6.5 * (progress - 1) + 2. For example, step 1 gives 2
        // and step 10 gives 60. Step 0 gives -4.5, which toInt makes -4, and the clamp raises to
        // 0.
        val value = progress - 1

        var sendValue = (6.5 * value + 2).toInt()
        if (sendValue < 0) {
            sendValue = 0
        }
        // The label shows the slider step, while the device and mActoinDevice receive the mapped
        // strength.
        mTvIntent.text = progress.toString()
        val bytes = DataUtils.getInstance().setStrength(sendValue)
        mService.sendData(mMac, bytes, "Intension")
        // Stores the mapped value, not the step. STATE_STATUS converts a stored strength back into
        // a step when the device reports 0.
        mActoinDevice.setStrength(sendValue)
    }

    /**
     * 根据模式设置数据
     *
     * @param model
     */
    private fun setDataByModel(model: Int) {
            // model is the device-side code, the same that onClick stores on mActoinDevice.
            val bytes = DataUtils.getInstance().setModel(model)
            // Sends only the mode code; the caller records it on mActoinDevice. If a
            // STATE_ACTION_MODEL event then arrives, its handler resets strength to 0.
            mService.sendData(mMac, bytes, "Model")


    }



    /**
     * 暂停或者开始
     *
     * @param model 0-暂停
     */
    private fun setPauseOrContinue(model: Int): Boolean {

            // Returns sendData's result. The only call in this class passes 0 and ignores the
            // result.
            val bytes = DataUtils.getInstance().setPauseOrContinue(model)
            return mService.sendData(mMac, bytes, "Pause")


    }


    /**
     * 结束
     */
    private fun setStop(): Boolean {
            val bytes = DataUtils.getInstance().stopDevice()
            return mService.sendData(mMac, bytes, "Stop")

    }



    // 根据时间改变动画
    private fun changeView(timePre: Int, type: Int) {
        // Redraws the countdown only when the previous time was 0 or 1, when the time went down,
        // or when type is 1 (used by STATE_STATUS to force it). mPreTime is updated in every case,
        // so a skipped higher value still becomes the new baseline.
        val time: Int
        // Example: mPreTime 120 and timePre 119 redraws. timePre 125 with type 0 is skipped but
        // stored, so a following 124 redraws.
        if (mPreTime == 1 || mPreTime == 0 || mPreTime > timePre || type == 1) {
            time = timePre
            var minutes = "" + (time / 60).toString()
            var second = "" + (time % 60).toString()
            if (minutes.length == 1) {
                minutes = "0" + minutes
            }
            if (second.length == 1) {
                second = "0" + second
            }
            // Device reports replace mRemainTime only when nonzero, so the end of a session
            // appears as a time of 1 reported twice. That case shows "00 : 00", resets the button
            // and clock to stopped, and lets the check below post ACTION_TO_READ.
            if (time==1&& mPreTime ==1){//倒计时减为0时关闭按钮
                Log.e("LOG_TAG_INIT", "开始2")

                mTv_start.setText(getString(R.string.other_start))
                mIsStart = false
                mActoinDevice.setIsStart(0)
                mClockView.setState(mIsStart)

                second = "00"
            }
            // Clock radius is time / 5 outside the range 2 to 5 seconds and 1 inside it. For
            // example 300 gives 60, 7 gives 1, 4 gives 1 and 1 gives 0.
            if (2 > time || 5 < time) {
                mClockView.setRadius(time / 5)
            } else {
                mClockView.setRadius(1)
            }
            mTv_time.text = "$minutes : $second"
            // Posts ACTION_TO_READ once per countdown end; mIsRead stays false until the next
            // start click.
            if (TextUtils.equals("00", minutes) && TextUtils.equals(second, "00")) {
                if (mIsRead) {
                    RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.ACTION_TO_READ))
                    mIsRead = false
                }
            }
        }
        // Always recorded, even when nothing was redrawn.
        mPreTime = timePre    }


    /**
     * A mode tab acts only when it is not the tab already selected. It restyles the previous tab
     * as unselected and itself as selected, sends its code and stores it. Codes are auto 1,
     * acupuncture 2, massage 3, slap 4, scrap 5 and push 6; STATE_STATUS uses the same mapping
     * through performClick.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_model_auto -> if (mPerClickView !== mTvModel_auto) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_auto.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_auto.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_auto
                setDataByModel(1)
                mActoinDevice.setMode(1)
            }
            R.id.tv_model_acupuncture -> if (mPerClickView !== mTvModel_acup) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_acup.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_acup.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_acup
                setDataByModel(2)
                mActoinDevice.setMode(2)
            }
            R.id.tv_model_massage -> if (mPerClickView !== mTvModel_massage) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_massage.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_massage.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_massage
                setDataByModel(3)
                mActoinDevice.setMode(3)
            }
            R.id.tv_model_push -> if (mPerClickView !== mTvModel_push) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_push.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_push.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_push
                setDataByModel(6)
                mActoinDevice.setMode(6)
            }
            R.id.tv_model_scrap -> if (mPerClickView !== mTvModel_scrap) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_scrap.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_scrap.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_scrap
                setDataByModel(5)
                mActoinDevice.setMode(5)
            }
            R.id.tv_model_slap -> if (mPerClickView !== mTvModel_slap) {
                mPerClickView.setTextColor(resources.getColor(R.color.color_main))
                mPerClickView.setBackgroundColor(resources.getColor(R.color.color_model_2))
                mTvModel_slap.setTextColor(resources.getColor(R.color.color_white))
                mTvModel_slap.setBackgroundResource(R.drawable.shape_button_bule)
                mPerClickView = mTvModel_slap
                setDataByModel(4)
                mActoinDevice.setMode(4)

            }
            // Raises the step by one, capped at 40, and sends its strength here because setting
            // progress from code does not reach addIntensity. At 40, 6.5 * 39 + 2 = 255.5 becomes
            // 255. No lower clamp is needed since the step is at least 1, which gives 2.
            R.id.im_add -> {
                var intension = mSeek_intension.progress + 1
                if (intension > 40) {
                    intension = 40
                }
                mSeek_intension.progress = intension
                var intensionTemp: Int
                val value = intension - 1
                intensionTemp = (6.5 * value + 2).toInt()
                mActoinDevice.setStrength(intensionTemp)
                mTvIntent.text = intension.toString()
                val bytes = DataUtils.getInstance().setStrength(intensionTemp)
                mService.sendData(mMac, bytes, "Intension")

            }
            // Lowers the step by one, floored at 0. Step 0 maps to -4.5, toInt gives -4, and the
            // clamp raises it to 0 before sending.
            R.id.im_down -> {
                var intension = mSeek_intension.progress - 1
                if (intension < 0) {
                    intension = 0
                }

                mSeek_intension.progress = intension
                var intensionTemp: Int
                val value = intension - 1
                intensionTemp = (6.5 * value + 2).toInt()
                if (intensionTemp < 0) {
                    intensionTemp = 0
                }
                mActoinDevice.setStrength(intensionTemp)
                mTvIntent.text = intension.toString()
                val bytes = DataUtils.getInstance().setStrength(intensionTemp)
                mService.sendData(mMac, bytes, "Intension")
            }
        }
    }

    /**
     * Persists the device and puts this same object back in MyApplication, so the mode, strength
     * and flags changed here are what the application holds next.
     */
    override fun onPause() {
        super.onPause()
        mDBacton.addOrUpdateDeviceAction(mActoinDevice)
        MyApplication.getInstance().setmActoinDevice(mActoinDevice)
    }

    /**
     * 接受事件
     */
    private fun receiveMessage() {
        // Subscribes to ResponseEvents, dropping events under backpressure and delivering them on
        // the main thread. All view updates below therefore run on the UI thread, and so does the
        // Thread.sleep in the mode handler.
        mSubscription = RxBus.getInstance().toObserverable(ResponseEvent::class.java)
                .onBackpressureDrop()
                .compose<ResponseEvent>(this.bindToLifecycle<ResponseEvent>())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ResponseEvent> {
                    override fun call(event: ResponseEvent) {

                            // Connection events only update mActoinDevice's connect flag;
                            // ACTION_TO_READ_STATE turns RealTimeStatus notifications on again for
                            // mMac.
                            when (event.what) {
                            ResponseEvent.RxResponseEvent.STATE_DISCONNECTED ->
                                mActoinDevice.setIsConnect(0)
                            ResponseEvent.RxResponseEvent.STATE_CONNECTED ->
                                mActoinDevice.setIsConnect(1)
                            ResponseEvent.RxResponseEvent.ACTION_TO_READ_STATE ->
                                    //读取实时状态
                                    mService.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "RealTimeStatus", mMac, true)

                                // Reacts only to this device's mac. A "touch" value hides the
                                // warning and, if a session is running, sends the start command
                                // again; any other value shows the warning.
                                ResponseEvent.RxResponseEvent.SKIN_TOUCH -> {
                                    val mac = event.data.getString("mac")
                                    val state = event.data.getString("touch")
                                    if (TextUtils.equals(mac, mMac)) {
                                        mIsTouch = TextUtils.equals(state, "touch")
                                        val startAction = mTv_start.text.toString()
                                        if (mIsTouch) {

                                            mTv_untouch.visibility = View.GONE

                                            // When contact returns while running, the start
                                            // command is resent with the remaining time and the
                                            // current strength, raised to 0 if below it and with
                                            // mode 0 replaced by 1, as the start button does.
                                            if (mIsStart && TextUtils.equals(startAction, getString(R.string.other_stop))) {
                                                val value = Integer.parseInt(mTvIntent.text.toString()) - 1
                                                var mode = mActoinDevice.mode
                                                if (mode == 0) {
                                                    mode = 1
                                                }
                                                val bytes = DataUtils.getInstance().startDevice(mRemainTime, Math.max(0, (6.5 * value + 2).toInt()), mode)
                                                Log.e("LOG_TAG", "自动开始" + mService.sendData(mMac, bytes, "Start"))
                                            }
                                        } else {
                                            // A label still showing start means no session is
                                            // running, so the warning asks for contact before
                                            // starting; otherwise it reports that contact was
                                            // lost.
                                            if (TextUtils.equals(startAction, getString(R.string.other_start))) {
                                                Log.e("LOG_TAG", "点击开始后")

                                                mTv_untouch.text = getString(R.string.toast_skin_needtouch)

                                            } else {
                                                Log.e("LOG_TAG", "设备未接触皮肤")

                                                mTv_untouch.text = getString(R.string.toast_skin_untouch)
                                            }

                                            mTv_untouch.visibility = View.VISIBLE
                                        }
                                    }
                                }
                                //                            	接受状态数据，收到后关闭进度弹窗
                                ResponseEvent.RxResponseEvent.STATE_STATUS -> {
                                    //订阅皮肤接触状态
                                    Log.e("LOG_TAG_DEVICEDETAIL", "skinStatus" + mService.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "SkinStatus", mActoinDevice.address, true))


                                    Log.e("LOG_TAG_INIT", "设STATE_STATUS消息接受")

                                    // The state is a hex string read at fixed offsets: chars 2–6
                                    // are the remaining seconds, 6–8 strength, 8–10 mode and 10–12
                                    // the run flag "01" or "00". The SkinStatus notification above
                                    // is requested for every STATE_STATUS, before the mac check.
                                    val state = event.data.getString("state")
                                    val mac = event.data.getString("mac")
                                    // This return only ends handling of the current event; the
                                    // subscription stays active.
                                    if (state == null) {
                                        return
                                    }
                                    Log.e("LOG_TAG_INIT", "设STATE_STATUS消息接受state$state mac$mac")

                                    if (TextUtils.equals(mac, mMac)) {
                                        //                                    模式
                                        val model = state.substring(8, 10)
                                        // A reported mode 0 falls back to the stored mode, then to
                                        // 1. Example: "03" while auto is selected makes
                                        // performClick run onClick, which selects the massage tab
                                        // and sends mode 3 back to the device.
                                        var modelInt = Integer.parseInt(model, 16)
                                        if (modelInt == 0) {
                                            modelInt = mActoinDevice.mode
                                            if (modelInt == 0) {
                                                modelInt = 1
                                            }
                                        }
                                        mActoinDevice.setMode(modelInt)
                                        when (modelInt) {
                                            1, 0 -> mTvModel_auto.performClick()
                                            2 -> mTvModel_acup.performClick()
                                            3 -> mTvModel_massage.performClick()
                                            4 -> mTvModel_slap.performClick()
                                            5 -> mTvModel_scrap.performClick()
                                            6 -> mTvModel_push.performClick()
                                        }
//                                    强度
                                        val intensity = state.substring(6, 8)
                                        // A reported strength of 0 falls back to the stored
                                        // strength. Example: 0x41 = 65 gives round(63 / 6.5) =
                                        // round(9.69) = 10, plus 1, so step 11. Setting the slider
                                        // from code sends nothing back.
                                        var intensityInt = Integer.parseInt(intensity, 16)
                                        Log.e("LOG_TAG_INIT", "初始强度" + intensity)
                                        if (intensityInt == 0) {
                                            intensityInt = mActoinDevice.strength
                                            if (intensityInt == 0) {
                                                mSeek_intension.progress = 0
                                                intensityInt = 0
                                            } else {

                                                // Converts device strength back to a slider step as
                                                // round((s - 2) / 6.5) + 1. For example, 255 gives
                                                // round(38.92) = 39, plus 1 = 40, and 15 gives 3.
                                                mSeek_intension.progress = Math.round((intensityInt - 2) / 6.5).toInt() + 1

                                            }


                                        } else {
                                            mSeek_intension.progress = Math.round((intensityInt - 2) / 6.5).toInt() + 1

                                        }
                                        // The label is read back from the slider, so it matches
                                        // whatever progress the SeekBar accepted.
                                        mTvIntent.text = mSeek_intension.progress.toString()

                                        mActoinDevice.setStrength(intensityInt)
                                        //                                    初始时间
                                        val time = state.substring(2, 6)
                                        // Example: "00B4" is 180 seconds. Zero keeps the previous
                                        // remaining time, and changeView with type 1 redraws
                                        // regardless of mPreTime.
                                        val timeInt = Integer.parseInt(time, 16)
                                        Log.e("LOG_TAG_INIT", "初始时间" + time)
                                        if (timeInt != 0) {
                                            mRemainTime = timeInt
                                        }

                                        changeView(mRemainTime, 1)
                                        mActoinDevice.setRemainTime(mRemainTime)
//                                    运行状态 label 初始化开始状态
                                        val startState = state.substring(10, 12)
                                        if (TextUtils.equals("01", startState)) {
                                            mTv_start.text = getString(R.string.other_stop)
                                            mIsStart = true
                                            mActoinDevice.setIsStart(1)
                                            mActoinDevice.setIsStart(1)
                                            mClockView.setState(mIsStart)

                                        } else {
                                            Log.e("LOG_TAG_INIT", "开始3")

                                            mClockView.setState(false)
                                            mTv_start.text = getString(R.string.other_start)
                                            mIsStart = false
                                            mActoinDevice.setIsStart(0)
                                            mActoinDevice.setIsStart(0)
                                            mClockView.setState(mIsStart)

                                        }

                             // Saves the synced state and closes the progress dialog, only for a
                             // report from this device's mac.
                             mDBacton.addOrUpdateDeviceAction(mActoinDevice)
                                        dismissProgressDialog()
                                    }
                                    }
                                //                            进度接受
                                ResponseEvent.RxResponseEvent.STATE_NOW_REAL -> {
                                    // Real-time report. It needs both state and mac, updates the
                                    // remaining time when nonzero, flips the button only when the
                                    // run flag disagrees with the label, then redraws with type 0
                                    // so a rising time does not redraw.
                                    val state = event.data.getString("state")
                                    val mac = event.data.getString("mac")


                                    if (state != null && mac != null) {

                                        var timeInt : Int


                                        if (TextUtils.equals(mac, mMac)) {
                                            val time = state.substring(2, 6)
                                            timeInt = Integer.parseInt(time, 16)
                                            if (timeInt != 0) {
                                                mRemainTime = timeInt
                                            }

                                            val startState = state.substring(10, 12)

                                            val startAction = mTv_start.text.toString()

                                            if (TextUtils.equals("01", startState) && TextUtils.equals(startAction, getString(R.string.other_start))) {
                                                mTv_start.text = getString(R.string.other_stop)
                                                mIsStart = true
                                                mActoinDevice.setIsStart(1)
                                                mClockView.setState(mIsStart)

                                            }
                                            if (TextUtils.equals("00", startState) && TextUtils.equals(startAction, getString(R.string.other_stop))) {//暂停状态更新
                                                Log.e("LOG_TAG_INIT", "开始4")

                                                mTv_start.text = getString(R.string.other_start)
                                                mIsStart = false
                                                mActoinDevice.setIsStart(0)
                                                mClockView.setState(mIsStart)

                                            }

                                            changeView(mRemainTime, 0)

                                        }
                                    }


                                }

                                // The label becomes stop only here. Clearing mIsRead means
                                // changeView's own post at 00 : 00 happens only while mIsRead is
                                // true again, that is before any confirmed start or after a start
                                // click not yet confirmed here.
                                ResponseEvent.RxResponseEvent.STATE_ACTION_START -> {
                                    Log.e("LOG_TAG_ACTION", "开始命令发送成功")
                                    RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.ACTION_TO_READ))
                                    mIsRead = false
                                    mTv_start.text = getString(R.string.other_stop)
                                    mIsStart = true

                                    mClockView.setState(mIsStart)
                                }
                                // Resets the label and clock but leaves mActoinDevice and the
                                // database unchanged.
                                ResponseEvent.RxResponseEvent.STATE_ACTION_STOP -> {
                                    Log.e("LOG_TAG_ACTION", "停止命令发送成功")
                                    mTv_start.text = getString(R.string.other_start)
                                    mIsStart = false
                                    mClockView.setState(mIsStart)

                                }
                                // Confirms a pause: the label returns to start and mIsStart
                                // becomes false, but the clock view's state is not updated here.
                                ResponseEvent.RxResponseEvent.STATE_ACTION_STATE -> {
                                    Log.e("LOG_TAG_INIT", "开始6")

                                    mTv_start.text = getString(R.string.other_start)
                                    mIsStart = false
                                    Log.e("LOG_TAG_MODEL", "设置暂停命令发送成功")


                                }
                                //                        模式
                                ResponseEvent.RxResponseEvent.STATE_ACTION_MODEL -> {
                                    // After a mode change this waits 200 ms on the main thread,
                                    // then sends strength 0 and shows step 0, so every mode switch
                                    // starts again from zero strength.
                                    Log.e("LOG_TAG_MODEL", "模式发送改变修改强度为0")
                                    Thread.sleep(200)
                                    val bytes1 = DataUtils.getInstance().setStrength(0)
                                    mService.sendData(mMac, bytes1, "Intension")
                                    mTvIntent.text = "0"
                                    mSeek_intension.progress = 0

                                }
                                // Strength and time confirmations are only logged.
                                ResponseEvent.RxResponseEvent.STATE_ACTION_STRENGTH -> Log.e("LOG_TAG_MODEL", "设置强度命令发送成功")
                                ResponseEvent.RxResponseEvent.STATE_ACTION_TIME -> Log.e("LOG_TAG_MODEL", "设置时间命令发送成功")

                            }


                    }
                })
    }

    /**
     * Cancels the RxBus subscription and turns off SkinStatus notifications for the active device;
     * the lateinit subscription means onViewCreated must have run.
     */
    override fun onDestroy() {

        //取消监听
        super.onDestroy()
        mSubscription.unsubscribe()
        mService.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE, "SkinStatus", mActoinDevice.address, false)

    }


}
