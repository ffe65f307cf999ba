/*
 * Shows the detail screen for one Bluetooth device, with three tabs (control, more-use, state)
 * whose fragments are swapped into a single container. At start it takes the active device and the
 * BLE service from the application object and loads the current user's stored device records. If
 * the device is connected, it fills in count, time and battery, subscribes to the RxBus event
 * stream and asks the service to read the "Number_status" characteristic. Later events update the
 * views and save changed values through RealmUtils; usage changes are also sent to the server as a
 * multipart request, and disconnect events move the screen to the state tab. The bus subscription
 * lives until onDestroy.
 */
package com.welrinor.medical.activity

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.fragment.ConturalFragment
import com.welrinor.medical.activity.fragment.MoreUsingFragment
import com.welrinor.medical.activity.fragment.StateFragment
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.trello.rxlifecycle.components.RxFragment

import java.util.ArrayList

import okhttp3.MultipartBody

import org.json.JSONObject

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * The activity is its own click listener for the tab layouts. Tab switches made in code also go
 * through performClick, so the same styling and fragment replacement apply every time.
 */
class DeviceDetailActivity : BaseActivity(), View.OnClickListener {
    private var mTv_contural_line: TextView? = null
    private var mTv_more_line: TextView? = null
    private var mTv_state_line: TextView? = null
    private var mTv_more: TextView? = null
    private var mTv_state: TextView? = null
    private var mTv_contural: TextView? = null
    private var mIm_more: ImageView? = null
    private var mIm_state: ImageView? = null
    private var mIm_contural: ImageView? = null
    private var mLayout_contural: LinearLayout? = null
    internal var mLayout_state: LinearLayout? = null
    /**
     * Index 0 is the control tab, 1 more-use and 2 state. The array is filled once in initData, so
     * every switch reuses the same fragment instance instead of creating a new one.
     */
    private val mFragmensts = arrayOfNulls<RxFragment>(3)
    internal var mTv_number: TextView? = null
    internal var mTv_time: TextView? = null
    internal var mTv_battery: TextView? = null
    private lateinit var mContext: Context
    /**
     * MAC address from the launching intent. Bus events whose "mac" differs from it are ignored by
     * the level and usage handlers.
     */
    internal var mAddress: String? = null
    /**
     * Snapshot of the user's stored device records, taken once in initData and stays null when
     * there is no active device. The handlers change matching entries in place and then write them
     * back.
     */
    internal var mData: ArrayList<DeviceDto>? = null
    internal val mDBacton = RealmUtils()
    /**
     * Shared with the application object: read at start, and written back whenever this screen
     * changes isConnect.
     */
    internal var mActoinDevice: DeviceDto? = null
    private var mSubscription: Subscription? = null
    /**
     * Set by an ACTION_TO_READ event. The next LEVEL event for this device then retries the
     * "Number_status" read.
     */
    internal var mReadAgain = false
    internal var mService: BleService? = null
    private val mUserId = MyApplication.getInstance().userId_2
    //为true时，下一次收到的电量即使未变化也写入本地
    internal var mNeedClearLocal = false

    /**
     * initView must run before initData, because initData triggers performClick on layouts that
     * initView binds and gives listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_main)
        StatusBarUtils.StatusBarDarkMode(this, 3)
        mContext = this
        setContentView(R.layout.activity_device_detail)
        initView()
        initData()
    }

    private fun initView() {
        mAddress = intent.getStringExtra("address")
        val name = intent.getStringExtra("name")
        mTv_number = findViewById(R.id.tv_number_value)
        mTv_time = findViewById(R.id.tv_time_value)
        mTv_battery = findViewById(R.id.tv_battery_value)
        mTv_contural = findViewById(R.id.tv_contural)
        mTv_more = findViewById(R.id.tv_more)
        mTv_state = findViewById(R.id.tv_state)

        mTv_contural_line = findViewById(R.id.tv_line_contural)
        mTv_more_line = findViewById(R.id.tv_line_moreuser)
        mTv_state_line = findViewById(R.id.tv_line_state)

        mIm_contural = findViewById(R.id.im_contural)
        mIm_more = findViewById(R.id.im_more)
        mIm_state = findViewById(R.id.im_state)

        findViewById<View>(R.id.layout_contural).setOnClickListener(this)
        findViewById<View>(R.id.layout_moreuse).setOnClickListener(this)
        mLayout_state = findViewById(R.id.layout_state)
        mLayout_state?.setOnClickListener(this)
        // Kept in a field so initData can select the control tab in code.
        mLayout_contural = findViewById(R.id.layout_contural)
        mLayout_contural?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_title).text = name
        findViewById<View>(R.id.im_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Picks the starting tab. The control tab is chosen only when an active device exists and its
     * isConnect is 1; otherwise the state tab is chosen. For example, a stored device with
     * isConnect 0 opens on the state tab and gets no bus subscription.
     */
    private fun initData() {
        mFragmensts[0] = ConturalFragment()
        mFragmensts[1] = MoreUsingFragment()
        mFragmensts[2] = StateFragment()

        mActoinDevice = (MyApplication.getInstance().getmActoinDevice())
        mService = (MyApplication.getInstance().getmService())
        if (mActoinDevice != null) {
            // Loaded only when an active device exists, so the event handlers work against these
            // stored records rather than the shared object alone.
            mData = mDBacton.getAllDeviceActionByUserId(mUserId) as ArrayList<DeviceDto>
            val connect = mActoinDevice != null && mActoinDevice!!.isConnect == 1
            if (connect) {
                mTv_number?.text = mActoinDevice!!.times
                mTv_time?.text = mActoinDevice!!.time
                mTv_battery?.text = mActoinDevice!!.level
                // Live updates start only for a device that is connected when the screen opens.
                receiveMessage()
                // Stays null when no service is available; the log then records null instead of a
                // read result.
                var result: Boolean? = null
                if (mService != null) {
                    result = mService!!
                            .readCharacteristicPrivate(ConfigUtils.PRIVATE_SERVICE, "Number_status", mActoinDevice!!.address!!)
                }
                Log.e("log_tag", "订阅设备使用次数" + result)
            }
            if (connect) {
                // performClick sends the call through onClick, which applies the tab styling and
                // replaces the fragment.
                mLayout_contural?.performClick()
            } else {
                mLayout_state?.performClick()
            }
        } else {
            mLayout_state?.performClick()
        }
    }

    /**
     * Listens for ResponseEvent on the RxBus. onBackpressureDrop discards events that arrive
     * faster than they are consumed, and observeOn delivers the rest on the main thread, so the
     * runOnUiThread calls below run at once.
     */
    private fun receiveMessage() {
        mSubscription = RxBus.getInstance().toObserverable(ResponseEvent::class.java)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ResponseEvent> {
                    override fun call(responeEvent: ResponseEvent) {
                        when (responeEvent.what) {
                            ResponseEvent.RxResponseEvent.ACTION_TO_READ -> mReadAgain = true
                            // The level arrives as hex text and is turned into decimal text: "64"
                            // becomes "100" and "0A" becomes "10". Text that is not hex makes
                            // Integer.valueOf throw inside this callback.
                            ResponseEvent.RxResponseEvent.LEVEL ->
                                if (TextUtils.equals(responeEvent.data.getString("mac"), mAddress)) {
                                    var level = responeEvent.data.getString("level")
                                    if (level != null) {
                                        level = Integer.valueOf(level, 16).toString()
                                        runOnUiThread {
                                            mTv_battery?.text = level
                                        }
                                        if (mData != null) {
                                            // Collects the stored records with this address. For
                                            // each one, the shared device is marked connected
                                            // again and republished. A record is saved only when
                                            // its level text differs or mNeedClearLocal is set.
                                            // For example, stored "100" and incoming "64" give
                                            // "100", so nothing is written.
                                            val devices = ArrayList<DeviceDto>()
                                            mData!!
                                                    .filterTo(devices) { TextUtils.equals(it.address, mAddress) }

                                            for (dto in devices) {
                                                mActoinDevice?.isConnect = 1
                                                MyApplication.getInstance().setmActoinDevice(mActoinDevice)
                                                if (!TextUtils.equals(level, dto.level) || mNeedClearLocal) {
                                                    dto.level = level
                                                    dto.isConnect = 1
                                                    mDBacton.addOrUpdateDeviceAction(dto)
                                                }
                                            }
                                        }
                                        // Cleared after every level event for this device, even
                                        // when mData is null or no record matched.
                                        mNeedClearLocal = false
                                        if (mReadAgain) {
                                            var readAgain: Boolean? = null
                                            if (mService != null) {
                                                readAgain = mService!!.readCharacteristicPrivate(ConfigUtils.PRIVATE_SERVICE, "Number_status", mActoinDevice!!.address!!)
                                            }
                                            // If the read was not started, or there is no service,
                                            // mReadAgain stays true, so the next level event tries again.
                                            mReadAgain = readAgain != true
                                            Log.e("LOG_TAG_DEVICEDETAIL", "断开连接重新读数据state：" + readAgain)
                                        }
                                    }
                                }

                            // The usage payload is read by position: characters 2 to 10 are the
                            // count and 10 to 18 the time, both hex. For example, "00" +
                            // "00000005" + "0000003C" gives count 5 and time 60. A shorter string,
                            // or a field above 7FFFFFFF such as "FFFFFFFF", throws and is caught
                            // below.
                            ResponseEvent.RxResponseEvent.USETIME ->
                                if (TextUtils.equals(responeEvent.data.getString("mac"), mAddress)) {
                                    val result = responeEvent.data.getString("use_time")//0033 01234567 01234567
                                    if (result != null) {
                                        try {

                                            val countCode = result.substring(2, 10)
                                            val timeCode = result.substring(10, 18)
                                            val time = Integer.parseInt(timeCode, 16)
                                            val counts = Integer.parseInt(countCode, 16)
                                            runOnUiThread {
                                                mTv_number?.text = counts.toString()
                                                mTv_time?.text = time.toString()
                                            }
                                            Log.e("LOG_TAG_INIT", "使用次数和时间time" + time + " times" + counts + " result" + result)
                                            // For each stored record with this address, a
                                            // difference in time or count triggers a local save
                                            // and a server update. If both values are unchanged,
                                            // nothing is written and no request is sent.
                                            for (dto in mData!!) {
                                                if (TextUtils.equals(dto.address, mAddress)) {
                                                    if (!TextUtils.equals(dto.time, time.toString()) || !TextUtils.equals(dto.times, counts.toString())) {
                                                        dto.time = time.toString()
                                                        dto.times = counts.toString()
                                                        Log.e("LOG_TAG_INIT", "mode" + dto.mode)
                                                        mDBacton.addOrUpdateDeviceAction(dto)
                                                        mTv_number?.text = counts.toString()
                                                        mTv_time?.text = time.toString()
                                                        if (dto.devId != null) {
                                                            // The JSON text is built by concatenation. Only mac
                                                            // and custom_name are quoted; level, mode, duration,
                                                            // count and _isonline are inserted as they are, so
                                                            // their stored text must already be valid JSON
                                                            // values or the JSONObject constructor throws.
                                                            val mac = "\"" + dto.address + "\""
                                                            val attr = "{\"_isonline\":" + dto.isConnect + ", \"mac\":" + mac + ", \"duration\":" + dto.time + ", \"level\":" +
                                                                    dto.level + ", \"mode\":" + dto.mode + ",\"custom_name\":\"" + dto.name + "\", \"count\":" + dto.times + ", \"remain\":" + "\"light\", \"state\":\"no working\"}"
                                                            netSetMultiDeviceAttributes(attr, dto.devId!!)
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            if (e.message != null) {
                                                Log.e("LOG_TAG_Exception", e.message)
                                            }
                                        }

                                        //读取设备状态
                                        RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.ACTION_TO_READ_STATE))
                                        // A battery view showing "--" or "0" means no usable level
                                        // is shown yet. In that case the code waits 200 ms, then
                                        // asks the service to enable Level notifications on the
                                        // general service, so a LEVEL event can follow.
                                        if (TextUtils.equals(mTv_battery?.text, "--") || TextUtils.equals(mTv_battery?.text, "0")) {
                                            //唤醒相应服务读取电量
                                            Thread.sleep(200)
                                            if (mService != null) {
                                                mService!!.noticeCharacteristic(ConfigUtils.GENERAL_SERVICE, "Level", mActoinDevice!!.address!!, true)
                                            }
                                        }
                                    }
                                }

                            // No address check here: any disconnect event marks the active device
                            // disconnected and switches to the state tab. While isConnect is 0,
                            // the control tab answers with a toast instead of opening.
                            ResponseEvent.RxResponseEvent.STATE_DISCONNECTED -> {
                                mActoinDevice?.isConnect = 0
                                MyApplication.getInstance().setmActoinDevice(mActoinDevice)
                                mLayout_state?.performClick()
                            }
                        }
                    }
                })
    }

    /**
     * Parses attr into a JSONObject; invalid text throws to the caller, which the usage handler's
     * catch absorbs. The method returns without sending anything when there is no token. The
     * request goes out on the io scheduler and is bound to the activity lifecycle, so its
     * callbacks stop once that binding ends it.
     */
    internal fun netSetMultiDeviceAttributes(attr: String, devId: String) {

        val jsonObject = JSONObject(attr)
        Log.e("LOG_TAG", jsonObject.toString())
        val token = MyApplication.getInstance().getmToken() ?: return
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("secToken", token)
                .addFormDataPart("devId", devId)
                .addFormDataPart("typeId", "188")
                .addFormDataPart("attributes", jsonObject.toString())
                .build()
        Retrofit.create(DataServce::class.java).setMultiDeviceAttributes(requestBody)
                .compose<VerificationCodeXML>(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {

                    override fun onCompleted() {
                        Log.e("LOG_TAG", "设备属性onCompleted")
                    }

                    // On failure it only dismisses the progress dialog. The record is already
                    // saved locally, so the server is not updated again until time or count
                    // changes.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                    }

                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        Log.e("LOG_TAG", "设备属性修改成功 ")
                    }

                })
    }

    /**
     * Each branch gives its tab full opacity, the main text color, the main-color underline and
     * the selected icon, and dims the other two. When mActoinDevice is null, null == 0 is false,
     * so the control tab still opens. An id that matches no branch leaves fragmenst null and the
     * container unchanged.
     */
    override fun onClick(v: View) {
        var fragmenst: RxFragment? = null
        when (v.id) {
            R.id.layout_contural -> {
                if (mActoinDevice?.isConnect == 0) {
                    Toast.makeText(this, getString(R.string.toast_uninto_contural), Toast.LENGTH_SHORT).show()
                    return
                }
                fragmenst = mFragmensts[0]
                mTv_contural?.alpha = 1F
                mTv_more?.alpha = 0.5F
                mTv_state?.alpha = 0.5F

                mTv_contural?.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_state?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_more?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_contural_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_state_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))
                mTv_more_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))

                mIm_contural?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.contural_selected))
                mIm_more?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.moreuse))
                mIm_state?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.state))
            }

            R.id.layout_moreuse -> {
                fragmenst = mFragmensts[1]
                mTv_contural?.alpha = 0.5F
                mTv_more?.alpha = 1F
                mTv_state?.alpha = 0.5F
                mTv_contural?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_more?.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_state?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_contural_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))
                mTv_more_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_state_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))

                mIm_contural?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.contural))
                mIm_more?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.moreuse_selected))
                mIm_state?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.state))
            }

            R.id.layout_state -> {
                fragmenst = mFragmensts[2]
                mTv_contural?.alpha = 0.5F
                mTv_more?.alpha = 0.5F
                mTv_state?.alpha = 1F
                mTv_contural?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_more?.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_state?.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_contural_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))
                mTv_more_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_line))
                mTv_state_line?.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_main))

                mIm_contural?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.contural))
                mIm_more?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.moreuse))
                mIm_state?.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.state_selecte))
            }
        }
        // commitAllowingStateLoss lets a tab switch caused by a bus event go ahead even after the
        // activity's state has been saved, where commit would throw.
        if (fragmenst != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.action_container, fragmenst)
                    .commitAllowingStateLoss()
        }
    }

    /**
     * mSubscription is null when the device was not connected at start, because receiveMessage
     * never ran; otherwise unsubscribing stops the bus handlers from touching the destroyed views.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mSubscription != null) {
            mSubscription!!.unsubscribe()
        }
    }


    /**
     * The back arrow in initView also calls this, so both simply finish the activity.
     */
    override fun onBackPressed() {
        finish()
    }
}
