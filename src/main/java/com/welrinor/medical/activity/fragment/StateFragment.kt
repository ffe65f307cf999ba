/*
 * Shows the connection state of the app's active BLE device and lets the user connect, disconnect
 * or delete it. onViewCreated loads the active device from MyApplication and the user's stored
 * device rows from RealmUtils, sets the two labels, then subscribes to RxBus connection events.
 * Those events keep the labels, the stored rows and the app-level active device in step. The text
 * of mTv_state is the state that onClick branches on. Deleting a disconnected device happens at
 * once; deleting a connected one sets mDelectDevice, disconnects, and the STATE_DISCONNECTED
 * handler finishes the removal.
 */
package com.welrinor.medical.activity.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.DataUtils
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.ResponseEvent.RxResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.RemoveDeviceXML

import java.util.concurrent.ConcurrentHashMap

import okhttp3.MultipartBody

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class StateFragment : BaseFragment(), View.OnClickListener {

    private var mTv_state: TextView? = null
    private var mTv_action: TextView? = null

    private var mTv_delect: TextView? = null
    /**
     * Local database access, used both to read the user's device rows and to update or delete
     * them.
     */
    private val mDBacton = RealmUtils()
    private var mService: BleService? = null
    /**
     * Working copy of the app-level active device; after each change to isConnect it is written
     * back with setmActoinDevice.
     */
    private var mActoinDevice: DeviceDto? = null
    /**
     * Loaded once in onViewCreated and never reloaded; the event handlers edit these same objects
     * in place.
     */
    private var mData: MutableList<DeviceDto>? = null
    /**
     * Read once, when the fragment instance is constructed.
     */
    private val mUserId = MyApplication.getInstance().userId_2
    private var mSubscription: Subscription? = null

    /**
     * Set only when delete is confirmed while the label does not read unconnected; the
     * STATE_DISCONNECTED handler reads it to finish that deletion, and nothing resets it.
     */
    private var mDelectDevice = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        StatusBarUtils.setStatusBarColor(activity, R.color.color_main)
        StatusBarUtils.StatusBarLightMode(activity)
        return inflater.inflate(R.layout.fragment_state, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTv_state = view!!.findViewById(R.id.tv_state) as TextView?
        mTv_action = view.findViewById(R.id.tv_action) as TextView?

        mTv_delect = view.findViewById(R.id.tv_delect) as TextView?
        mTv_delect?.setOnClickListener(this)
        mTv_action?.setOnClickListener(this)
        mService = MyApplication.getInstance().getmService()

        mActoinDevice = MyApplication.getInstance().getmActoinDevice()
        mData = mDBacton.getAllDeviceActionByUserId(mUserId)
        // isConnect 1 is treated as connected, so the action label offers disconnect; any other
        // value, or no active device, offers connect.
        if (mActoinDevice != null && mActoinDevice!!.isConnect == 1) {
            mTv_state?.text = getString(R.string.other_connect)
            mTv_action?.text = getString(R.string.detail_action_off)
        } else {
            mTv_state?.text = getString(R.string.other_unconnect)
            mTv_action?.text = getString(R.string.detail_action_con)
        }
        // Subscribes last, because the handlers read mActoinDevice, mData and the labels set
        // above.
        receiveMessage()
    }

    private fun receiveMessage() {
        // Events are delivered on the main thread, and excess events are dropped. The subscription
        // is kept so onDestroy can cancel it.
        mSubscription = RxBus.getInstance().toObserverable<ResponseEvent>(ResponseEvent::class.java).onBackpressureDrop()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<ResponseEvent> { event ->
                    var deviceMac: Any? = null
                    when (event.what) {
                        RxResponseEvent.STATE_DISCONNECTED -> {
                            mTv_state?.text = getString(R.string.other_unconnect)
                            mTv_action?.setText(R.string.detail_action_con)
                            // The active device is marked disconnected and published back to
                            // MyApplication before the stored rows are touched.
                            mActoinDevice?.isConnect = 0
                            MyApplication.getInstance().setmActoinDevice(mActoinDevice)
                            // A placeholder that is replaced by the stored row that changes state
                            // below. If no row changes, it stays a fresh DeviceDto, and the
                            // null-address check below then skips deletion.
                            var dto = DeviceDto()
                            if (mActoinDevice != null) deviceMac = mActoinDevice!!.address
                            if (mData != null) {
                                for (dto2 in mData!!) {
                                    // Compares each stored row to the active device's address;
                                    // deviceMac stays null when there is no active device.
                                    if (TextUtils.equals(dto2.address, (deviceMac as CharSequence?))) {
                                        // Only rows not already at 0 are updated and chosen, so a
                                        // row that was already disconnected is never picked for
                                        // deletion.
                                        if (dto2.isConnect != 0) {
                                            dto2.isConnect = 0
                                            dto2.level = "0"
                                            mDBacton.addOrUpdateDeviceAction(dto2)
                                            dto = dto2
                                        }
                                    }
                                }
                                // Completes a delete that was deferred until the link dropped. The
                                // row is removed from both the net and the local device records
                                // and from mData.
                                if (mDelectDevice && dto.address != null) {
                                    mDBacton.deleteNetDeviceAction(dto.address, mUserId)
                                    mDBacton.deleteDeviceAction(dto.address, mUserId)
                                    mData?.remove(dto)
                                    // With a server id, the activity is finished only after
                                    // removeDeviceFromeUser succeeds; without one, it is finished
                                    // at once.
                                    if (dto.devId != null) {
                                        removeDeviceFromeUser(dto.devId!!)
                                    }else{
                                        activity!!.finish()
                                    }
                                }
                            }
                        }
                        RxResponseEvent.STATE_CONNECTED -> {
                            Log.e("LOG_TAG_CONNECT", "网关连接成功")
                            // This handler runs on the main thread (see observeOn above), so the
                            // characteristic read is posted to come 1.5 s later, not waited for.
                            Handler(Looper.getMainLooper()).postDelayed({
                            if (mService != null) {
                                // The read result is stored in the deviceMac variable that this
                                // lambda captures, and it is only logged.
                                deviceMac = mService!!.readCharacteristicPrivate(ConfigUtils.PRIVATE_SERVICE, "Number_status", mActoinDevice!!.address)
                            }
                            Log.e("log_tag", "订阅设备使用次数$deviceMac")
                            }, 1500)

                            // The MAC address of the device that just connected comes from the
                            // event's data bundle.
                            val connetMac = event.data.getString("ConnectMAC")
                            if (mData != null) {
                                for (dto in mData!!) {
                                    if (TextUtils.equals(dto.address, connetMac)) {
                                        dto.isConnect = 1
                                        mDBacton.addOrUpdateDeviceAction(dto)
                                    }
                                }
                                // The active device is marked connected whatever address
                                // connected, but only when mData was loaded.
                                mActoinDevice!!.isConnect = 1
                                MyApplication.getInstance().setmActoinDevice(mActoinDevice)
                            }
                            mTv_state?.text = getString(R.string.other_connect)
                            mTv_action?.text = getString(R.string.detail_action_off)
                        }
                        RxResponseEvent.STATE_REAL_CONNECTED -> {
                            Log.e("LOG_TAG_CONNECT", "网关连接真正成功")
                            // Re-posts ACTION_TO_READ on the same bus, and this subscriber has no
                            // branch for that event.
                            RxBus.getInstance().post(ResponseEvent(RxResponseEvent.ACTION_TO_READ))
                        }
                    }
                })
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_action -> {
                // The displayed state text decides the action: unconnected means connect,
                // connected means disconnect, and anything else means a connection is in progress.
                val stateText = mTv_state?.text.toString()
                if (TextUtils.equals(stateText, getString(R.string.other_unconnect))) {
                    mTv_state?.text = getString(R.string.other_connecting)
                    mTv_action?.text = getString(R.string.other_connecting)
                    // Scan results from BleService, keyed by map key. Without a service this is
                    // null and the toast below is shown.
                    val serachBles: ConcurrentHashMap<String, DeviceDto>? = if (mService != null) {
                        mService!!.scanDate
                    } else {
                        null
                    }
                    if (serachBles != null && mData != null) {
                        val serachList = serachBles.keys

                        //获得scanDate的所有设备
                        val serachList2 = ArrayList<DeviceDto?>()
                        for (serachKey in serachList) {
                            serachList2.add(serachBles[serachKey])
                        }

                        //返回交集
                        val deviceList = ArrayList<DeviceDto?>()
                        for (deviceDto in serachList2) {
                            // The contains check relies on DeviceDto equality to match scan
                            // entries against the stored rows.
                            if (mData!!.contains(deviceDto)) {
                                deviceList.add(deviceDto)
                            }
                        }

                        //删选其中的地址是这个的
                        val deviceList2 = ArrayList<DeviceDto?>()
                        for (deviceDto in deviceList) {

                            // Of the stored devices that were seen in the scan, only those with
                            // the active device's address are kept.
                            if (TextUtils.equals(deviceDto?.address, mActoinDevice?.address)) {
                                deviceList2.add(deviceDto)
                            }

                        }
                        //去空，遍历
                        for (deviceDto in deviceList2.filterNotNull()) {
                            if (mService != null) {
                                mService!!.connectGATT(deviceDto.device)
                            }
                        }
                    } else {
                        Toast.makeText(activity, getString(R.string.toast_net_unconnect), Toast.LENGTH_SHORT).show()
                    }

                } else if (TextUtils.equals(stateText, getString(R.string.other_connect))) {
                    // Disconnect sends a Pause command first, then marks the device disconnected
                    // in the database, then drops the GATT link. The labels are updated later by
                    // the STATE_DISCONNECTED handler.
                    val dto = MyApplication.getInstance().getmActoinDevice()
                    val by_pause = DataUtils.getInstance().setPauseOrContinue(0)
                    mService!!.sendData(dto.address, by_pause, "Pause")

                    mActoinDevice!!.isConnect = 0
                    mDBacton.addOrUpdateDeviceAction(mActoinDevice)
                    if (mService != null) {
                        mService!!.disconnectGatt(dto)
                    }

                } else {
                    Toast.makeText(activity, getString(R.string.other_connecting), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.tv_delect -> {
                val window = activity!!.window
                val lp = window.attributes
                // The window is dimmed to 50% while the confirm popup is shown. Confirming or
                // cancelling restores it to full opacity.
                lp.alpha = 0.5f
                activity!!.window.attributes = lp
                // A confirm popup anchored on mTv_state. The first action runs on confirm and the
                // second on cancel.
                PopWindowUtils.getInstante().showTextPopWindow2(activity, getString(R.string.toast_device_delect), mTv_state, Action1 { s ->
                    val by_pause = DataUtils.getInstance().setPauseOrContinue(0)
                    // Pause is sent on confirm whatever the connection state is.
                    mService!!.sendData(mActoinDevice!!.address, by_pause, "Pause")
                    // Not connected: the device can be removed right away.
                    if (TextUtils.equals(mTv_state?.text.toString(), getString(R.string.other_unconnect)) && mData != null) {
                        lp.alpha = 1f
                        activity!!.window.attributes = lp
                        var dto = DeviceDto()
                        var deviceMac: String? = null
                        if (mActoinDevice != null) deviceMac = mActoinDevice!!.address
                        // If several rows match, the last one is removed. If none match, dto stays
                        // a fresh DeviceDto.
                        var matches = mData!!.filter {
                            TextUtils.equals(it.address, deviceMac)
                        }
                        for (match in matches) {
                            dto =match
                        }
                        mData?.remove(dto)
                        mDBacton.deleteNetDeviceAction(dto.address, mUserId)
                        mDBacton.deleteDeviceAction(dto.address, mUserId)
                        if (dto.devId != null) {
                            removeDeviceFromeUser(dto.devId!!)
                        }else{
                            activity!!.finish()
                        }
                    } else {

                        // Connected or connecting: the removal is deferred. The flag is set and
                        // the link is dropped, and the STATE_DISCONNECTED handler then deletes the
                        // row.
                        mDelectDevice = true
                        lp.alpha = 1f
                        activity!!.window.attributes = lp

                        val dto = MyApplication.getInstance().getmActoinDevice()

                        mActoinDevice!!.isConnect = 0
                        mDBacton.addOrUpdateDeviceAction(mActoinDevice)
                        if (mService != null) {
                            mService!!.disconnectGatt(dto)
                        }
                        MyApplication.getInstance().setmActoinDevice(mActoinDevice)
                    }

                    // The Stop command is sent after either branch, to the active device's
                    // address.
                    val by_stop = DataUtils.getInstance().stopDevice()
                    mService!!.sendData(mActoinDevice!!.address, by_stop, "Stop")
                }) { s ->
                    lp.alpha = 1f
                    activity!!.window.attributes = lp
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the bus handler from touching this fragment's views after it is
        // destroyed.
        if (mSubscription != null) {
            mSubscription!!.unsubscribe()
        }
        if(mService!= null){
            mService!!.stopScan()
        }
    }

    /**
     * Removes the device from the user's account on the server as a multipart form with userId,
     * deviceId and secToken.
     */
    private fun removeDeviceFromeUser(devId:String){
        val secToken = MyApplication.getInstance().getmToken()
        // Without a token nothing is sent, no dialog is shown and the activity stays open, even
        // though the local rows are already deleted.
        if (secToken != null) {
            showProgressDialog()
            val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("userId", mUserId)
                    .addFormDataPart("deviceId", devId)
                    .addFormDataPart("secToken", secToken)
                    .build()
            // bindToLifecycle ties the request to this fragment's lifecycle. The call runs on an
            // IO thread and the results come back on the main thread.
            Retrofit.create(DataServce::class.java).removeDeviceFromUser(body)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<RemoveDeviceXML>() {
                        override fun onCompleted() {
                            Log.e("LOG_TAG", "设备属性onCompleted")
                        }

                        // On failure only the progress dialog is dismissed, so the activity stays
                        // open while the local rows are already gone.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                        }

                        // On success the dialog is dismissed and the hosting activity is closed.
                        override fun onNext(removeDeviceXML: RemoveDeviceXML) {
                            dismissProgressDialog()
                            activity!!.finish()
                            Log.e("LOG_TAG", "设备属性修改成功 ")
                        }
                    })

        }
    }
}
