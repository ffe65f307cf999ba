/*
 * Hosts three tab fragments and, for a logged-in user, loads the user's gateway devices from the
 * server and merges them into the local device table. getDeviceList fetches the gateway list, then
 * its onNext requests attributes for item 0. Each attribute request posts LOAD_NEXT_DATA on RxBus
 * when it ends, and the handler set up by receiveMessage advances mDataListIndex and requests the
 * next item. Once the list is used up, the handler calls initDevice. Because the next request
 * starts only after that event, requests run one after another over the shared mDataList,
 * mDataListIndex, mDeviceNumber and mNetDevicesList. Bluetooth is switched on at start when the
 * adapter is off, and a state-change receiver is then registered until onDestroy.
 */
package com.welrinor.medical.activity

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.fragment.DeviceFragment
import com.welrinor.medical.activity.fragment.PersonalCenterFragment
import com.welrinor.medical.activity.fragment.StoreFragment
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.model.dto.NetDeviceDto
import com.welrinor.medical.util.DataGenerator
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.AttributesListXML
import com.welrinor.medical.util.netutils.bean.GetWayListXML
import com.welrinor.medical.util.netutils.bean.GetWayXML
import com.google.android.material.tabs.TabLayout
import com.trello.rxlifecycle.components.RxFragment
import okhttp3.MultipartBody
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import javax.xml.parsers.SAXParserFactory
import retrofit2.adapter.rxjava.HttpException

/**
 * Lifecycle order matters here: onCreate subscribes to RxBus before any attribute request can post
 * LOAD_NEXT_DATA, onStop drops that subscription and onStart restores it, and onDestroy releases
 * the receiver and the Realm helper.
 */
class MainActivity : BaseActivity() {

    /**
     * Set in openBLE from the system BluetoothManager; it stays null on hardware without
     * Bluetooth, and then openBLE does nothing further.
     */
    private var mBLEAdapter: BluetoothAdapter? = null
    /**
     * The array index equals the tab position; the array is filled once in initView and reused by
     * onTabItemSelected, so switching tabs swaps between the same fragment instances.
     */
    private val mFragmensts = arrayOfNulls<RxFragment>(3)
    /**
     * Holds the gateway list from the last successful getDeviceList response; the LOAD_NEXT_DATA
     * handler reads it, so it must be assigned before that event arrives.
     */
    lateinit var mDataList: List<GetWayXML>
    //从0开始
    var mDataListIndex = 0

    //真正的设备数，注意
    var mDeviceNumber: Int = 0

    /**
     * Tab positions 0 to 2 map both to mFragmensts and to the DataGenerator icon arrays.
     */
    private lateinit var mTabLayout: TabLayout

    /**
     * One Realm helper serves both the network device table and the local device table, and it is
     * closed in onDestroy.
     */
    val mDBacton = RealmUtils()

    /**
     * Read once, when the activity object is constructed; a login that happens later is not seen
     * by this instance.
     */
    val mUserId = MyApplication.getInstance().userId_2

    /**
     * Holds the RxBus subscription created by receiveMessage and is set back to null in onStop.
     */
    private var mSubscription: Subscription? = null

    /**
     * Created only when openBLE finds the adapter disabled, and onDestroy unregisters it only in
     * that case.
     */
    private var mBluetoothReceiver: BluetoothMonitorReceiver? = null

    /**
     * Gets one entry per successful attributes response and is read by initDevice during the
     * merge.
     */
    var mNetDevicesList = ArrayList<NetDeviceDto>()

    /**
     * receiveMessage runs first so the bus listener exists before the device chain starts, and
     * fetching happens only when MyApplication reports a login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        receiveMessage()
        if (MyApplication.getInstance().ismIsLogin()) {
            getDeviceList()
        }
        initView()
        openBLE()
    }

    private fun initView() {

        mFragmensts[0] = DeviceFragment()
        mFragmensts[1] = StoreFragment()
        mFragmensts[2] = PersonalCenterFragment()

        mTabLayout = findViewById(R.id.bottom_tab_layout)

        // The listener is added before the tabs so that TabLayout's automatic selection of the
        // first added tab runs onTabSelected and shows DeviceFragment.
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    onTabItemSelected(tab.position)
                    // Restyles each tab: the selected position gets the pressed icon and the main
                    // colour, and the others get the normal icon and the text colour. A tab
                    // without a custom view throws on the !!, and the catch ends the loop there.
                    for (i in 0..(mTabLayout.getTabCount() - 1)) {
                        val tab1 = mTabLayout.getTabAt(i)
                        var view = tab1?.customView
                        var imageView = view!!.findViewById<ImageView>(R.id.tab_content_image)
                        var textView = view.findViewById<TextView>(R.id.tab_content_text)
                        if (i == tab.position) {
                            imageView.setImageResource(DataGenerator.mTabResPressed!![i])
                            textView.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.color_main))
                        } else {
                            imageView.setImageResource(DataGenerator.mTabRes!![i])
                            textView.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.color_text))
                        }
                    }
                } catch (e: Exception) {
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })

        // Each custom view comes from DataGenerator.getTabView with the same index, and it
        // supplies the tab_content_image and tab_content_text views that the listener looks up.
        for (i in 0..2) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(DataGenerator.getTabView(this, i)))
        }

    }

    /**
     * Turns Bluetooth on only when the adapter exists and is off; the receiver is registered in
     * that same branch, so no broadcast is watched when Bluetooth is already on.
     */
    private fun openBLE() {
        val bluetoothManager =
                this@MainActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this@MainActivity.mBLEAdapter = bluetoothManager.adapter
        if (this@MainActivity.mBLEAdapter != null) {
            if (!this@MainActivity.mBLEAdapter!!.isEnabled) {
                // enable() only starts the switch, and the resulting state changes arrive later as
                // ACTION_STATE_CHANGED broadcasts.
                this@MainActivity.mBLEAdapter!!.enable()
                mBluetoothReceiver = BluetoothMonitorReceiver()
                val filter = IntentFilter()
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                this@MainActivity.registerReceiver(mBluetoothReceiver, filter)
            }
        }
    }

    /**
     * Positions outside 0 to 2 leave fragment null and change nothing; otherwise the platform
     * fragmentManager replaces whatever home_container holds.
     */
    private fun onTabItemSelected(position: Int) {
        var fragment: RxFragment? = null
        when (position) {
            0 -> fragment = mFragmensts[0]
            1 -> fragment = mFragmensts[1]
            2 -> fragment = mFragmensts[2]
        }
        if (fragment != null) {
            val fragmentManager = fragmentManager
            val fragmentTransation = fragmentManager.beginTransaction()
            fragmentTransation.replace(R.id.home_container, fragment)
            // commit() is asynchronous, so the new fragment is attached on a later main-thread
            // pass.
            fragmentTransation.commit()
        }
    }

    /**
     * 通过userId加载设备
     */
    private fun getDeviceList() {
        val mToken = MyApplication.getInstance().getmToken()

        // The user id captured at construction and the current token are both required; without
        // either, the fetch is skipped silently and no dialog is shown.
        if (mUserId == null) {
            return
        }
        if (mToken == null) {
            return
        }

        showProgressDialog()
        // 通过userId向云端请求设备
        Log.e("LOG_TAG_MAIN", "显示dialog")

        // The request is sent as multipart form fields userId and secToken.
        var requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", mUserId)
                .addFormDataPart("secToken", mToken)
                .build()
        val dataService: DataServce = Retrofit.create(DataServce::class.java)
        // bindToLifecycle ties the request to the activity, and observeOn delivers every callback
        // on the main thread, so the shared fields below are only touched there.
        dataService.getDeviceList(requestBody)
                .compose(this.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<GetWayListXML>() {

                    override fun onCompleted() {
                        dismissProgressDialog()
                        Log.e("LOG_TAG_MAIN", "取消dialog")
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        Log.e("LOG_TAG_MAIN", "拉去网络设备失败-取消dialog")
                        try {
                            // Only an HttpException carries an error body; any other Throwable
                            // fails this cast, and the catch shows the generic network toast
                            // instead. A body that cannot be parsed ends in the same toast.
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val saxHelperUtils = SaxHelperUtils();
                            val parserFactory = SAXParserFactory.newInstance()
                            val xmlReader = parserFactory.newSAXParser()
                            // SaxHelperUtils collects error entries while the SAX parser walks the
                            // body, and only the first entry's massage is shown.
                            xmlReader.parse(inputStream, saxHelperUtils)
                            inputStream.close()
                            val errors = saxHelperUtils.getErrors()
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG_MAIN", "massage：" + massage)
                                this@MainActivity.runOnUiThread(Runnable {
                                    Toast.makeText(this@MainActivity, massage, Toast.LENGTH_SHORT).show()
                                })
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@MainActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(list: GetWayListXML) {
                        try {
                            // With an empty list, the index access below throws and the catch
                            // swallows it; no request runs, so no LOAD_NEXT_DATA is posted and
                            // initDevice is not reached.
                            mDataList = list.getWay
                            // Starts at the list size and is decremented once per onNext or
                            // onError in getDeviceAttribute; for example, 3 gateways with one
                            // failure count down 3, 2, 1, 0.
                            mDeviceNumber = mDataList.size
                            Log.e("LOG_TAG_MAIN", "拉去网络设备成功mDeviceNumber:${mDeviceNumber}")
                            mDataListIndex = 0;
                            val item = mDataList[mDataListIndex]
                            val devId = item.devId
                            val deviceTypeId = item.typeId
                            getDeviceAttribute(devId, deviceTypeId)
                            Log.e("LOG_TAG_MAIN", "getDeviceAttribute-item:${item.devId}--mDataListIndex:${mDataListIndex}")
                        } catch (e: Exception) {
                        }
                        dismissProgressDialog()
                        Log.e("LOG_TAG_MAIN", "拉去网络设备成功-取消dialog")
                    }
                })
    }

    /**
     * Requests one gateway's attributes. getDeviceList's onNext calls it for index 0 and the
     * LOAD_NEXT_DATA handler calls it for later indices. Every finished request, success or
     * failure, posts LOAD_NEXT_DATA to continue the chain. A missing user id or token makes it
     * return without posting, which stops the chain at that item.
     */
    internal fun getDeviceAttribute(devId: String, deviceTypeId: String) {
        val mToken = MyApplication.getInstance().getmToken()

        if (mUserId == null) {
            return
        }
        if (mToken == null) {
            return
        }
        showProgressDialog()
        Log.e("LOG_TAG_MAIN", "显示dialog")
        // Sent as multipart form fields devId, deviceTypeId and secToken.
        var requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("devId", devId)
                .addFormDataPart("deviceTypeId", deviceTypeId)
                .addFormDataPart("secToken", mToken)
                .build()
        val dataService: DataServce = Retrofit.create(DataServce::class.java)
        // 基于 devId 请求该设备
        dataService.getDeviceAttributesWithValues(requestBody)
                .compose(this.bindToLifecycle())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<AttributesListXML>() {

                    // onCompleted moves on to the next device. In RxJava a failed request ends in
                    // onError without onCompleted, so onError moves on as well.
                    override fun onCompleted() {
                        Log.e("LOG_TAG_MAIN", "拉去一个网络设备信息成功")
                        //拉去下一个
                        RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.LOAD_NEXT_DATA, Bundle()))
                    }

                    override fun onError(e: Throwable) {
                        Log.e("LOG_TAG_MAIN", "拉去网络设备属性失败")
                        // A failed device still counts as handled, so the countdown keeps pace
                        // with the index.
                        mDeviceNumber = mDeviceNumber.minus(1)
                        dismissProgressDialog()
                        Log.e("LOG_TAG_MAIN", "取消dialog")
                        // Error body handling matches getDeviceList's onError: the first server
                        // error is shown, and anything unparsable falls back to the generic toast.
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val saxHelperUtils = SaxHelperUtils();
                            val parserFactory = SAXParserFactory.newInstance()
                            val xmlReader = parserFactory.newSAXParser()
                            xmlReader.parse(inputStream, saxHelperUtils)
                            inputStream.close()
                            val errors = saxHelperUtils.getErrors()
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG_MAIN", "massage：" + massage)
                                this@MainActivity.runOnUiThread(Runnable {
                                    Toast.makeText(this@MainActivity, massage, Toast.LENGTH_SHORT).show()
                                })
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@MainActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                        //拉去下一个
                        RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.LOAD_NEXT_DATA, Bundle()))
                    }

                    override fun onNext(t: AttributesListXML) {
                        Log.e("LOG_TAG_MAIN", "拉去网络设备属性成功")
                        try {
                            mDeviceNumber = mDeviceNumber.minus(1)
                            // Each network device starts disconnected, with level "0" and mode 1,
                            // and is tied to the captured user and the requested devId.
                            val mNetDevice = NetDeviceDto()
                            mNetDevice.isConnect = 0
                            mNetDevice.level = "0"
                            mNetDevice.mode = 1
                            mNetDevice.userId = mUserId
                            mNetDevice.devId = devId
                            val list = t.attributeList
                            if (list != null) {
                                // Only the custom_name and mac attributes are copied; a repeated
                                // name means the last one wins, and a missing mac means address is
                                // never assigned here.
                                for (item in list) {
                                    val keyValue = item.name
                                    val attribute = item.value
                                    if (TextUtils.equals(keyValue, "custom_name")) {
                                        mNetDevice.name = attribute
                                    }
                                    if (TextUtils.equals(keyValue, "mac")) {
                                        mNetDevice.address = attribute
                                        Log.e("LOG_TAG_MAIN", "item_mac:${mNetDevice.address}")
                                    }
                                }
                            }
                            // 存入网络设备表中
                            mNetDevicesList.add(mNetDevice)
                            // The entry goes into the in-memory list before the write, so it still
                            // reaches initDevice if the database write throws into the empty
                            // catch.
                            mDBacton.addOrUpdateNetDeviceAction(mNetDevice)
                        } catch (e: Exception) {
                        }
                    }
                })
    }

    /**
     * 初始化 附加设备数据
     */
    private fun initDevice() {

        // devices has to be mutable, because network devices with no local record are appended to
        // it below.
        val devices = mDBacton.getAllDeviceActionByUserId(mUserId)

        Log.e("LOG_TAG_MAIN", "数据融合前本地设备数:${devices.size}")
        for (device in devices) {
            Log.e("LOG_TAG_MAIN", "数据融合前本地设备:${device.address}")
        }

        Log.e("LOG_TAG_MAIN", "数据融合前网络设备数:${mNetDevicesList.size}")
        for (device in mNetDevicesList) {
            val address = device.address
            // A network device counts as known when a local record matches both its address and
            // mUserId, and only unmatched devices become new DeviceDto entries. For example, local
            // A plus network A and B gives a merged list of A and B.
            val localDevice = mDBacton.getDeviceAction(address, mUserId)
            if (localDevice == null) {
                //初始化本地设备列表
                val dto = DeviceDto()
                dto.address = device.address
                dto.name = device.name
                dto.userId = device.userId
                dto.devId = device.devId
                devices.add(dto)
            }
            Log.e("LOG_TAG_MAIN", "数据融合前网络设备:${device.address}")
        }

        Log.e("LOG_TAG_MAIN", "数据融合后本地设备数:${devices.size}")
        // Every merged device, old or new, is reset to disconnected with level "0" and written
        // back, so stored connection state does not survive the merge.
        for (device in devices) {
            device.isConnect = 0
            device.level = "0"
            mDBacton.addOrUpdateDeviceAction(device)
            Log.e("LOG_TAG_MAIN", "数据融合后本地设备:${device.address}")
        }
        // Signals listeners on the bus that the local table is ready; this activity's own handler
        // ignores the event through its else branch.
        RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.LOAD_LOCAL_DATA, Bundle()))
    }

    /**
     * onBackpressureDrop discards events the main thread cannot take yet, and bindToLifecycle also
     * ends the stream along with the activity.
     */
    private fun receiveMessage() {
        if (mSubscription == null) {
            // The null check stops a second subscription. Subscribing happens from onCreate and
            // again from onStart, after onStop cleared the subscription.
            mSubscription = RxBus.getInstance()
                    .toObserverable(ResponseEvent::class.java)
                    // 可以多加一个背压策略
                    .onBackpressureDrop()
                    .compose(this.bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<ResponseEvent> {
                        override fun call(event: ResponseEvent) {
                            when (event.what) {
                                ResponseEvent.RxResponseEvent.LOAD_NEXT_DATA -> {
                                    Log.e("LOG_TAG_MAIN", "加载下一项设备类型")
                                    // Example with 3 gateways: onNext requested index 0, and the
                                    // three LOAD_NEXT_DATA events move the index to 1, 2 and 3; at
                                    // 3 the check below fails and the merge runs.
                                    mDataListIndex = mDataListIndex.plus(1)
                                    // The bound is the size of the fetched device list.
                                    if (mDataListIndex < mDataList.size) {
                                        val item = mDataList[mDataListIndex]
                                        val devId = item.devId
                                        val deviceTypeId = item.typeId
                                        getDeviceAttribute(devId, deviceTypeId)
                                        Log.e("LOG_TAG_MAIN", "getDeviceAttribute-item:${item.devId}--mDataListIndex:${mDataListIndex}")
                                    } else {
                                        dismissProgressDialog()
                                        Log.e("LOG_TAG_MAIN", "取消dialog")
                                        // 开始数据融合
                                        initDevice()
                                    }
                                }
                                // Lets other code close the progress dialog through the bus.
                                ResponseEvent.RxResponseEvent.CANCEL_DIALOG_LOCAL_DATA -> {
                                    dismissProgressDialog()
                                    Log.e("LOG_TAG_MAIN", "取消dialog")
                                }

                                else -> {
                                }
                            }
                        }
                    })
        }
    }

    override fun onStart() {
        super.onStart()
        receiveMessage()
    }

    override fun onStop() {
        super.onStop()
        // Unsubscribing here and setting the field to null lets onStart's receiveMessage call
        // subscribe again.
        if (mSubscription != null) {
            mSubscription!!.unsubscribe()
            mSubscription = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered only when openBLE registered it, and the Realm helper is
        // closed after that.
        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver)
        }
        this@MainActivity.mDBacton.closeRealm()
    }

    /**
     * Watches ACTION_STATE_CHANGED after openBLE has asked the adapter to turn on.
     */
    inner class BluetoothMonitorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val mAction = intent.action

            when (mAction) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // EXTRA_STATE is read with 0 as the default for a missing extra.
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                }
            }
        }
    }
}
