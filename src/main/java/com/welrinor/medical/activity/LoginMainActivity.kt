/*
 * Runs the sign-in screen, which offers two ways in: a phone verification code or WeChat
 * authorization. For the phone path, the get-code button calls netGetCode, which first tries a
 * registration code and switches to a login code when the server reports that the phone already
 * exists. That request also starts a 60-second countdown. The next button then either opens
 * password setup or calls netUerLoginByCode, depending on which code type was last requested. The
 * WeChat path chains loginWX, one String from RxBus, netGetOpenId, netLoginByWx and
 * netGetUserValueList, and ends in MainActivity or BindPhoneActivity. The flags mClick, mIsGetCode
 * and mIsRegister carry state between these calls, and login results are written to MyApplication
 * and SharedPreferencesUtils.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.ConfigUtils
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.RxBus
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.AccessTokenXML
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.welrinor.medical.util.netutils.bean.UerLoginXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.util.Timer
import java.util.TimerTask
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Screen that drives both the code-based and the WeChat-based sign-in flows and keeps the small
 * amount of state that links a code request to the later login step.
 */
class LoginMainActivity : BaseActivity() {
    private lateinit var mIm_close: ImageView
    private lateinit var mRadio_agree: CheckBox
    /**
     * Mirrors the agreement checkbox; the checkbox click listener sets the box from this flag, so
     * the flag and the box change together on every tap.
     */
    private var mIsGreen = false
    private lateinit var mTv_next: TextView
    private lateinit var mEd_phone: EditText
    private lateinit var mEd_code: EditText
    /**
     * Serves both as the get-code button and as the countdown label that startTimer rewrites once
     * per second.
     */
    lateinit var mTv_code: TextView
    private var mHandler: Handler? = null
    private lateinit var mIm_wechat: ImageView
    private lateinit var mIm_email: ImageView
    private var mRunable: Runnable? = null
    /**
     * False while the countdown runs and true again when it reaches zero; the get-code listener
     * refuses a new request while it is false.
     */
    var mClick = true
    /**
     * Becomes true on the first get-code request and is never reset here; the next button will not
     * log in or register until it is true.
     */
    private var mIsGetCode = false
    /**
     * Records whether the last code requested was a registration code (true) or a login code
     * (false); the next button uses it to choose between password setup and code login.
     */
    private var mIsRegister = true
    /**
     * Starts true; when it is false, both the get-code and the code-login paths show a
     * permission-denied toast instead of sending a request.
     */
    private var mIsPermissions = true
    /**
     * Holds the running countdown timer, so that a new countdown can cancel the old one and
     * onDestroy can stop it.
     */
    private var mTimer: Timer? = null
    /**
     * The pending wait for a WeChat authorization code on RxBus; it is replaced on each loginWX
     * call and dropped in onDestroy.
     */
    private var mWxCode: Subscription? = null

    /**
     * The status bar is styled before the layout is set, and initView runs after setContentView
     * because its findViewById calls need the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)//修改状态栏背景颜色
        StatusBarUtils.StatusBarLightMode(this)//设置深色状态栏
        setContentView(R.layout.activity_loginmain)
        initView()
    }

    /**
     * Cancels the countdown so its TimerTask stops posting label updates after the screen is gone,
     * and drops the RxBus wait so a late WeChat code does not start a network chain for a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mHandler != null) {
            if (mRunable != null) {
                mHandler!!.removeCallbacks(mRunable!!)
            }
            mHandler = null
        }
        mTimer?.cancel()
        mWxCode?.unsubscribe()
    }

    /**
     * 初始化View
     */
    private fun initView() {
        // Every lateinit view field is assigned in this method before any listener can run,
        // because the listeners only fire on user clicks after onCreate returns.
        mIm_close = findViewById(R.id.im_close)
        mRadio_agree = findViewById(R.id.radio_agree)
        // Toggles from mIsGreen instead of reading the box's own state, and writes both the box
        // and the flag on each tap.
        mRadio_agree.setOnClickListener(View.OnClickListener {
            if (mIsGreen) {
                mRadio_agree.setChecked(false)
                mIsGreen = false
            } else {
                mRadio_agree.setChecked(true)
                mIsGreen = true
            }
        })
        findViewById<TextView>(R.id.tv_agreement).setOnClickListener(View.OnClickListener {
            val intent = Intent(this@LoginMainActivity, AgreementActivity::class.java)
            startActivity(intent)
        })
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(View.OnClickListener {
            val intent = Intent(this@LoginMainActivity, PrivacyActivity::class.java)
            startActivity(intent)
        })
        // Clears the login flag in MyApplication before opening MainActivity; this screen is not
        // finished, so it stays on the back stack.
        mIm_close.setOnClickListener(View.OnClickListener {
            MyApplication.getInstance().setmIsLogin(false)
            val intent = Intent(this@LoginMainActivity, MainActivity::class.java)
            startActivity(intent)
        })
        mTv_next = findViewById(R.id.tv_next)
        mEd_phone = findViewById(R.id.ed_phone)
        mEd_code = findViewById(R.id.ed_code)
        mTv_code = findViewById(R.id.tv_code)
        findViewById<TextView>(R.id.tv_login_pwd).setOnClickListener(View.OnClickListener {
            val intent = Intent(this@LoginMainActivity, PwdLoginActivity::class.java)
            startActivity(intent)
        })
        findViewById<TextView>(R.id.tv_skip).setOnClickListener(View.OnClickListener {
            val intent = Intent(this@LoginMainActivity, MainActivity::class.java)
            startActivity(intent)
        })
        // Checks run in a fixed order: agreement first, then permission, then an empty phone, then
        // a length other than 11, then the countdown. For example, the 10-digit "1380013800" with
        // the box checked gets the phone-length toast and sends nothing.
        mTv_code.setOnClickListener(View.OnClickListener {
            val phone = mEd_phone.getText().toString()
            if (mRadio_agree.isChecked) {
                if (mIsPermissions) {
                    if (phone.length == 0) {
                        Toast.makeText(this@LoginMainActivity, getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
                    } else if (phone.length != 11) {
                        Toast.makeText(this@LoginMainActivity, getString(R.string.toast_phone_length), Toast.LENGTH_SHORT).show()
                    } else {
                        // mClick is false for the whole 60-second countdown, so a second tap in
                        // that window only shows the already-sent toast; a successful tap always
                        // starts with a registration code.
                        if (mClick) {
                            mIsGetCode = true
                            netGetCode("registration", "phone", phone)
                        } else {
                            Toast.makeText(
                                this@LoginMainActivity,
                                getString(R.string.toast_infor_sent),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    Toast.makeText(
                        this@LoginMainActivity,
                        getString(R.string.other_permission_denied),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // Builds a toast with a custom TextView so that the agreement reminder has a dark
                // translucent background, sits 40 pixels above the bottom, and shows white centred
                // text.
                val toast = Toast(this@LoginMainActivity)
                val view1 = TextView(this@LoginMainActivity)
                view1.setBackgroundResource(R.color.color_black_alphaa)
                view1.setTextColor(Color.WHITE)
                view1.text = getString(R.string.toast_pwd_argue)
                view1.gravity = Gravity.CENTER
                view1.setPadding(10, 10, 10, 10)
                toast.setGravity(Gravity.BOTTOM, 0, 40)
                toast.view = view1
                toast.show()
            }
        })
        // Validation order is code length (exactly 4), then phone length (exactly 11), then
        // agreement, then whether a code was requested. So "123" with an empty phone reports only
        // the code-length error.
        mTv_next.setOnClickListener(View.OnClickListener {
            val code = mEd_code.getText().toString()
            val phone = mEd_phone.getText().toString()
            if (code.length != 4) {
                Toast.makeText(this@LoginMainActivity, getString(R.string.toast_code_length), Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this@LoginMainActivity, getString(R.string.toast_phone_length), Toast.LENGTH_SHORT).show()
            } else if (!mRadio_agree.isChecked) {
                val toast = Toast(this@LoginMainActivity)
                val view1 = TextView(this@LoginMainActivity)
                view1.setBackgroundResource(R.color.color_black_alphaa)
                view1.setTextColor(Color.WHITE)
                view1.text = getString(R.string.toast_pwd_argue)
                view1.gravity = Gravity.CENTER
                view1.setPadding(10, 10, 10, 10)
                toast.setGravity(Gravity.CENTER, 0, 40)
                toast.view = view1
                toast.show()
            } else {
                // mIsRegister comes from the most recent netGetCode result. A new number goes to
                // SetPassWordActivity with the code, phone and from=0 extras, so registration
                // finishes there. A number the server already knew, where the registration request
                // failed with "Phone exist", logs in directly with the code.
                if (mIsGetCode) {
                    if (mIsRegister) {
                        val intent = Intent(this@LoginMainActivity, SetPassWordActivity::class.java)
                        intent.putExtra("code", code)
                        intent.putExtra("from", 0)
                        intent.putExtra("phone", phone)
                        startActivity(intent)
                    } else {
                        if (mIsPermissions) {
                            netUerLoginByCode(code, "phone", phone)
                        } else {
                            Toast.makeText(
                                this@LoginMainActivity,
                                getString(R.string.other_permission_denied),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    Toast.makeText(
                        this@LoginMainActivity,
                        getString(R.string.toast_input_new_code),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        mIm_wechat = findViewById(R.id.im_wechat)
        // WeChat login is blocked until the agreement box is checked; this reminder toast is
        // centred, while the get-code one sits at the bottom.
        mIm_wechat.setOnClickListener(View.OnClickListener {
            if (!mRadio_agree.isChecked) {
                val toast = Toast(this@LoginMainActivity)
                val view1 = TextView(this@LoginMainActivity)
                view1.setBackgroundResource(R.color.color_black_alphaa)
                view1.setTextColor(Color.WHITE)
                view1.text = getString(R.string.toast_pwd_argue)
                view1.gravity = Gravity.CENTER
                view1.setPadding(10, 10, 10, 10)
                toast.setGravity(Gravity.CENTER, 0, 40)
                toast.view = view1
                toast.show()
            } else {
                loginWX()
            }
        })
        mIm_email = findViewById(R.id.im_email)
        // The email button only shows a toast and starts no flow.
        mIm_email.setOnClickListener(View.OnClickListener {
            Toast.makeText(
                this@LoginMainActivity,
                getString(R.string.toast_develepment),
                Toast.LENGTH_SHORT
            ).show()
        })
    }

    /**
     * 微信登陆
     */
    private fun loginWX() {
        //判断是否安装微信
        val mWxApi: IWXAPI = MyApplication.mWxApi
        // Returns before any request or subscription is made, so nothing is left waiting on RxBus
        // when WeChat is missing.
        if (!mWxApi.isWXAppInstalled()) {
            Toast.makeText(this, getString(R.string.toast_insert_wechat), Toast.LENGTH_SHORT).show()
            return
        }

        //向微信终端发送请求，请求用户授权
        val req = SendAuth.Req()
        // Scope and state for the authorization request both come from ConfigUtils.
        req.scope = ConfigUtils.WEIXIN_SCOPE
        req.state = ConfigUtils.WEIXIN_STATE
        MyApplication.mWxApi.sendReq(req)
        // The next String emitted on RxBus after this point is taken as the WeChat authorization code
        // and exchanged for an openid. An earlier request that got no code is dropped.
        mWxCode?.unsubscribe()
        // take(1) completes the subscription after its first item, so each loginWX call starts
        // netGetOpenId at most once.
        mWxCode = RxBus.getInstance().toObserverable(String::class.java).take(1).subscribe(object : Action1<String> {
            override fun call(t: String) {
                netGetOpenId(t) //获取openid
            }
        })
    }

    /**
     * @param codeType 注册·registration 登陆·login
     */
    private fun netGetCode(codeType: String, type: String, phoneOrEmail: String) {
        // The countdown starts before the request is sent, so the button stays locked for 60
        // seconds even if this request fails.
        showProgressDialog()
        startTimer()
        // mIsRegister is derived from codeType on every call, which is how the "Phone exist" retry
        // below ends up in login mode.
        mIsRegister = TextUtils.equals(codeType, "registration")
        val appId: String = MyApplication.getInstance().appId
        // The contact field's name is the value of type, so type "phone" sends a form part named
        // phone that carries the number.
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("appId", appId)
            .addFormDataPart("codeType", codeType)
            .addFormDataPart("type", type)
            .addFormDataPart(type, phoneOrEmail)
        val multipartBody = builder.build()
        val mDataServce = Retrofit.create(DataServce::class.java)
        // Runs the request on the io scheduler and delivers callbacks on the main thread, so the
        // callbacks can touch views and show toasts directly.
        mDataServce.getVerificationCodeV2(multipartBody)
            .compose(this.bindToLifecycle<VerificationCodeXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                // The error body is parsed as XML with SaxHelperUtils, and only the first
                // ErrResponse message is used. A non-HTTP error, a failed parse or a failed cast
                // lands in the catch and shows the generic network toast, while an empty error
                // list shows nothing.
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        val eb = e as HttpException
                        val inputStream = eb.response().errorBody().byteStream()
                        val saxHelper = SaxHelperUtils()
                        val sf = SAXParserFactory.newInstance()
                        val sp = sf.newSAXParser()
                        sp.parse(inputStream, saxHelper)
                        inputStream.close()
                        val errors: List<*> = saxHelper.errors
                        if (errors.size > 0) {
                            val response = errors[0] as ErrResponse
                            val massage: String? = response.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            // Example: an already registered number gets "Phone exist" on its
                            // registration request, so mIsRegister is cleared and the same number
                            // is sent again with "login". That second call restarts the countdown
                            // and opens its own progress dialog.
                            if (TextUtils.equals(massage, "Phone exist") && mIsRegister) {
                                Log.e("LOG_TAG", "注册失败发送登录验证码")
                                // The retry sets mIsRegister to false again from "login". Because
                                // of the && mIsRegister guard, a "Phone exist" reply to the login
                                // request is only shown as a toast, so the retry cannot loop.
                                mIsRegister = false
                                netGetCode("login", "phone", phoneOrEmail)
                            } else {
                                Toast.makeText(this@LoginMainActivity, massage, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    } catch (e1: Exception) {
                        Toast.makeText(
                            this@LoginMainActivity,
                            getString(R.string.toast_net_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onCompleted() {
                    dismissProgressDialog()
                }

                // Success needs no further UI here; the countdown already shows that the code was
                // sent.
                override fun onNext(verificationCodeXML: VerificationCodeXML) {
                    dismissProgressDialog()
                }
            })
    }

    /**
     * 验证码登陆
     *
     * @param code  验证码
     * @param type  手机账户类型
     * @param phone 手机号
     */
    private fun netUerLoginByCode(code: String, type: String, phone: String) {
        // Sends the code together with the phone number under fixed field names; on success it
        // saves the session and opens MainActivity.
        showProgressDialog()
        val appId: String = MyApplication.getInstance().appId
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("appId", appId)
            .addFormDataPart("code", code)
            .addFormDataPart("type", type)
            .addFormDataPart("phone", phone)
        val multipartBody = builder.build()
        val mDataServce = Retrofit.create(DataServce::class.java)
        mDataServce.userLoginVerificationCode(multipartBody)
            .compose(this.bindToLifecycle<UerLoginXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerLoginXML>() {
                // Same XML error parsing as netGetCode, but the server message is prefixed with
                // the method name before it is shown.
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        val eb = e as HttpException
                        val inputStream = eb.response().errorBody().byteStream()
                        val saxHelper = SaxHelperUtils()
                        val sf = SAXParserFactory.newInstance()
                        val sp = sf.newSAXParser()
                        sp.parse(inputStream, saxHelper)
                        inputStream.close()
                        val errors: List<*> = saxHelper.errors
                        if (errors.size > 0) {
                            val response = errors[0] as ErrResponse
                            val massage: String? = response.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            Toast.makeText(
                                this@LoginMainActivity,
                                "netUerLoginByCode:$massage",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e1: Exception) {
                        Toast.makeText(
                            this@LoginMainActivity,
                            getString(R.string.toast_net_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onNext(uerLoginXML: UerLoginXML) {
                    dismissProgressDialog()
                    // The session is stored twice: in memory on MyApplication and on disk through
                    // SharedPreferencesUtils under isLogin, token and userId.
                    MyApplication.getInstance().setmIsLogin(true)
                    MyApplication.getInstance().setUserName(phone)
                    MyApplication.getInstance().setUserId(uerLoginXML.userId)
                    MyApplication.getInstance().setmToken(uerLoginXML.securityToken)
                    SharedPreferencesUtils.setParam(
                        this@LoginMainActivity,
                        "isLogin",
                        true
                    ) //是否登录
                    SharedPreferencesUtils.setParam(
                        this@LoginMainActivity,
                        "token",
                        uerLoginXML.securityToken
                    ) //mtoken
                    SharedPreferencesUtils.setParam(
                        this@LoginMainActivity,
                        "userId",
                        uerLoginXML.userId
                    ) //userId
                    // The stored userName and passWord are cleared on disk, while MyApplication
                    // holds the phone number as the in-memory user name.
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "userName", "")
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "passWord", "")
                    val intent = Intent(this@LoginMainActivity, MainActivity::class.java)
                    // MainActivity is started without finishing this screen.
                    startActivity(intent)
                }
            })
    }

    //  微信授权登陆
    private fun netLoginByWx(access_token: String, openid: String) {
        // This method opens no progress dialog of its own. The dialog opened by netGetOpenId is
        // still showing, because that method leaves it open on success, and one of the callbacks
        // here dismisses it.
        val appId: String = MyApplication.getInstance().appId
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("appId", appId)
            .addFormDataPart("access_token", access_token)
            .addFormDataPart("openid", openid)
        val multipartBody = builder.build()
        val mDataServce = Retrofit.create(DataServce::class.java)
        mDataServce.userLoginByWx(multipartBody)
            .compose(this.bindToLifecycle<UerLoginXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerLoginXML>() {
                // Errors here are not parsed as XML; the exception message is shown directly with
                // the method name as prefix.
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    Toast.makeText(
                        this@LoginMainActivity,
                        "netLoginByWx:" + e.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onNext(uerLoginXML: UerLoginXML) {
                    dismissProgressDialog()
                    MyApplication.getInstance().setmIsLogin(true)
                    val securityToken = uerLoginXML.securityToken
                    val userId = uerLoginXML.userId
                    // A missing token or user id stops the chain with a system-error toast, and
                    // nothing is saved to MyApplication's user id, token or preferences.
                    if (securityToken == null || userId == null) {
                        Toast.makeText(
                            this@LoginMainActivity,
                            "netLoginByWx:" + getString(R.string.toast_error_system),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    MyApplication.getInstance().setUserId(userId)
                    MyApplication.getInstance().setmToken(securityToken)
                    SharedPreferencesUtils.setParam(
                        this@LoginMainActivity,
                        "isLogin",
                        true
                    ) //是否登录
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "token", securityToken) //mtoken
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "userId", userId) //userId
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "userName", "")
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "passWord", "")
                    // The session is saved first, and then the profile lookup decides whether the
                    // user goes to MainActivity or must bind a phone.
                    netGetUserValueList(securityToken)
                }
            })
    }

    /**
     * 网络请求查询用户信息
     */
    private fun netGetUserValueList( secToken:String) {
        showProgressDialog()
        // The user id for this request is read from userId_2 on MyApplication, while the token is
        // the one passed in by netLoginByWx.
        val userId: String = MyApplication.getInstance().userId_2
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("secToken", secToken)
            .addFormDataPart("userId", userId)
        val multipartBody = builder.build()
        val mDataServce = Retrofit.create(DataServce::class.java)
        mDataServce.getUserValueList(multipartBody)
            .compose(this.bindToLifecycle<UerInforXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerInforXML>() {
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        val eb = e as HttpException
                        val inputStream = eb.response().errorBody().byteStream()
                        val saxHelper = SaxHelperUtils()
                        val sf = SAXParserFactory.newInstance()
                        val sp = sf.newSAXParser()
                        sp.parse(inputStream, saxHelper)
                        inputStream.close()
                        val errors: List<*> = saxHelper.errors
                        if (errors.size > 0) {
                            val response = errors[0] as ErrResponse
                            val massage: String? = response.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            Toast.makeText(this@LoginMainActivity, massage, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e1: Exception) {
                        Toast.makeText(
                            this@LoginMainActivity,
                            getString(R.string.toast_net_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onNext(uerInforXML: UerInforXML) {
                    dismissProgressDialog()
                    // Flattens the name/value list into a map and turns null values into "". As a
                    // result, map["customerPhone"] is null only when no entry has that name. For
                    // example, an entry customerPhone with a null value becomes "" and still leads
                    // to MainActivity.
                    val list = uerInforXML.inforDetail
                    val map = HashMap<String, String>()
                    for (inforDetailXML in list) {
                        if (inforDetailXML.value != null) {
                            map[inforDetailXML.name] = inforDetailXML.value
                        } else {
                            map[inforDetailXML.name] = ""
                        }
                    }
                    //保存customerWx微信昵称到手机缓存
                    val customerWx = map["customerWx"]
                    // customerWx is passed through as is; if the profile has no such entry, null
                    // is handed to MyApplication and to the preferences.
                    MyApplication.getInstance().setUserName(customerWx)
                    SharedPreferencesUtils.setParam(this@LoginMainActivity, "userName", customerWx)
                    //判断是否包含手机号
                    if (map["customerPhone"] != null) {
                        //有手机号直接登录
                        val intent = Intent(this@LoginMainActivity, MainActivity::class.java)
                        startActivity(intent)
                    } else {
                        //无手机号时绑定手机号
                        val intent = Intent(this@LoginMainActivity, BindPhoneActivity::class.java)
                        startActivity(intent)
                    }
                    Log.e("LOG_TAG", "获取用户信息成功$uerInforXML")
                }
            })
    }

    //根据code获取openid
    private fun netGetOpenId(code: String) {
        // Exchanges the WeChat authorization code for an access token and openid, sending
        // ConfigUtils.WEIXIN_APPID as appKey together with the app id.
        showProgressDialog()
        val appId: String = MyApplication.getInstance().appId
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("appId", appId)
            .addFormDataPart("appKey", ConfigUtils.WEIXIN_APPID)
            .addFormDataPart("code", code)
        val multipartBody = builder.build()
        val mDataServce = Retrofit.create(DataServce::class.java)
        mDataServce.getWxUserAccessToken(multipartBody)
            .compose(this.bindToLifecycle<AccessTokenXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<AccessTokenXML>() {
                // Same XML error parsing as the other requests; in every error case the progress
                // dialog is dismissed first.
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        val eb = e as HttpException
                        val inputStream = eb.response().errorBody().byteStream()
                        val saxHelper = SaxHelperUtils()
                        val sf = SAXParserFactory.newInstance()
                        val sp = sf.newSAXParser()
                        sp.parse(inputStream, saxHelper)
                        inputStream.close()
                        val errors: List<*> = saxHelper.errors
                        if (errors.size > 0) {
                            val response = errors[0] as ErrResponse
                            val massage: String? = response.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            Toast.makeText(this@LoginMainActivity, massage, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e1: Exception) {
                        Toast.makeText(
                            this@LoginMainActivity,
                            getString(R.string.toast_net_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Left empty so that the progress dialog stays up while netLoginByWx runs; the
                // dismissal happens in that method's callbacks.
                override fun onCompleted() {}
                override fun onNext(accessTokenXML: AccessTokenXML) {
                    val access_token = accessTokenXML.access_token
                    val openid = accessTokenXML.openid
                    Log.e("LOG_TAG", "openid:$openid")
                    // When either value is missing, the chain stops here, so this branch dismisses
                    // the dialog itself before showing the toast.
                    if (access_token == null || openid == null) {
                        dismissProgressDialog()
                        Toast.makeText(
                            this@LoginMainActivity,
                            "netGetOpenId:" + getString(R.string.toast_error_system),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    netLoginByWx(access_token, openid)
                }
            })
    }

    //获取验证码后倒计时
    private fun startTimer() {
        // mClick is cleared at once, so the button is locked before the first tick runs. The local
        // time variable is captured by the task and counts down from 60.
        mClick = false
        var time = 60
        // Cancels any earlier countdown so that two timers never write the label; the "Phone
        // exist" retry calls this method twice in a row.
        mTimer?.cancel()
        val timer = Timer()
        mTimer = timer
        val timerTask = object : TimerTask() {
            override fun run() {
                // Trace: the first tick, at delay 0, shows 60 and lowers time to 59. The tick that
                // sees time 1 shows 1 and sets it to 0. The next tick finds 0 and resets the
                // button, so the label runs for about 60 seconds.
                if (time > 0) {
                    // View changes and the decrement run on the UI thread because TimerTask.run
                    // executes on the Timer's own background thread.
                    runOnUiThread {
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_grey1_4)
                        val string =
                            getString(R.string.login_main_code_time)
                        // The resource string is used as a format pattern, with the remaining
                        // seconds filled in as an integer.
                        val result = String.format(string, time)
                        mTv_code.setText(result)
                        time--
                    }
                } else {
                    runOnUiThread {
                        // Re-enables get-code, restores the green background and the original
                        // label, then cancels this timer so no more ticks run. mTimer still refers
                        // to it, and cancelling it again in onDestroy has no effect.
                        mClick = true
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_green_4)
                        mTv_code.setText(R.string.login_main_get_code)
                        timer.cancel()
                    }
                }
            }
        }
        // Schedules the first tick immediately and then one tick every 1000 milliseconds.
        timer.schedule(timerTask, 0, 1000)
    }
}
