/*
 * Shows the current user's Bluetooth devices from the local Realm store and lets the user rename
 * them, open the add screen, or swipe a row to delete it. mDataList is the one list the adapter
 * renders, and reflushData, clearData and the delete handler all change it in place and then
 * notify the adapter. Deleting a device sends a stop command over BleService, disconnects it if it
 * is marked connected, asks the server to unlink it when it has a devId, and then removes both
 * local records. The list is reloaded from the database in every onResume, so changes made on
 * other screens show up on return.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.server.BleService
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.dto.DeviceDto
import com.welrinor.medical.util.DataUtils
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.RemoveDeviceXML
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import javax.xml.parsers.SAXParserFactory

import okhttp3.MultipartBody

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class MyBLEDeviceActivity : BaseActivity() {
    /**
     * Shared BLE service taken from the application in initView; it is used to send the stop
     * command and to disconnect devices.
     */
    private var mService: BleService? = null
    private var mRecyclerView: SwipeRecyclerView? = null
    private val mDBacton = RealmUtils()
    private var mAdapter: CommonAdapter<DeviceDto>? = null
    /**
     * The adapter holds this exact instance, so it must be cleared and refilled, never reassigned,
     * or the list on screen would stop updating.
     */
    private var mDataList = ArrayList<DeviceDto>()
    lateinit var mLayoutTitle: RelativeLayout
    /**
     * Read once when the activity is constructed; every database query and the server unlink call
     * use this value.
     */
    private val mUserId = MyApplication.getInstance().userId_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_mybledevice)
        initView()
    }

    override fun onResume() {
        super.onResume()
        reflushData()
    }

    /**
     * Rebuilds the list from the database instead of patching it, so the screen always matches the
     * stored devices after any change.
     */
    private fun reflushData() {
        mDataList.clear()
        mDataList.addAll(mDBacton.getAllDeviceActionByUserId(mUserId))
        mAdapter?.notifyDataSetChanged()
    }

    private fun initView() {
        mService = MyApplication.getInstance().getmService()
        mRecyclerView = findViewById(R.id.recycler_view) as SwipeRecyclerView
        mLayoutTitle = findViewById(R.id.layout_title) as RelativeLayout
        mRecyclerView?.setSwipeMenuCreator(swipeMenuCreator)
        mRecyclerView?.setOnItemMenuClickListener(mMenuItemClickListener)
        // Binds one DeviceDto per row: its name (or a numbered fallback), battery level and icon,
        // connection state, and a click handler for renaming.
        mAdapter = object : CommonAdapter<DeviceDto>(this, R.layout.item_fragment_device, mDataList) {
            override fun setData(holder: ViewHolder?, deviceDto: DeviceDto?, index: Int) {
                if (holder != null && deviceDto != null) {
                    val mDeviceName = holder.itemView.findViewById(R.id.tv_device_name) as TextView
                    val mDeviceState = holder.itemView.findViewById(R.id.tv_state) as TextView?
                    val mBatteryTV = holder.itemView.findViewById(R.id.tv_battery) as TextView?
                    val mBatteryIV = holder.itemView.findViewById(R.id.im_battery) as ImageView
                    val layoutName = holder.itemView.findViewById(R.id.layout_name) as LinearLayout
                    // This parses the stored level string as an integer, and the value picks the
                    // battery icon below.
                    val level = Integer.valueOf(deviceDto.level)
                    if (deviceDto.name != null && !TextUtils.equals(deviceDto.name, "")) {
                        mDeviceName.setText(deviceDto.name)
                    } else {
                        // The fallback uses the 1-based row position, so an unnamed device in the
                        // first row shows "Blue Tooth1".
                        mDeviceName.setText("Blue Tooth" + (index + 1))
                    }
                    layoutName.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Dim the window while the rename popup is shown
                            val wl = window.attributes
                            wl.alpha = 0.5f
                            window.attributes = wl
                            // The callback runs with whatever text the popup returns. Only
                            // non-empty text is saved and the list reloaded, but the window alpha
                            // is set back to 1 either way.
                            PopWindowUtils.getInstante().showEditPopWindow(this@MyBLEDeviceActivity, mDeviceName.text.toString(), mLayoutTitle, Action1<String> { name ->
                                if (name.length > 0) {
                                    deviceDto.name = name
                                    mDBacton.addOrUpdateDeviceAction(deviceDto)
                                    clearData()
                                }
                                wl.alpha = 1f
                                window.attributes = wl
                            })
                        }
                    })
                    if (mBatteryTV != null) {
                        mBatteryTV.setText("" + level + "%")
                        // The icon buckets are 65 and up green, 20 to 64 yellow, and everything
                        // else red, so 64 shows yellow and 19 shows red.
                        if (level >= 65) {
                            mBatteryIV.setImageDrawable(resources.getDrawable(R.mipmap.device_battery_green))
                        } else if (20 <= level && 64 >= level) {
                            mBatteryIV.setImageDrawable(resources.getDrawable(R.mipmap.device_battery_yellow))
                        } else {
                            mBatteryIV.setImageDrawable(resources.getDrawable(R.mipmap.device_battery_red))
                        }
                    }

                    if (mDeviceState != null) {
                        // Only a device flagged 1 shows its battery. INVISIBLE, not GONE, keeps
                        // the row layout the same size whichever state it is in.
                        if (deviceDto.isConnect == 1) {
                            mBatteryTV!!.visibility = View.VISIBLE
                            mBatteryIV.visibility = View.VISIBLE
                            mDeviceState.setText(getString(R.string.other_connect))
                            mDeviceState.setTextColor(resources.getColor(R.color.color_main))
                        } else {
                            mBatteryTV!!.visibility = View.INVISIBLE
                            mBatteryIV.visibility = View.INVISIBLE
                            mDeviceState.setText(getString(R.string.other_unconnect))
                            mDeviceState.setTextColor(resources.getColor(R.color.color_text))
                        }
                    }
                }
            }
        }
        mRecyclerView?.setAdapter(mAdapter)
        (findViewById(R.id.tv_add) as TextView?)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MyBLEDeviceActivity.startActivity( Intent(this@MyBLEDeviceActivity, AddDeviceActivity::class.java))
            }
        })
        (findViewById(R.id.im_back)as ImageView).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MyBLEDeviceActivity.finish()
            }
        })
    }

    /**
     * Every row gets the same single delete button on its right swipe menu, sized to the dp_70 by
     * dp_100 dimensions.
     */
    private val swipeMenuCreator = object : SwipeMenuCreator {
        override fun onCreateMenu(swipeLeftMenu: SwipeMenu, swipeRightMenu: SwipeMenu, position: Int) {
            val width = resources.getDimensionPixelSize(R.dimen.dp_70)
            val height = resources.getDimensionPixelSize(R.dimen.dp_100)

            var deleteItem = SwipeMenuItem(this@MyBLEDeviceActivity).setBackground(R.drawable.selector_red)
                    .setBackground(resources.getDrawable(R.drawable.shape_item_rad_corer))
                    .setText(getString(R.string.other_delect)).setTextColor(Color.WHITE).setWidth(width).setHeight(height)
            swipeRightMenu.addMenuItem(deleteItem)// 添加一个按钮到右侧侧菜单。
        }
    }

    /**
     * Deletes the swiped device. The steps run in order: stop command, disconnect, server unlink,
     * local deletion, then a reload.
     */
    private val mMenuItemClickListener = object : OnItemMenuClickListener {
        override fun onItemClick(bridge: SwipeMenuBridge, position: Int) {
            // The menu is closed before the row's data is changed, so it does not stay open over a
            // row that is about to disappear.
            bridge.closeMenu()

            // Only right-side menu clicks are handled, because the creator adds items only to the
            // right menu.
            val direction = bridge.direction // 左侧还是右侧菜单。

            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                // position indexes mDataList directly, which relies on the adapter showing that
                // list in the same order.
                val dto = mDataList[position]


                val buffer = DataUtils.getInstance().stopDevice()
                // The stop command is sent whether or not the device is marked connected.
                mService!!.sendData(dto.address, buffer, "Stop")
                if (dto.isConnect == 1) {
                    // The stopped state is saved before the GATT connection is closed.
                    dto.isStart = 0
                    mDBacton.addOrUpdateDeviceAction(dto)
                    if (mService != null)
                        mService?.disconnectGatt(dto)
                }

                // A device with no server id was never linked on the server, so only the local
                // records are removed.
                if (dto.devId != null) {
                    removeDeviceFromeUser(dto.devId)
                }

                mDBacton.deleteNetDeviceAction(dto.address, mUserId)
                mDBacton.deleteDeviceAction(dto.address, mUserId)
                // The list entry is removed at once, and reflushData then rebuilds the list from
                // the database after both deletes.
                mDataList.remove(dto)
                Toast.makeText(this@MyBLEDeviceActivity, getString(R.string.toast_delect_seccuss), Toast.LENGTH_SHORT).show()
                reflushData()
            }
        }
    }

    /**
     * Unlinks a device from the user on the server with a multipart form of userId, deviceId and
     * secToken. Nothing is sent unless both the token and the user id are non-null.
     */
    private fun removeDeviceFromeUser(devId: String) {
        val mToken = MyApplication.getInstance().getmToken()
        if (mToken != null && mUserId != null) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userId", mUserId)
                    .addFormDataPart("deviceId", "" + devId)
                    .addFormDataPart("secToken", "" + mToken)
                    .build()
            // The request runs on an IO thread and its results arrive on the main thread, so the
            // toasts in the callbacks can touch the UI. bindToLifecycle from BaseActivity is
            // applied to the stream.
            Retrofit.create(DataServce::class.java)
                    .removeDeviceFromUser(body)
                    .compose(bindToLifecycle<RemoveDeviceXML>())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<RemoveDeviceXML>() {
                        override fun onCompleted() {
                            Log.e("LOG_TAG", "设备属性onCompleted")
                        }

                        // Server errors come back as an XML body. Any failure that is not an
                        // HttpException, or whose body fails to parse, lands in the catch and
                        // shows the generic network-error toast.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                val exception = e as HttpException
                                val inputStream = exception.response().errorBody().byteStream()
                                val saxHelperUtils = SaxHelperUtils()
                                //创建一个解析xml的工厂对象
                                val spf = SAXParserFactory.newInstance()
                                //解析xml
                                val parser = spf.newSAXParser()

                                // SAX parsing fills saxHelperUtils.errors while the body stream is
                                // read. The stream is closed only when parsing succeeds.
                                parser.parse(inputStream, saxHelperUtils)
                                inputStream.close()
                                val errors = saxHelperUtils.errors
                                // Only the first parsed error message is shown. An empty error
                                // list shows no toast at all.
                                if (errors.size > 0) {
                                    val errResponse: ErrResponse = errors.get(0)

                                    val massage = errResponse.massage
                                    Log.e("LOG_TAG", "massage：" + massage)
                                    Toast.makeText(this@MyBLEDeviceActivity, massage, Toast.LENGTH_SHORT).show()
                                }
                            } catch (err: Exception) {
                                Toast.makeText(this@MyBLEDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }


                        }

                        // Success needs no UI change here, because the local records were already
                        // removed when the swipe was handled.
                        override fun onNext(removeDeviceXML: RemoveDeviceXML) {
                            Log.e("LOG_TAG", "设备属性修改成功 ")
                        }
                    })
        }
    }


    /**
     * Reloads the list after a rename. When the user has no devices, the list stays empty and the
     * adapter still refreshes.
     */
    fun clearData() {
        mDataList.clear()
        val allDeviceActionByUserId = mDBacton.getAllDeviceActionByUserId(mUserId)
        if (allDeviceActionByUserId.size > 0) {
            val deviceDto = allDeviceActionByUserId[0]
            // Only the first device is read, for the log line below.
            val level = deviceDto.level
            Log.e("LOG_TAG_DEVICE", "level" + level + "isConnnect:" + deviceDto.isConnect)
            mDataList.addAll(allDeviceActionByUserId)
        }
        mAdapter?.notifyDataSetChanged()
    }


}
