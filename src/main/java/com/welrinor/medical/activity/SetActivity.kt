/*
 * Settings screen where a signed-in user can change the password, verify or add a phone number,
 * bind or unbind a WeChat account, pick the app language and log out. onCreate builds the views,
 * fills a three-entry language list, fetches the profile when logged in, and only then builds the
 * language picker, which needs both the list and the views. WeChat binding is a chain: an auth
 * request goes to WeChat, the code comes back over RxBus, is exchanged for an access token and
 * openid, and is sent to the server; the profile is then fetched again to refresh the labels.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.CardBean
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.LanguageType
import com.welrinor.medical.util.LanguageUtil
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.AccessTokenXML
import com.welrinor.medical.util.netutils.bean.BindUserWxXML
import com.welrinor.medical.util.netutils.bean.UerInforDetailXML
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.welrinor.medical.util.netutils.bean.UerLoginXML
import com.welrinor.medical.util.netutils.bean.UnBindUserWxXML
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.CustomListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.adapter.rxjava.HttpException
import rx.Subscription
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import javax.xml.parsers.SAXParserFactory

class SetActivity : BaseActivity() {
    private lateinit var mTvPhone: TextView
    lateinit var mTvWx: TextView
    private lateinit var mLoginOut: TextView
    lateinit var mLayoutContent: LinearLayout

    /**
     * Order matters: a position in this list is both the picker wheel index and the key of the
     * when that maps a choice to a LanguageType, so 0, 1, 2 must stay Chinese, Taiwan, English.
     */
    private val mLanguageList = ArrayList<CardBean>()

    /**
     * Lateinit, assigned in initCustomOptionPicker at the end of onCreate; the language click
     * handler and the picker's own buttons read it, so it must be built before either can fire.
     */
    lateinit var pvCustomOptions: OptionsPickerView<CardBean>//自定义布局
    /**
     * Read once when the activity is constructed and read again in onResume, so a login or logout
     * done on another screen is picked up on return. The logout button's visibility is set from it
     * only once, in initView.
     */
    var mIsLogin = MyApplication.getInstance().ismIsLogin()

    private lateinit var mTvLanguage: TextView
    /**
     * Raw, unmasked number from the last profile fetch. The label only shows a masked copy, so the
     * phone click handler uses this field to choose between the two verify screens.
     */
    private var mPhone = ""
    /**
     * The single pending wait for a WeChat auth code; kept so a new bind attempt or onDestroy can
     * cancel a wait that has not yet received a code.
     */
    private var mWxCode: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_set)
        initView()
        initData()
        // Without a login there is no token, so the profile is not fetched and the phone and
        // WeChat labels keep their layout defaults.
        if (mIsLogin) {
            netGetUserValueList()
        }
        // Must run after initView, which assigns mTvLanguage, and after initData, since it indexes
        // mLanguageList up to position 2 and an empty list would throw.
        initCustomOptionPicker()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the login flag each time the screen comes to the front, so the click guards
        // below reflect the current session.
        mIsLogin = MyApplication.getInstance().ismIsLogin()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a WeChat code wait still open when the screen closes, so a code arriving later
        // does not start a network call on a destroyed activity.
        mWxCode?.unsubscribe()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.im_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_pwd).setOnClickListener {
            if (mIsLogin) {
                val intent = Intent(this, SetPassWordActivity::class.java)
                intent.putExtra("from", 1)
                startActivity(intent)
            } else {
                Toast.makeText(this, getString(R.string.toast_unlogin), Toast.LENGTH_SHORT).show()
            }
        }

        mLayoutContent = findViewById(R.id.layout_content)
        //手机号
        mTvPhone = findViewById(R.id.tv_phone)


        mTvPhone.setOnClickListener {
            if (mIsLogin) {
                // An empty value, or one Utils.isMobilePhone rejects (including the bind label
                // stored when the profile had no customerPhone), is treated as no number; the user
                // goes to add one, with "new" passed in place of a number.
                if (TextUtils.equals(mPhone, "") || !Utils.isMobilePhone(mPhone)) {
                    //没有可用的手机号码
                    val intent = Intent(this, VerifyActivity2::class.java)
                    intent.putExtra("phone", "new")
                    startActivity(intent)
                } else {
                    // A valid number is passed on unmasked from mPhone, not from the masked label.
                    val intent = Intent(this, VerifyActivity::class.java)
                    intent.putExtra("phone", mPhone)
                    startActivity(intent)
                }
            } else {
                Toast.makeText(this, getString(R.string.toast_unlogin), Toast.LENGTH_SHORT).show()
            }
        }

        //微信号
        mTvWx = findViewById(R.id.tv_wx)
        mTvWx.setOnClickListener {
            if (mIsLogin) {
                // The label equals the bind text exactly when the last profile had no customerWx
                // value, so the label itself serves as the bound or unbound state.
                if (TextUtils.equals(mTvWx.text.trim(), getString(R.string.other_bind))) {
                    bindWX()
                } else {
                    val lp = window.attributes
                    //背景透明
                    lp.alpha = 0.5f
                    window.attributes = lp
                    PopWindowUtils.getInstante()
                        .showTextPopWindow2(this@SetActivity, getString(R.string.verify_unbind), mLayoutContent,
                            Action1 { o ->
                                //背景不透明
                                lp.alpha = 1f
                                window.attributes = lp
                                unBindUserWx()
                            },
                            Action1 { o ->
                                //背景不透明
                                lp.alpha = 1f
                                window.attributes = lp
                            })
                }
            } else {
                Toast.makeText(this, getString(R.string.toast_unlogin), Toast.LENGTH_SHORT).show()
            }
        }
        //语言
        mTvLanguage = findViewById(R.id.tv_language)
        mTvLanguage.setOnClickListener {
            pvCustomOptions.show()
        }


        mLoginOut = findViewById(R.id.tvlogin_out)
        // Set once from the flag read at creation; onResume updates mIsLogin but does not change
        // this visibility.
        if (mIsLogin) {
            mLoginOut.visibility = View.VISIBLE
        } else {
            mLoginOut.visibility = View.GONE
        }
        mLoginOut.setOnClickListener(View.OnClickListener {
            // Bluetooth links are dropped before the logout request is sent, whatever the
            // request's outcome.
            MyApplication.getInstance().getmService().disconnectGattAll()
            netUerLogout()

        })

    }

    private fun initData() {
        // Cleared first so a repeat call leaves exactly three entries instead of appending
        // duplicates.
        mLanguageList.clear()
        mLanguageList.add(CardBean(0, getString(R.string.other_language_chain)))
        mLanguageList.add(CardBean(1, getString(R.string.other_language_tw)))
        mLanguageList.add(CardBean(2, getString(R.string.other_language_english)))
    }

    fun bindWX() {
        // Without the WeChat app there is nothing to send the auth request to, so the user is told
        // and no code wait is set up.
        if (!MyApplication.mWxApi.isWXAppInstalled) {
            Toast.makeText(this, getString(R.string.toast_insert_wechat), Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req()
        req.scope = ConfigUtils.WEIXIN_SCOPE
        req.state = ConfigUtils.WEIXIN_STATE
        MyApplication.mWxApi.sendReq(req)

        //获取微信code回调（每次请求只取一个code，先取消上一次未收到code的请求）
        mWxCode?.unsubscribe()
        // take(1) ends the subscription after the first String the bus delivers, so each bind
        // attempt makes one token exchange. Cancelling the previous wait first keeps two waits
        // from both reacting to the same code.
        mWxCode = RxBus.getInstance().toObserverable(String::class.java).take(1).subscribe { code ->
            netGetOpenId(code)
        }
    }

    /**
     * 获取用户AccessToken
     */
    private fun netGetOpenId(code: String) {
        // The dialog shown here is closed only on error or in the failure branch of onNext; on
        // success it stays up while bindUserWx shows its own dialog, which is dismissed when the
        // bind request completes.
        showProgressDialog()


        val appId = MyApplication.getInstance().appId
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("appId", appId)
            .addFormDataPart("appKey", ConfigUtils.WEIXIN_APPID)
            .addFormDataPart("code", code)
        val requestBody: RequestBody = builder.build()
        // Exchanges the WeChat code for an access token and openid; the request runs on the io
        // scheduler and the callbacks run on the main thread, so they may touch views.
        Retrofit.create<DataServce>(DataServce::class.java)!!
            .getWxUserAccessToken(requestBody)
            .compose(this.bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<AccessTokenXML>() {
                // Left empty on purpose: on success the progress dialog stays up while bindUserWx
                // runs, which shows and dismisses its own.
                override fun onCompleted() {
                }
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        // Only an HTTP error carries a body to parse. Any other Throwable fails
                        // this cast, and like a parse failure it ends in the catch below with the
                        // generic network toast.
                        val inputStream = (e as HttpException).response().errorBody().byteStream()
                        val helper = SaxHelperUtils()
                        val factory = SAXParserFactory.newInstance()
                        val parser = factory.newSAXParser()
                        // use closes the error stream whether or not parsing throws.
                        inputStream.use { parser.parse(it, helper) }
                        val errors = helper.errors
                        // Only the first server error is shown; if the body parses but lists no
                        // errors, no toast is shown at all.
                        if (errors.size > 0) {
                            val errResponse = errors[0]
                            val massage = errResponse.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            Toast.makeText(this@SetActivity, massage, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e1: Exception) {
                        Toast.makeText(this@SetActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                    }

                }

                override fun onNext(accessTokenXML: AccessTokenXML) {
                    val accessToken = accessTokenXML.access_token
                    val openid = accessTokenXML.openid
                    Log.e("LOG_TAG", "openid:$openid")
                    // Both values are required by the bind request, so a missing one stops the
                    // chain here with a system-error toast tagged with this method's name.
                    if (accessToken == null || openid == null) {
                        dismissProgressDialog()
                        Toast.makeText(this@SetActivity, "netGetOpenId:" + getString(R.string.toast_error_system), Toast.LENGTH_SHORT).show()
                    } else {
                        bindUserWx(accessToken, openid)
                    }

                }

            })
    }

    /**
     * 绑定微信账号
     *
     * @param accessToken
     * @param openid
     */
    private fun bindUserWx(accessToken: String, openid: String) {
        val token = MyApplication.getInstance().getmToken()
        // With no session token the bind is skipped without a message, and the WeChat token just
        // obtained is dropped.
        if (token != null) {
            showProgressDialog()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("secToken", token).addFormDataPart("access_token", accessToken)
                .addFormDataPart("openid", openid)
            val requestBody: RequestBody = builder.build()

            Retrofit.create<DataServce>(DataServce::class.java)!!
                .bindUserWx(requestBody)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<BindUserWxXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val helper = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()
                            parser.parse(inputStream, helper)
                            inputStream.close()
                            val errors = helper.errors
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@SetActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@SetActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }

                    }

                    // A successful bind triggers a fresh profile fetch, which puts the bound
                    // WeChat name into mTvWx and so switches the next click to the unbind path.
                    override fun onNext(bindUserWxXML: BindUserWxXML) {
                        netGetUserValueList()

                    }

                })
        }
    }

    /**
     * 解绑微信账号
     */
    fun unBindUserWx() {
        val token = MyApplication.getInstance().getmToken()
        // Skipped without a message when there is no session token; the popup has already restored
        // the window alpha, so nothing stays dimmed.
        if (token != null) {
            showProgressDialog()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("secToken", token)
                .addFormDataPart("confirm", "1")

            val requestBody: RequestBody = builder.build()

            Retrofit.create<DataServce>(DataServce::class.java)!!
                .unBindUserWx(requestBody)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UnBindUserWxXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val helper = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()
                            parser.parse(inputStream, helper)
                            inputStream.close()
                            val errors = helper.errors
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@SetActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@SetActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }

                    }

                    override fun onNext(unBindUserWxXML: UnBindUserWxXML) {
                        // Refetching the profile after unbinding empties customerWx, so mTvWx
                        // falls back to the bind label and the next click binds again.
                        netGetUserValueList()
                    }

                })
        }

    }

    private fun initCustomOptionPicker() {
        pvCustomOptions = OptionsPickerBuilder(this,
            OnOptionsSelectListener { options1, option2, options3, v ->
                val tx = mLanguageList[options1].pickerViewText
                mTvLanguage.text = tx
                // The Chinese default covers any position outside 0..2, so changeLanguage always
                // gets a value.
                var language = LanguageType.CHINESE.getLanguage()
                when (options1) {
                    0 -> language = LanguageType.CHINESE.getLanguage()
                    1 -> language = LanguageType.TAIWAN.getLanguage()
                    2 -> language = LanguageType.ENGLISH.getLanguage()
                }
                changeLanguage(language)


            })
            .setLayoutRes(R.layout.pickerview_custom_options, CustomListener { v ->
                val tvSave = v.findViewById<TextView>(R.id.tv_save)
                val ivCancel = v.findViewById<ImageView>(R.id.iv_cancel)
                val tvtype = v.findViewById<TextView>(R.id.tv_type)
                tvtype.text = getString(R.string.user_set_language)
                tvSave.setOnClickListener {
                    // returnData reports the current wheel position to the select listener above,
                    // which relabels the row and switches the language. Cancel only dismisses, so
                    // the setting stays as it was.
                    pvCustomOptions.returnData()
                    pvCustomOptions.dismiss()
                }
                ivCancel.setOnClickListener { pvCustomOptions.dismiss() }
            })
            .setOutSideCancelable(true)
            .build<CardBean>()

        // Supplies the one-level list the wheel shows; it must be filled (initData) before this
        // call.
        pvCustomOptions.setPicker(mLanguageList) //添加数据源.

        val locale = LanguageUtil.getLocaleLanguage(this)
        val country = locale.country
        Log.e("语言", country)
        // Maps the saved locale's country to a list position, for both the label and the wheel.
        // For example "TW" selects position 1, and any country not listed, such as "US", falls to
        // the English entry at position 2.
        when (country) {
            "EN" -> {
                mTvLanguage.text = mLanguageList[2].cardNo
                pvCustomOptions.setSelectOptions(2)
            }
            "CN" -> {
                mTvLanguage.text = mLanguageList[0].cardNo
                pvCustomOptions.setSelectOptions(0)
            }

            "TW" -> {
                mTvLanguage.text = mLanguageList[1].cardNo
                pvCustomOptions.setSelectOptions(1)
            }
            else -> {
                mTvLanguage.text = mLanguageList[2].cardNo
                pvCustomOptions.setSelectOptions(2)
            }
        }


    }

    private fun changeLanguage(language: String) {
        // On API levels below N (24) the locale is applied to the application object right away;
        // on N and above only the saved preference below is changed, and the relaunch has to pick
        // it up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LanguageUtil.changeAppLanguage(MyApplication.getInstance(), language)
        }

        val realmUtils = RealmUtils()
        val userId2 = MyApplication.getInstance().userId_2
        // The device list is only logged here with each address and connection flag; nothing in
        // this method changes it.
        val dtoList  = realmUtils.getAllDeviceActionByUserId(userId2)
        for (item in dtoList){
            Log.e("LOG_TAG_DEVICE","deviceid"+item.address + "isConnnect:"+item.isConnect)

        }

        // Stored under "language" so the choice persists across restarts.
        SharedPreferencesUtils.setParam(this@SetActivity, "language", language)

        val intent = Intent(this@SetActivity, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops every open screen, this one included, and starts
        // MainActivity fresh, so no screen keeps text in the old language.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()

    }

    private fun netUerLogout() {
        val userId = MyApplication.getInstance().userId_2
        val token = MyApplication.getInstance().getmToken()

        // When no token is held the request is skipped and the session stays as it is, though the
        // Bluetooth links were already dropped by the click handler.
        if (token != null) {
            showProgressDialog()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId)
                .addFormDataPart("secToken", token)

            val requestBody: RequestBody = builder.build()

            Retrofit.create<DataServce>(DataServce::class.java)!!
                .logout(requestBody)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UerLoginXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }
                    // A failed logout still clears the session in memory and in preferences and
                    // opens the login screen, so the user is logged out locally either way. Unlike
                    // onNext, this path starts the login screen without clearing the task.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        MyApplication.getInstance().setmIsLogin(false)
                        MyApplication.getInstance().setUserName("")
                        MyApplication.getInstance().setUserId("")
                        MyApplication.getInstance().setmToken(null)
                        SharedPreferencesUtils.setParam(this@SetActivity, "isLogin", false)
                        SharedPreferencesUtils.setParam(this@SetActivity, "token", "")
                        SharedPreferencesUtils.setParam(this@SetActivity, "userId", "")
                        SharedPreferencesUtils.setParam(this@SetActivity, "userName", "")
                        val intent = Intent(this@SetActivity, LoginMainActivity::class.java)
                        startActivity(intent)
                        this@SetActivity.finish()
                    }

                    override fun onNext(uerLoginXML: UerLoginXML) {
                        dismissProgressDialog()
                        // The in-memory session and the four saved preference keys are reset
                        // together, so a restart cannot bring back a login the running app has
                        // dropped.
                        MyApplication.getInstance().setmIsLogin(false)
                        MyApplication.getInstance().setUserName("")
                        MyApplication.getInstance().setUserId("")
                        MyApplication.getInstance().setmToken(null)
                        SharedPreferencesUtils.setParam(this@SetActivity, "isLogin", false)
                        SharedPreferencesUtils.setParam(this@SetActivity, "token", "")
                        SharedPreferencesUtils.setParam(this@SetActivity, "userId", "")
                        SharedPreferencesUtils.setParam(this@SetActivity, "userName", "")
                        val intent = Intent(this@SetActivity, LoginMainActivity::class.java)
                        // Clears the back stack so Back from the login screen cannot return to
                        // screens that still show the old account.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        this@SetActivity.finish()
                    }

                })
        }
    }

    /**
     * 获取用户信息
     */
    private fun netGetUserValueList() {
        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            // The dialog is dismissed in onNext, onError and onCompleted, so it is closed on every
            // outcome.
            showProgressDialog()
            val userId = MyApplication.getInstance().userId_2
            val builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("secToken", token)
                .addFormDataPart("userId", userId)
            val requestBody = builder.build()
            Retrofit.create<DataServce>(DataServce::class.java)!!
                .getUserValueList(requestBody)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UerInforXML>() {

                    override fun onCompleted() {
                        dismissProgressDialog()
                    }
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val helper = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()
                            parser.parse(inputStream, helper)
                            inputStream.close()
                            val errors = helper.errors
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@SetActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@SetActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }

                    }

                    override fun onNext(uerInforXML: UerInforXML) {
                        dismissProgressDialog()
                        val inforDetailXMLList: List<UerInforDetailXML> = uerInforXML.inforDetail
                        val uerInforHashMap = HashMap<String, String>()
                        // Flattens the name/value pairs into a map; a null value is stored as an
                        // empty string, and if a name appears twice the later value wins.
                        for (uerInforDetailXML in inforDetailXMLList) {
                            val value = uerInforDetailXML.value
                            val name:String = uerInforDetailXML.name
                            if (value != null) {
                                uerInforHashMap[name] = value
                            } else {
                                uerInforHashMap[name] = ""
                            }
                        }
                        //判断信息是否为空
                        mPhone = uerInforHashMap["customerPhone"] ?: getString(R.string.other_bind)

                        if (Utils.isMobilePhone(mPhone)) {
                            // Masks the middle four digits. For example "13812345678" gives s1
                            // "138" and s2 from index 7, "5678", so the label shows "138****5678".
                            // A longer number keeps every digit from index 7 on.
                            if (mPhone.length >= 11) {
                                val s1 = mPhone.substring(0, 3)
                                val s2 = mPhone.substring(7)
                                mTvPhone.text = "$s1****$s2"
                            } else {
                                mTvPhone.text = mPhone
                            }
                        } else {
                            mTvPhone.text = mPhone
                        }
                        val wx = uerInforHashMap["customerWx"]
                        // An empty or missing customerWx sets the bind label, which the WeChat
                        // click handler compares against to choose binding over unbinding.
                        if (wx != null && wx.isNotEmpty()) {
                            mTvWx.text = wx
                        } else {
                            mTvWx.text = getString(R.string.other_bind)
                        }

                    }

                })

        }
    }

}
