/*
 * Scans for nearby Bluetooth devices for five seconds, lets the user pick one to connect, and then
 * registers or updates that device on a server. initView starts the scan through the shared
 * BleService, and a delayed task ends it. receiveMessage listens on RxBus for ResponseEvent
 * messages that rebuild the list, mark connects and disconnects, and copy level and usage readings
 * into the row whose address matches mAddress. Rows live in mData, which the adapter renders, and
 * each state change is also written through RealmUtils. A connect while logged in with no stored
 * network device calls netCreateVirtualDevice, and a disconnect of a row that has a devId calls
 * netSetMultiDeviceAttributes.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.welrinor.medical.util.netutils.bean.VirtualDeviceXML
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.adapter.rxjava.HttpException
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class AddDeviceActivity : BaseActivity() {

    /**
     * Built in initView over mData; its item click listener receives the tapped row's index into
     * mData.
     */
    private var mAdapter: CommonAdapter<DeviceDto>? = null
    /**
     * Rows shown in the list. REFLASHSCAN replaces its contents, and every event handler finds its
     * rows here by matching the device address.
     */
    private val mData = ArrayList<DeviceDto>()
    private var mRecycle: RecyclerView? = null
    /**
     * Kept so onDestroy can end the RxBus subscription made in receiveMessage.
     */
    private var mSubscription: Subscription? = null
    private var mService: BleService? = null
    /**
     * Local store that receives each change to isConnect, level, time, times and devId.
     */
    private val mDBacton = RealmUtils()
    private var mIsShow = true
    /**
     * Address of the row the user last tapped. LEVEL and USETIME events for any other address are
     * ignored, and onNext saves the new devId only to this row.
     */
    private var mAddress = ""
    /**
     * Read once when the activity is built; it becomes the owner of connected rows and must be
     * non-null for a device to be created.
     */
    private val mUserId = MyApplication.getInstance().userId_2

    private var mLayout_scan: LinearLayout? = null
    private var mIm_scan: ImageView? = null
    private var mTv_scan: TextView? = null
    private var animation: Animation? = null
    /**
     * Taken in initView before the five-second timer can replace the stored scan list with this
     * visit's rows.
     */
    private var mDataScan: List<DeviceDto>? = null
    /**
     * Created on the main thread, so the delayed scan-end task runs on the UI thread and may touch
     * views.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 变色
        StatusBarUtils.setStatusBarColor(this@AddDeviceActivity, R.color.color_white)
        //调整字体颜色
        StatusBarUtils.StatusBarLightMode(this@AddDeviceActivity)
        setContentView(R.layout.activity_adddevice)
        // The subscription is made before initView starts scanning, so events posted once the scan
        // begins reach this screen.
        receiveMessage()
        initView()
    }

    private fun initView() {
        mService = MyApplication.getInstance().getmService()
        mRecycle = findViewById(R.id.recycle_list)
        mLayout_scan = findViewById(R.id.layout_scan)
        mTv_scan = findViewById(R.id.tv_scan)
        mIm_scan = findViewById(R.id.im_scan)
        // The spinner rotates at a constant rate from the start and is stopped only by the timer
        // below.
        animation = AnimationUtils.loadAnimation(this@AddDeviceActivity, R.anim.img_animation_rotate)
        val linearInterpolator = LinearInterpolator()
        animation?.interpolator = linearInterpolator
        mIm_scan?.startAnimation(animation)
        mAdapter = object : CommonAdapter<DeviceDto>(this@AddDeviceActivity, R.layout.item_activity_add_device, mData) {
            // The connected icon shows only when isConnect is exactly 1; any other value hides it.
            override fun setData(holder: ViewHolder, deviceDto: DeviceDto, positoin: Int) {
                val tv_name = holder.itemView.findViewById<TextView>(R.id.tv_blename)
                val im_connect = holder.itemView.findViewById<ImageView>(R.id.im_connect)
                tv_name.text = deviceDto.name
                if (deviceDto.isConnect == 1) {
                    im_connect.visibility = View.VISIBLE
                } else {
                    im_connect.visibility = View.GONE
                }
            }
        }
        mRecycle?.adapter = mAdapter
        // A tap always stops the scan first. Only a row with isConnect 0 starts a GATT connect,
        // and its address becomes mAddress so later readings for it are tracked; tapping a
        // connected row only stops the scan.
        mAdapter?.setOnItemClickListener(Action1 {
            mService?.stopScan()
            val dto = mData[it]
            if (dto.isConnect == 0) {
                mService?.connectGATT(dto.getDevice())
                mIsShow = true
                mAddress = dto.address
            }
        })
        // Stopping the scan before finishing keeps the service from scanning after this screen
        // closes.
        findViewById<View>(R.id.im_back).setOnClickListener {
            mService?.stopScan()
            finish()
        }

        mService?.startScan()
        // Read after startScan but before the timer fires, so it holds the list saved by an
        // earlier visit, not this one.
        mDataScan = MyApplication.getInstance().getmDataScanDevice()
        // After 5000 ms the scan stops and the spinner clears whatever was found. A non-empty
        // mData is handed to MyApplication as the scan list for the next visit; an empty one
        // leaves the stored list unchanged.
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                if (mData.size > 0) {
                    mTv_scan?.text = getString(R.string.other_scan_finish)
                    MyApplication.getInstance().setmDataScanDevice(mData)
                } else {
                    mTv_scan?.text = getString(R.string.other_scan_no)
                }
                mIm_scan?.clearAnimation()
                mService?.stopScan()
            }
        }, 5000)
    }

    private fun receiveMessage() {
        // Events may be posted from any thread; observeOn moves handling to the main thread so
        // mData and the adapter are only touched there, and onBackpressureDrop discards events
        // that arrive while handling falls behind.
        mSubscription = RxBus
                .getInstance()
                .toObserverable(ResponseEvent::class.java)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 {
                    when (it.what) {
                        // Marks each row whose address equals ConnectMAC as connected and owned by
                        // mUserId, then stores it.
                        ResponseEvent.RxResponseEvent.STATE_CONNECTED -> {
                            val connectMAC = it.data.getString("ConnectMAC")
                            Log.e("LOG_TAG_CONNECT", "网关连接成功ConnectMAC" + connectMAC)
                            mData.filter { deviceDto -> TextUtils.equals(deviceDto.address, connectMAC) }
                                    .forEach { dto ->
                                        dto.isConnect = 1
                                        dto.userId = mUserId
                                        mDBacton.addOrUpdateDeviceAction(dto)
                                        var isLogin = MyApplication.getInstance().ismIsLogin()
                                        // When not logged in, the list is refreshed, the thread
                                        // pauses 500 ms, a toast is shown and the screen closes.
                                        if (!isLogin) {
                                            mAdapter?.notifyDataSetChanged()
                                            Thread.sleep(500)
                                            Toast.makeText(this, getString(R.string.toast_device_connect), Toast.LENGTH_SHORT).show()
                                            finish()
                                        }
                                        // A server device is created only when logged in and no
                                        // network device is stored for this address; otherwise the
                                        // screen closes at once.
                                        val netDevice1 = mDBacton.getNetDeviceDtoAction(dto.address)
                                        //已登录，并且虚拟设备不存在，创建虚拟设备
                                        if (isLogin && (netDevice1 == null)) {
                                            Log.e("LOG_TAG_ADDDEVICE", "创建虚拟设备")
                                            val name = "\"" + dto.address + "\""
                                            // Built by joining strings: mac and custom_name are
                                            // wrapped in quotes, while isConnect, time, strength,
                                            // mode and times go in as they are. For address "AA",
                                            // isConnect 1, time "60", strength "3", mode "2", name
                                            // "X" and times "5" the text reads {"_isonline":1,
                                            // "mac":"AA", "duration":60, "level":3,
                                            // "mode":2,"custom_name":"X", "count":5,
                                            // "remain":"light", "state":"no working"}.
                                            val jsonObject = "{\"_isonline\":" + dto.isConnect + ", \"mac\":" +
                                                    name + ", \"duration\":" + dto.time + ", \"level\":" +
                                                    dto.strength + ", \"mode\":" + dto.mode + ",\"custom_name\":" +
                                                    "\"" + dto.name + "\", \"count\":" + dto.times + ", \"remain\":\"" +
                                                    "light" + "\", \"state\":\"" +
                                                    "no working" + "\"}"
                                            netCreateVirtualDevice(jsonObject)
                                        } else {
                                            Log.e("LOG_TAG_ADDDEVICE", "netDevice1=null不创建虚拟设备")
                                            finish()
                                        }

                                    }
                            // Scanning stops after any connect event, even one whose address
                            // matches no row.
                            mService?.stopScan()
                        }
                        // Resets a matching row to not connected and stores it only if it was
                        // marked otherwise, so repeated disconnects do not rewrite the store.
                        ResponseEvent.RxResponseEvent.STATE_DISCONNECTED -> {
                            val discconectMAC = it.data.getString("DisConnectMAC")
                            //网关连接失败了 列表要刷新回去
                            mData.filter { deviceDto -> TextUtils.equals(deviceDto.address, discconectMAC) }
                                    .forEach { dto ->
                                        if (dto.isConnect != 0) {
                                            dto.isConnect = 0
                                            mDBacton.addOrUpdateDeviceAction(dto)
                                        }
                                        //修改网络的状态
                                        if (dto.devId != null) {
                                            val name = "\"" + dto.address + "\""
                                            val jsonObject = "{\"_isonline\":" + dto.isConnect + ", \"mac\":" +
                                                    name + ", \"duration\":" + dto.time + ", \"level\":" +
                                                    dto.strength + ", \"mode\":" + dto.mode + ",\"custom_name\":" +
                                                    "\"" + dto.name + "\", \"count\":" + dto.times + ", \"remain\":\"" +
                                                    "light" + "\", \"state\":\"" +
                                                    "no working" + "\"}"
                                            netSetMultiDeviceAttributes(jsonObject, dto.devId)
                                        }
                                    }
                            // Runs even when no row matched, which leaves the list unchanged.
                            mAdapter?.notifyDataSetChanged()
                        }
                        // Only enables notifications for the "Level" characteristic of
                        // GENERAL_SERVICE on the connected device; the row data is not changed
                        // here, and a null ConnectMAC does nothing.
                        ResponseEvent.RxResponseEvent.STATE_REAL_CONNECTED -> {
                            Log.e("LOG_TAG_CONNECT", "连接真正成功")
                            //使能Level特征
                            val connectMAC = it.data.getString("ConnectMAC")

                            if (connectMAC != null) {
                                mService?.noticeCharacteristic(ConfigUtils.GENERAL_SERVICE,
                                        "Level",
                                        connectMAC,
                                        true)
                            }
                        }
                        // Handled only for the tapped device. Each reading also enables
                        // "SkinStatus" notifications on PRIVATE_SERVICE for it.
                        ResponseEvent.RxResponseEvent.LEVEL -> {
                            val mac = it.data.getString("mac")
                            if (TextUtils.equals(mac, mAddress)) {

                                if (mac != null) {
                                    mService?.noticeCharacteristic(ConfigUtils.PRIVATE_SERVICE,
                                            "SkinStatus", mac,
                                            true)
                                }
                                val levelStr = it.data.getString("level")
                                // The reading is hex text, so "1E" becomes 30 and is stored as the
                                // decimal string "30".
                                val level = Integer.parseInt(levelStr, 16)
                                mData.filter { dto -> TextUtils.equals(dto.address, mAddress) }
                                        .forEach { dto ->

                                            if (!TextUtils.equals(level.toString(), dto.level)) {
                                                dto.level = level.toString() + ""
                                                dto.isConnect = 1
                                                mDBacton.addOrUpdateDeviceAction(dto)
                                            }
                                        }

                            }

                        }
                        // Handled only for the tapped device. Each reading re-enables "Level"
                        // notifications on GENERAL_SERVICE before parsing.
                        ResponseEvent.RxResponseEvent.USETIME -> {
                            val mac = it.data.getString("mac")
                            if (TextUtils.equals(mac, mAddress)) {

                                if (mac != null) {
                                    mService?.noticeCharacteristic(ConfigUtils.GENERAL_SERVICE,
                                            "Level", mac,
                                            true)
                                }
                                var useTimeStr = it.data.getString("use_time")
                                try {
                                    // Skips the first two characters, reads the next eight as hex
                                    // into time2 (the count), and the rest into time1 (the time). For
                                    // example "AA000000050000003C" gives count 5 and time 60.
                                    // A string shorter than eleven characters, or a non-hex one,
                                    // throws and is only logged.
                                    val use_time_1 = useTimeStr?.substring(10)
                                    val use_time_2 = useTimeStr?.substring(2, 10)
                                    val time1 = Integer.parseInt(use_time_1, 16)
                                    val time2 = Integer.parseInt(use_time_2, 16)
                                    mData.filter { dto -> TextUtils.equals(dto.address, mAddress) }
                                            .forEach { dto ->
                                                if (!TextUtils.equals(dto.time, time1.toString()) || !TextUtils.equals(dto.times, time2.toString())) {
                                                    dto.time = time1.toString() + ""
                                                    dto.times = "${time2}"
                                                    mDBacton.addOrUpdateDeviceAction(dto)
                                                }
                                            }
                                } catch (e: Exception) {
                                    e.message?.let { it1 -> Log.e("LOG_TAG_Exception", it1) }
                                }
                            }

                        }
                        // Rebuilds the list from the service's scan map in that map's key order;
                        // entries whose value is null are skipped.
                        ResponseEvent.RxResponseEvent.REFLASHSCAN -> {
                            //刷新扫描的数据
                            val shown = ArrayList(mData)
                            mData.clear()
                            val scanDate = mService?.getScanDate()
                            scanDate?.keys?.forEach { s ->
                                val deviceDto = scanDate[s]
                                // The state carried over from the rows shown before only applies to
                                // devices that were also in the saved scan list from an earlier visit.
                                if (mDataScan!!.contains(deviceDto) && deviceDto != null) {
                                    // A device that has an earlier row with the same address takes
                                    // that row's isConnect; with no such row it keeps its own
                                    // value.
                                    shown.filter { it -> TextUtils.equals(it.address, deviceDto.address) }
                                            .forEach { it -> deviceDto.isConnect = it.isConnect }
                                }
                                if (deviceDto != null) {
                                    mData.add(deviceDto)
                                }
                            }
                            mAdapter?.notifyDataSetChanged()
                        }
                    }
                })
    }

    /**
     *  创建虚拟设备
     */
    private fun netCreateVirtualDevice(attr: String) {
        // Parsing the hand-built text and printing it again means a text that is not valid JSON
        // throws here, before any request is built.
        val attr = JSONObject(attr).toString()
        Log.e("LOG_TAG", attr)
        //创建虚拟设备
        var secToken = MyApplication.getInstance().getmToken()
        // With no token or no user id, no request is sent and the screen stays open.
        if (secToken != null && mUserId != null) {
            // Multipart form: the token and user id identify the caller, typeId and typeName are
            // fixed, and attributes carries the JSON text.
            val build = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", secToken)
                    .addFormDataPart("userId", mUserId)
                    .addFormDataPart("typeId", "117")
                    .addFormDataPart("typeName", "PulsePhysi")
                    .addFormDataPart("attributes", attr)
                    .build()
            // The request runs on the io scheduler and its callbacks on the main thread, so they
            // may touch mData and show toasts.
            Retrofit.create(DataServce::class.java).createVirtualDevice(build)
                    .compose(bindToLifecycle<VirtualDeviceXML>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<VirtualDeviceXML>() {
                        // Runs after onNext on success, so the devId is saved before the toast and
                        // finish.
                        override fun onCompleted() {
                            Log.e("LOG_TAG", "设备onCompleted")
                            mAdapter?.notifyDataSetChanged()
                            Toast.makeText(this@AddDeviceActivity, getString(R.string.toast_device_connect), Toast.LENGTH_SHORT).show()
                            finish()
                        }
                        // The screen stays open on failure. The error body is read as XML and the
                        // first error's message is shown; a non-HTTP error fails the cast and,
                        // like any parse failure, falls back to the generic network toast.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                val inputStream = (e as HttpException).response().errorBody().byteStream()
                                val handler = SaxHelperUtils()
                                val factory = SAXParserFactory.newInstance()
                                val parser = factory.newSAXParser()
                                parser.parse(inputStream, handler)
                                inputStream.close()
                                val errors = handler.errors
                                if (errors.size > 0) {
                                    val errResponse = errors.get(0)
                                    val massage = errResponse.massage
                                    Log.e("LOG_TAG", "massage：" + massage)
                                    Toast.makeText(this@AddDeviceActivity, massage, Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(this@AddDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Saves the devId from the reply so a later disconnect of this row can
                        // report to the server.
                        override fun onNext(virtualDeviceXML: VirtualDeviceXML) {
                            dismissProgressDialog()
                            val deviceId = virtualDeviceXML.deviceId
                            // The returned deviceId belongs to the paired device (mAddress) alone,
                            // and only that row is saved.
                            mData.filter { dto -> TextUtils.equals(dto.address, mAddress) }.forEach { dto ->
                                dto.devId = deviceId
                                mDBacton.addOrUpdateDeviceAction(dto)
                            }
                        }
                    })
        }
    }

    /**
     *  修改设备属性
     */
    private fun netSetMultiDeviceAttributes(attr: String, devId: String) {
        // Parsing again means a text that is not valid JSON throws here, before any request is
        // built.
        val attr = JSONObject(attr).toString()
        Log.e("LOG_TAG", attr)
        //修改设备属性 devId
        var secToken = MyApplication.getInstance().getmToken()
        // Needs only a token and the row's devId; without a token nothing is sent.
        if (secToken != null) {
            // Same form as the create call but keyed by devId instead of userId, with no typeName.
            val build = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", secToken)
                    .addFormDataPart("devId", devId)
                    .addFormDataPart("typeId", "117")
                    .addFormDataPart("attributes", attr)
                    .build()
            Retrofit.create(DataServce::class.java).setMultiDeviceAttributes(build)
                    .compose(bindToLifecycle<VerificationCodeXML>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                        override fun onCompleted() {
                            Log.e("LOG_TAG", "设备属性onCompleted")
                        }

                        // The same handling as the create request: the first XML error message is
                        // shown, or the generic network toast if reading fails.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                val inputStream = (e as HttpException).response().errorBody().byteStream()
                                val handler = SaxHelperUtils()
                                val factory = SAXParserFactory.newInstance()
                                val parser = factory.newSAXParser()
                                parser.parse(inputStream, handler)
                                inputStream.close()
                                val errors = handler.errors
                                if (errors.size > 0) {
                                    val errResponse = errors.get(0)
                                    val massage = errResponse.massage
                                    Log.e("LOG_TAG", "massage：" + massage)
                                    Toast.makeText(this@AddDeviceActivity, massage, Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(this@AddDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }
                        }

                        // The reply is only logged; the row and the store are not changed by it.
                        override fun onNext(verificationCodeXML: VerificationCodeXML) {
                            Log.e("LOG_TAG", "设备属性修改成功 ")

                        }
                    })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ending the RxBus subscription stops later events from changing the rows and adapter of a
        // closed screen.
        if (mSubscription != null) {
            mSubscription!!.unsubscribe()
        }
        // Also ends any scan the five-second timer has not stopped yet.
        mService?.stopScan()
    }
}
