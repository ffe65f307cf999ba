/*
 * Shows the signed-in user's stored Bluetooth devices as a list, or an introduction panel with a
 * login link when no one is signed in and nothing is stored, and keeps each row's connection state
 * and battery level in step with events from a shared RxBus. On view creation the login flag is
 * read, the widgets and list adapter are built, and for a signed-in user the profile is fetched to
 * fill in the display name. Each onResume reloads mData from the local database through clearData,
 * which also redraws the panels and may start a scan through the BleService held by the
 * application; onPause drops the bus subscription and stops scanning. Bus events for connection,
 * disconnection, battery level and finished scans update the matching rows, write them back and
 * reload the list. A newly connected device with no server record is registered as a virtual
 * device, and the returned id is stored on it.
 */
package com.welrinor.medical.activity.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.AddDeviceActivity
import com.welrinor.medical.activity.DeviceDetailActivity
import com.welrinor.medical.activity.LoginMainActivity
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.ResponseEvent
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.welrinor.medical.util.netutils.bean.VirtualDeviceXML

import javax.xml.parsers.SAXParserFactory

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.adapter.rxjava.HttpException

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * 设备列表界面的Fragment，主要是蓝牙设备
 */
class DeviceFragment : BaseFragment(), View.OnClickListener {

    /**
     * Host activity, captured in onAttach; it supplies resources, the window whose alpha is dimmed
     * and the context for starting activities, so every other method assumes onAttach has already
     * run.
     */
    private lateinit var mContext: Activity
    private lateinit var mTv_name: TextView
    private lateinit var mTv_toLogin: TextView
    private lateinit var mTv_introduct: TextView
    private lateinit var mTv_introductContent: TextView
    private lateinit var mLayout_Loign: LinearLayout
    private lateinit var mLayout_unLoign: LinearLayout
    private lateinit var mTv_cosmetology: TextView
    private lateinit var mTv_acupuncture: TextView
    private lateinit var mTv_handset: TextView
    private lateinit var mTv_other: TextView
    private lateinit var mRecycle: RecyclerView
    private lateinit var mAdapter: CommonAdapter<DeviceDto>
    /**
     * Read from the application in onViewCreated before initView, because initView and refelshUI
     * both branch on it; nothing here reads it again on resume.
     */
    private var mIsLogin: Boolean = false
    private var mIsShowIntroduce = false
    private lateinit var mRela_nodevice: RelativeLayout

    /**
     * Rows shown by mAdapter: either empty, or every stored device for mUserId followed by one
     * blank DeviceDto whose null address marks it as the add-device row. For example, two stored
     * devices give a size of three.
     */
    private val mData = ArrayList<DeviceDto>()
    /**
     * Non-null while the bus subscription from receiveMessage is live; onPause sets it back to
     * null so the next onResume subscribes again.
     */
    private var mSubscription: Subscription? = null
    /**
     * Taken lazily from the application in autoConnectDevice and may stay null, so every use goes
     * through a null check or a ?. call.
     */
    private var mService: BleService? = null
    private lateinit var mTv_fit_Type: TextView
    /**
     * Set at construction and refreshed on each onResume; clearData loads devices by it and
     * netCreateVirtualDevice sends it to the server.
     */
    private var mUserId: String? = MyApplication.getInstance().userId_2
    private lateinit var mScrllView: NestedScrollView
    private lateinit var mLayoutDetail: LinearLayout
    /**
     * Local device store: clearData reads the list from it, and every state change below writes
     * the changed DeviceDto back before the list is reloaded.
     */
    internal val mDBacton = RealmUtils()

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The non-null assertion throws if the fragment is attached without an activity.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Status bar styling is applied to the host activity before the layout is inflated.
        StatusBarUtils.setStatusBar(mContext)
        // Inflated with a null parent, so layout parameters on the root of fragment_device are not
        // resolved against the container.
        return inflater?.inflate(R.layout.fragment_device, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val metric = DisplayMetrics()
        mContext.windowManager.defaultDisplay.getMetrics(metric)
        // The login flag must be set before initView, which picks the fit-type label and the
        // visible panels from it.
        mIsLogin = MyApplication.getInstance().ismIsLogin()
        initView(view!!)
        if (mIsLogin) {
            // Only a signed-in user's profile is fetched; its result fills mTv_name.
            netGetUserValueList()
        }
    }

    private fun initView(view: View) {
        mTv_name = view.findViewById(R.id.tv_name)
        mTv_toLogin = view.findViewById(R.id.tv_tologin)
        mTv_introduct = view.findViewById(R.id.tv_introduct)
        mLayout_Loign = view.findViewById(R.id.layout_login)
        mLayout_unLoign = view.findViewById(R.id.layout_unlogin)
        mTv_acupuncture = view.findViewById(R.id.tv_acupuncture)
        mTv_cosmetology = view.findViewById(R.id.tv_cosmetology)
        mTv_handset = view.findViewById(R.id.tv_handset)
        mTv_introductContent = view.findViewById(R.id.tv_introduct_content)
        mScrllView = view.findViewById(R.id.scroll_unlogin)
        mTv_other = view.findViewById(R.id.tv_other)
        mRela_nodevice = view.findViewById(R.id.rela_remove_device)
        
        view.findViewById<LinearLayout>(R.id.layout_interduce_main).setOnClickListener(this)
        
        mRecycle = view.findViewById(R.id.recycle_list)
        mLayoutDetail = view.findViewById(R.id.layout_detail)
        mLayoutDetail.setOnClickListener(this)
        mTv_fit_Type = view.findViewById(R.id.tv_fit_type)
        // The label reflects only the login state; tapping it calls showIntroduce through onClick.
        if (mIsLogin) {
            mTv_fit_Type.text = mContext.getString(R.string.main_fit_type1)
        } else {
            mTv_fit_Type.text = mContext.getString(R.string.main_fit_type2)
        }
        mTv_fit_Type.setOnClickListener(this)
        view.findViewById<View>(R.id.layout_acupuncture).setOnClickListener(this)
        // performClick runs onClick for the acupuncture tab, so that tab is highlighted and its
        // text loaded on first display; this works only because the listener is set on the line
        // before.
        view.findViewById<View>(R.id.layout_acupuncture).performClick()
        view.findViewById<View>(R.id.layout_cosmetology).setOnClickListener(this)
        view.findViewById<View>(R.id.layout_handset).setOnClickListener(this)
        view.findViewById<View>(R.id.layout_other).setOnClickListener(this)
        view.findViewById<View>(R.id.layout_nodevice).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_name).setOnClickListener(this)

        // The panels are laid out here while mData is still empty; refelshUI does not touch
        // mAdapter, which is created just below.
        refelshUI()
        mAdapter = object : CommonAdapter<DeviceDto>(mContext, R.layout.item_fragment_device, mData) {
            // Binds one row. Rows with an address are device rows; the trailing blank DeviceDto
            // skips this block and only gets the add-device and introduction handlers further
            // down.
            override fun setData(holder: ViewHolder, device: DeviceDto, position: Int) {
                if (device.address != null) {
                    val tv_state = holder.itemView.findViewById<TextView>(R.id.tv_state)
                    val tv_batter = holder.itemView.findViewById<TextView>(R.id.tv_battery)
                    val im_batter = holder.itemView.findViewById<ImageView>(R.id.im_battery)
                    val tv_name = holder.itemView.findViewById<TextView>(R.id.tv_device_name)
                    val layout_name = holder.itemView.findViewById<LinearLayout>(R.id.layout_name)
                    val layout_battery = holder.itemView.findViewById<LinearLayout>(R.id.layout_battery)
                    val levels = device.level
                    // level is stored as a decimal string, the form the LEVEL event writes, so
                    // toInt expects digits only and throws NumberFormatException otherwise.
                    val level = levels.toInt()
                    Log.e("LOG_TAG_DEVICE", "Level" + level + " levels" + levels + "isConnnect:" + device.isConnect)
                    val name = device.name
                    // An unnamed device gets a label from its position: the row at position 0
                    // reads Blue Tooth1.
                    if (name == null) {
                        tv_name.text = "Blue Tooth" + (position + 1)
                    } else {
                        tv_name.text = name
                    }
                    if (tv_batter != null) {
                        tv_batter.text = "$level%"
                        Log.e("time_end", System.currentTimeMillis().toString() + "")
                        // Battery colour bands: 65 and above is green, 20 to 64 yellow, anything
                        // lower red; so 64 shows yellow and 19 shows red.
                        if (level >= 65) {
                            im_batter.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.device_battery_green))
                        } else {
                            if (level in 20..64) {
                                im_batter.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.device_battery_yellow))
                            } else {
                                im_batter.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.device_battery_red))
                            }
                        }
                    }
                    if (tv_state != null) {
                        // Only isConnect equal to 1 counts as connected; any other value shows the
                        // disconnected text. INVISIBLE keeps the battery area's space, so the row
                        // does not shift when the state changes.
                        if (device.isConnect == 1) {
                            tv_state.text = mContext.getString(R.string.other_connect)
                            tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                            layout_battery.visibility = View.VISIBLE
                        } else {
                            tv_state.text = mContext.getString(R.string.other_unconnect)
                            tv_state.setTextColor(ContextCompat.getColor(mContext, R.color.color_text))
                            layout_battery.visibility = View.INVISIBLE
                        }
                    }
                    // Tapping the name dims the window to half opacity and opens an edit popup
                    // anchored to mLayoutDetail; its callback restores full opacity whatever is
                    // entered.
                    layout_name.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val lp = activity!!.window
                                    .attributes
                            lp.alpha = 0.5f
                            activity!!.window.attributes = lp
                            PopWindowUtils.getInstante().showEditPopWindow(mContext, tv_name.text.toString(), mLayoutDetail, object : Action1<String> {
                                override fun call(name: String?) {
                                    // A non-empty name is saved to the database and clearData
                                    // reloads every row so the new name appears; an empty entry
                                    // leaves the stored name unchanged. The assertion throws if
                                    // the popup passes null.
                                    if (name!!.isNotEmpty()) {
                                        device.name = name
                                        mDBacton.addOrUpdateDeviceAction(device)
                                        clearData()
                                    }
                                    lp.alpha = 1f
                                    activity!!.window
                                            .attributes = lp
                                }

                            })
                        }
                    })
                }
                // The ?. calls skip rows whose view has no such child, so these handlers attach
                // only where the layout provides the view.
                val layout_device = holder.itemView.findViewById<LinearLayout>(R.id.layout_device)
                layout_device?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mContext.startActivity(Intent(
                                mContext, AddDeviceActivity::class.java))
                    }
                })
                val layout_interduce = holder.itemView.findViewById<LinearLayout>(R.id.layout_interduce)
                layout_interduce?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Same dim-then-restore pattern as the name editor; the popup content is
                        // chosen from the language code of the activity's locale.
                        val lp = mContext.window
                                .attributes
                        lp.alpha = 0.5f
                        mContext.window.attributes = lp
                        val local = activity!!
                                .resources
                                .configuration.locale
                        val language = local.language
                        PopWindowUtils.getInstante().showTextPopWindow4(mContext, mLayout_Loign, language
                        ) {
                            lp.alpha = 1f
                            mContext.window
                                    .attributes = lp
                        }
                    }
                })
            }

        }
        // it is the clicked position in mData.
        mAdapter.setOnItemClickListener(Action1 {
            val data = mData[it]
            // A device row becomes the application's active device and opens its detail screen
            // with address and name extras; the blank trailing row, whose address is null, opens
            // the add-device screen instead.
            if (data.address != null) {
                Log.e("LOG_TAG_DEVICE", "connect:" + data.isConnect)
                MyApplication.getInstance().setmActoinDevice(data)
                val intent = Intent(mContext, DeviceDetailActivity::class.java)
                intent.putExtra("address", data.address)
                intent.putExtra("name", data.name)
                mContext.startActivity(intent)
            } else {
                val intent = Intent(mContext, AddDeviceActivity::class.java)
                mContext.startActivity(intent)
            }
        })
        mAdapter.setAdd(true)
        mRecycle.adapter = mAdapter

    }

    /**
     * The user id is refreshed first because clearData loads by it; receiveMessage subscribes only
     * if onPause cleared the previous subscription.
     */
    override fun onResume() {
        super.onResume()
        mUserId = MyApplication.getInstance().userId_2
        receiveMessage()
        clearData()
    }

    /**
     * Rebuilds mData from the database for mUserId, appending the blank add-device row only when
     * at least one device is stored, then redraws the panels and list and lets autoConnectDevice
     * start a scan. The event handlers call this after every change, so the DeviceDto objects they
     * edited are replaced by freshly loaded ones each time.
     */
    internal fun clearData() {
        mData.clear()
        val list = mDBacton.getAllDeviceActionByUserId(mUserId)

        if (list.isNotEmpty()) {
            val level = list[0].level
            Log.e("LOG_TAG_DEVICE", "level" + level + "isConnnect:" + list[0].isConnect)
            mData.addAll(list)
            // The blank DeviceDto has no address, which setData and the item click use to treat it
            // as the add-device row.
            mData.add(DeviceDto())
        }
        refelshUI()
        mAdapter.notifyDataSetChanged()
        autoConnectDevice()
    }

    /**
     * Chooses the visible panel. Signed out with no rows: the introduction scroll and the
     * signed-out header, with tv_tologin opening the login screen and finishing the host activity.
     * Otherwise the scroll is hidden, the header follows the login flag, and the list shows only
     * when mData has rows, else the no-device layout.
     */
    private fun refelshUI() {
        if (!mIsLogin && mData.size <= 0) {
            mScrllView.visibility = View.VISIBLE
            mRela_nodevice.visibility = View.GONE
            mLayout_unLoign.visibility = View.VISIBLE
            mLayout_Loign.visibility = View.GONE
            mRecycle.visibility = View.GONE
            // The listener is set again on each call that takes this branch; the newest one
            // replaces the earlier one.
            mTv_toLogin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(mContext, LoginMainActivity::class.java)
                    mContext.startActivity(intent)
                    mContext.finish()
                }

            })
        } else {
            mScrllView.visibility = View.GONE
            if (mIsLogin) {
                mLayout_Loign.visibility = View.VISIBLE
                mLayout_unLoign.visibility = View.GONE
            } else {
                mLayout_Loign.visibility = View.GONE
                mLayout_unLoign.visibility = View.VISIBLE
            }
            // Reaching here with an empty mData means a signed-in user with no stored devices,
            // since the signed-out empty case took the first branch.
            if (mData.size == 0) {
                mRela_nodevice.visibility = View.VISIBLE
                mRecycle.visibility = View.GONE
            } else {
                mRela_nodevice.visibility = View.GONE
                mRecycle.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles a tap on the fit-type label. Signed out, it always shows the introduction scroll,
     * even when devices are stored; signed in, it shows the list or the no-device layout depending
     * on whether mData has rows.
     */
    private fun showIntroduce() {
        if (!mIsLogin) {
            mScrllView.visibility = View.VISIBLE
            mRecycle.visibility = View.GONE
            mRela_nodevice.visibility = View.GONE
        } else {
            mScrllView.visibility = View.GONE
            mRecycle.visibility = View.VISIBLE
            if (mData.size == 0) {
                mRela_nodevice.visibility = View.VISIBLE
                mRecycle.visibility = View.GONE
            } else {
                mRela_nodevice.visibility = View.GONE
                mRecycle.visibility = View.VISIBLE
            }
        }
    }

    private fun receiveMessage() {
        // The null check keeps a single subscription at a time, since onResume calls this every
        // time the fragment returns.
        if (mSubscription == null) {
            // Events are observed on the main thread because every handler touches views or the
            // adapter; onBackpressureDrop discards events that arrive faster than they are
            // handled, and bindToLifecycle ends the stream with the fragment's lifecycle.
            mSubscription = RxBus.getInstance().toObserverable(ResponseEvent::class.java)
                    .onBackpressureDrop()
                    .compose(this.bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { event ->
                        when (event.what) {
                            // After merged data is loaded, the list is reloaded and
                            // CANCEL_DIALOG_LOCAL_DATA is posted on the same bus so a waiting
                            // dialog elsewhere can close.
                            ResponseEvent.RxResponseEvent.LOAD_LOCAL_DATA -> {
                                Log.e("LOG_TAG_DEVICE", "刷新融合后的数据")
                                clearData()
                                RxBus.getInstance().post(ResponseEvent(ResponseEvent.RxResponseEvent.CANCEL_DIALOG_LOCAL_DATA, Bundle()))
                            }
                            ResponseEvent.RxResponseEvent.STATE_CONNECTED -> {
                                Log.e("LOG_TAG_DEVICE", "网关连接成功")
                                val mac = event.data.getString("ConnectMAC")
                                // Every stored device matching the reported MAC is marked
                                // connected and persisted. A virtual device is created on the
                                // server only for a device not registered yet: no devId and no
                                // network record for that address.
                                // clearData() afterwards reloads mData from the database, so the
                                // objects changed here are replaced.
                                mData.filter {
                                    TextUtils.equals(it.address, mac)
                                }.forEach {
                                    it.isConnect = 1
                                    mDBacton.addOrUpdateDeviceAction(it)
                                    // The attribute string is built by hand as JSON: mac and
                                    // custom_name are quoted, while duration, level, mode and
                                    // count are inserted bare and must print as JSON values for
                                    // netCreateVirtualDevice to parse it. For a device with
                                    // address AA:BB, time 10 and times 2 it contains
                                    // "mac":"AA:BB", "duration":10 and "count":2.
                                    val quotedMac = "\"" + it.address + "\""
                                    val attr = "{\"_isonline\":" + it.isConnect + ", \"mac\":" + quotedMac + ", \"duration\":" + it.time + ", \"level\":" + it.strength + ", \"mode\":" + it.mode +
                                            ",\"custom_name\":\"" + it.name + "\", \"count\":" + it.times + ", \"remain\":\"light\", \"state\":\"no working\"}"
                                    if (it.devId == null && mDBacton.getNetDeviceDtoAction(it.address) == null) {
                                        Log.e("LOG_TAG_DEVICE", "创建虚拟设备")
                                        netCreateVirtualDevice(attr)
                                    }
                                }
                                clearData()
                            }
                            // Only a device whose flag actually changes is written back; clearData
                            // reloads the list even when nothing changed.
                            ResponseEvent.RxResponseEvent.STATE_DISCONNECTED -> {
                                val mac = event.data.getString("DisConnectMAC");
                                mData.forEach {
                                    if (TextUtils.equals(it.address, mac)) {
                                        if (it.isConnect != 0) {
                                            it.isConnect = 0
                                            mDBacton.addOrUpdateDeviceAction(it)
                                        }
                                    }
                                }
                                clearData()
                            }
                            // A scan has finished: scanning stops, then a GATT connection is
                            // opened to each scanned device whose address matches a stored row,
                            // with the blank row skipped by its null address. Connection results
                            // come back later as STATE_CONNECTED or STATE_DISCONNECTED events.
                            ResponseEvent.RxResponseEvent.REFLASHSCAN -> {
                                if (mService != null) {
                                    mService?.stopScan()
                                    val scanDate = mService?.scanDate
                                    scanDate?.forEach { entry ->
                                        val address = entry.key
                                        mData.forEach {
                                            if (it.address != null) {
                                                if (TextUtils.equals(address, it.address)) {
                                                    mService?.connectGATT(entry.value.device)
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            // Marks the device connected only when the flag is not already 1, so
                            // repeated events cause no write or reload. filter builds a separate
                            // list, so clearData clearing and refilling mData inside the loop does
                            // not disturb the iteration.
                            ResponseEvent.RxResponseEvent.STATE_REAL_CONNECTED -> {
                                Log.e("LOG_TAG_DEVICE", "连接真正成功")
                                val mac = event.data.getString("ConnectMAC")
                                mData.filter {
                                    TextUtils.equals(it.address, mac)
                                }.forEach {
                                    if (it.isConnect != 1) {
                                        it.isConnect = 1
                                        mDBacton.addOrUpdateDeviceAction(it)
                                        clearData()
                                    }
                                }
                            }
                            // The level arrives as a hexadecimal string and is stored in decimal:
                            // 4B becomes 75 and 64 becomes 100. A missing level is ignored, and an
                            // unchanged value causes no write or reload.
                            ResponseEvent.RxResponseEvent.LEVEL -> {
                                val mac = event.data.getString("mac")
                                val hexLevel = event.data.getString("level")
                                if (hexLevel != null) {
                                    val level = hexLevel.toInt(16)
                                    mData.filter {
                                        TextUtils.equals(it.address, mac)
                                    }.forEach {
                                        if (!TextUtils.equals("" + level, it.level)) {
                                            it.level = "" + level
                                            mDBacton.addOrUpdateDeviceAction(it)
                                            clearData()
                                        }
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
        }
    }

    /**
     * Sends the given attributes for an existing server device id as a multipart form with the
     * session token and the same typeId used for creation. Reparsing through JSONObject throws
     * JSONException if attr is not valid JSON. Nothing is sent without a token, and the outcome is
     * only logged, apart from closing the progress dialog on error.
     */
    private fun netSetMultiDeviceAttributes(attr: String, devId: String) {
        val attr = JSONObject(attr).toString()
        Log.e("LOG_TAG_DEVICE", attr)
        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            val requestBody: RequestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)
                    .addFormDataPart("devId", devId)
                    .addFormDataPart("typeId", "188")
                    .addFormDataPart("attributes", attr)
                    .build()
           Retrofit.create(DataServce::class.java)
                    .setMultiDeviceAttributes(requestBody)
                    .compose(this.bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                        // A failure only closes the dialog; no message is shown.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                        }

                        override fun onNext(verificationCodeXML: VerificationCodeXML) {
                            Log.e("LOG_TAG_DEVICE", "设备属性修改成功 ")
                        }

                        override fun onCompleted() {
                            Log.e("LOG_TAG_DEVICE", "设备属性onCompleted")
                        }

                    })
        }
    }

    /**
     * Registers the device described by attr with the server for mUserId, under typeId 188 and the
     * type name PulsePhysi. attr is reparsed by JSONObject first, so a malformed string throws
     * before anything is sent. Without a token it returns without showing the dialog; otherwise
     * the progress dialog stays up until onNext, onError or onCompleted closes it.
     */
    private fun netCreateVirtualDevice(attr: String) {
        val attr = JSONObject(attr).toString()
        Log.e("LOG_TAG_DEVICE", attr)
        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            showProgressDialog()
            Log.e("LOG_TAG_DEVICE", "显示dialog")
            val requestBody: RequestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)
                    .addFormDataPart("userId", mUserId)
                    .addFormDataPart("typeId", "188")
                    .addFormDataPart("typeName", "PulsePhysi")
                    .addFormDataPart("attributes", attr)
                    .build()
            Retrofit.create(DataServce::class.java)
                    .createVirtualDevice(requestBody)
                    .compose(this.bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<VirtualDeviceXML>() {
                        override fun onCompleted() {
                            Log.e("LOG_TAG_DEVICE", "设备onCompleted")
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                            // Redraws the rows after onNext has written the new devId.
                            mAdapter.notifyDataSetChanged()
                        }

                        // An error closes the dialog without touching stored devices, so the
                        // device keeps a null devId and a later STATE_CONNECTED may try to
                        // register it again if no network record exists for its address.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                        }

                        override fun onNext(virtualDeviceXML: VirtualDeviceXML) {
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                            val id = virtualDeviceXML.deviceId
                            // The returned deviceId belongs to the device just registered (the mac
                            // in the attributes sent), and only its entry is persisted.
                            val mac = JSONObject(attr).getString("mac")
                            mData.filter { TextUtils.equals(it.address, mac) }.forEach {
                                it.devId = id
                                mDBacton.addOrUpdateDeviceAction(it)
                            }
                            Log.e("LOG_TAG_DEVICE", "设备页面创建虚拟设备成功 ")
                        }
                    })
        }
    }


    /**
     * Starts at most one scan per call, and only when a BleService is available and some row has
     * isConnect equal to 0; both return statements leave after the first such row. Matching
     * scanned devices are connected later by the REFLASHSCAN handler.
     */
    private fun autoConnectDevice() {
        if (mService == null) {
            mService = MyApplication.getInstance().getmService()
        }
        mData.filter {
            it.isConnect == 0
        }.forEach {
            if (mService == null) {
                return
            } else {
                mService?.startScan()
                return
            }
        }
    }

    /**
     * Each of the four category tabs highlights its own label in color_main, greys the other
     * three, sets the title and loads the body text from an asset file picked by whether the
     * locale's language code contains en. The remaining ids toggle the introduction panel, open
     * the add-device screen or show the introduction popup.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_cosmetology -> {
                mTv_acupuncture.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_cosmetology.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_handset.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_other.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_introduct.text = mContext.getString(R.string.main_cosmetology_introducte)
                val local = mContext.resources.configuration.locale
                val language = local.language
                if (language.contains("en")) {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "8.txt")
                } else {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "3.txt")
                }
            }
            R.id.layout_acupuncture -> {
                mTv_acupuncture.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_cosmetology.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_handset.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_other.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_introduct.text = mContext.getString(R.string.main_acupuncture_introducte)
                val local = activity!!.resources.configuration.locale
                val language = local.language
                if (language.contains("en")) {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "7.txt")
                } else {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "2.txt")
                }
            }
            R.id.layout_handset -> {
                mTv_acupuncture.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_cosmetology.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_handset.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_other.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_introduct.text = mContext.getString(R.string.main_handset_introducte)
                val local = mContext.resources.configuration.locale
                val language = local.language
                if (language.contains("en")) {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "4.txt")
                } else {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "4.txt")
                }
            }
            R.id.layout_other -> {
                mTv_acupuncture.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_cosmetology.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_handset.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_content))
                mTv_other.setTextColor(ContextCompat.getColor(mContext, R.color.color_main))
                mTv_introduct.text = mContext.getString(R.string.main_other_introducte)
                val local = mContext.resources.configuration.locale
                val language = local.language
                if (language.contains("en")) {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "5.txt")
                } else {
                    mTv_introductContent.text = Utils.getAssetsString(mContext, "5.txt")
                }
            }
            R.id.tv_fit_type -> {
                showIntroduce()
            }
            R.id.layout_nodevice -> {
                val intent = Intent(mContext, AddDeviceActivity::class.java)
                mContext.startActivity(intent)
            }
            // Dims the host window to half opacity while the popup is shown; the callback given to
            // showTextPopWindow4 restores full opacity.
            R.id.layout_interduce_main -> {
                val lp = mContext.window
                        .attributes
                lp.alpha = 0.5f
                mContext.window.attributes = lp
                val local = activity!!
                        .resources
                        .configuration.locale
                val language = local.language
                PopWindowUtils.getInstante().showTextPopWindow4(mContext, mLayout_Loign, language
                ) {
                    lp.alpha = 1f
                    mContext.window
                            .attributes = lp
                }
            }
        }
    }

    /**
     * Unsubscribing and clearing the field lets the next onResume subscribe afresh; scanning also
     * stops while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (mSubscription != null) {
            mSubscription!!.unsubscribe()
            mSubscription = null
        }
        mService?.stopScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any scan this fragment started, in case one is still running when it is destroyed.
        mService?.stopScan()
    }

    /**
     * Fetches the signed-in user's profile values and shows a display name in mTv_name. It runs
     * only when both the token and the user id are set, and the progress dialog shown here is
     * closed on every outcome.
     */
    private fun netGetUserValueList() {
        val token = MyApplication.getInstance().getmToken()
        val userId = MyApplication.getInstance().userId_2
        if (token != null && userId != null) {
            showProgressDialog()
            Log.e("LOG_TAG_DEVICE", "显示dialog")
            val requestBody: RequestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)
                    .addFormDataPart("userId", userId)
                    .build()
            Retrofit.create(DataServce::class.java)
                    .getUserValueList(requestBody)
                    .compose(this.bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<UerInforXML>() {
                        override fun onCompleted() {
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                        }

                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                            // The body of an HTTP error is parsed as XML with SaxHelperUtils and
                            // its first message shown as a toast; any other failure, including a
                            // Throwable that fails the HttpException cast, falls to the generic
                            // network-error toast.
                            try {
                                val httpException = e as HttpException
                                val inputStream = httpException.response().errorBody().byteStream()
                                val saxHelperUtils = SaxHelperUtils()
                                val factory = SAXParserFactory.newInstance()
                                val parser = factory.newSAXParser()
                                parser.parse(inputStream, saxHelperUtils)
                                inputStream.close()
                                val list = saxHelperUtils.errors
                                if (list.size > 0) {
                                    val errResponse = list[0]
                                    val error = errResponse.massage
                                    Log.e("LOG_TAG_DEVICE", "massage：" + error)
                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show()
                                }
                            } catch (err: Exception) {
                                Toast.makeText(mContext, mContext.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }

                        }

                        override fun onNext(uerInforXML: UerInforXML) {
                            dismissProgressDialog()
                            Log.e("LOG_TAG_DEVICE", "取消dialog")
                            val list = uerInforXML.inforDetail
                            // Collects name and value pairs; entries without a name are dropped
                            // and a missing value is replaced by the other_no string. Only the
                            // nickname entry of the map is read below.
                            val map = HashMap<String, String>()
                            list.forEach {
                                if (it != null && it.name != null) {
                                    if (it.value == null) {
                                        map[it.name!!] = mContext.getString(R.string.other_no)
                                    } else {
                                        map[it.name!!] = it.value!!
                                    }
                                }
                            }
                            val nickName = map["nickname"]
                            if (nickName != null && nickName.isNotEmpty()) {
                                // A phone-number nickname of at least 11 characters keeps its
                                // first three characters and everything from index 7, hiding the
                                // four in between: 12345678901 is shown as 123****8901. Shorter or
                                // non-phone names are shown as they are.
                                if (Utils.isMobilePhone(nickName)) {
                                    if (nickName.length >= 11) {
                                        val top = nickName.substring(0, 3)
                                        val tail = nickName.substring(7)
                                        val nickname = top + "****" + tail
                                        mTv_name.text = nickname
                                    } else {
                                        mTv_name.text = nickName
                                    }
                                } else {
                                    mTv_name.text = nickName
                                }
                            } else {
                                // Without a nickname the stored user name is shown, masked by the
                                // same rule when it is a phone number of at least 11 characters.
                                val userName = MyApplication.getInstance().userName
                                if (Utils.isMobilePhone(userName)) {
                                    if (userName != null && userName.length >= 11) {
                                        val top = userName.substring(0, 3)
                                        val tail = userName.substring(7)
                                        val nickname = top + "****" + tail
                                        mTv_name.text = nickname
                                    } else {
                                        mTv_name.text = MyApplication.getInstance().userName
                                    }
                                } else {
                                    mTv_name.text = MyApplication.getInstance().userName
                                }
                            }
                            Log.e("LOG_TAG_DEVICE", "获取用户信息成功" + uerInforXML)
                        }

                    })
        }
    }
}
