/*
 * Registers an account by e-mail in two server calls and shows the server's error text when either
 * call fails. The code button runs netGetCode, which requests a registration code for the address
 * typed into mEdCount. The next button runs checkInfor and then netEmailRegister, which sends the
 * address, the password and the entered code. Both requests are multipart forms sent on an IO
 * thread, with replies handled on the main thread and failures routed to toastServerError. On
 * success the session is stored through MyApplication, the password is saved in shared preferences
 * and ImportInforActivity opens.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.RegisterXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EmailRegisterActivity : BaseActivity() {
    /**
     * Same visibility flag as on the login screen: false pairs with the hidden input type set in
     * initView, and each eye tap flips both the flag and the input type together.
     */
    private var mPwdIsVisible: Boolean = false
    private lateinit var mEdCount: EditText
    private lateinit var mEdPwd: EditText
    private lateinit var mImEyes: ImageView
    private lateinit var mLayoutBack: LinearLayout
    private lateinit var mTvNext: TextView
    private lateinit var mTvCode: TextView
    private lateinit var mEdCode: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_emailregister)
        initView()
    }

    private fun initView() {
        mEdCount = findViewById(R.id.ed_count)
        mEdPwd = findViewById(R.id.ed_pwd)
        mImEyes = findViewById(R.id.im_eye)
        mLayoutBack = findViewById(R.id.layout_back)
        mEdCode = findViewById(R.id.ed_code)
        mTvNext = findViewById(R.id.tv_next)
        mTvCode = findViewById(R.id.tv_code)

        mTvCode.setOnClickListener {
            netGetCode()
        }

        mLayoutBack.setOnClickListener {
            finish()
        }
        // Forces the hidden type so the field matches mPwdIsVisible = false before the first eye
        // tap.
        mEdPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        mImEyes.setOnClickListener {
            if (mPwdIsVisible) {
                mEdPwd.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                mEdPwd.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            mPwdIsVisible = !mPwdIsVisible
        }
        mTvNext.setOnClickListener {
            if (checkInfor()) {
                netEmailRegister()
            }

        }
    }
    /**
     * Checks the code first, then the account, then the password, and stops at the first empty
     * one. With every field empty, only the code prompt appears. Whitespace-only input passes.
     */
    private fun checkInfor():Boolean{
        val count = mEdCount.text.toString()
        val pwd = mEdPwd.text.toString()
        val code = mEdCode.text.toString()
        if(code.isEmpty()){
            Toast.makeText(this,getString(R.string.toast_input_code), Toast.LENGTH_SHORT).show()
            return false
        }
        if(count.isEmpty()){
            Toast.makeText(this,getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
            return false
        }
        if(pwd.isEmpty()){
            Toast.makeText(this,getString(R.string.toast_input_pwd), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    // As SetPassWordActivity's registration, with type email.
    private fun netEmailRegister(){
        val email = mEdCount.text.toString()
        val pwd = mEdPwd.text.toString()
        showProgressDialog()
        // The same address fills both the userName and email parts, and the type part is sent as
        // email alongside them.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("appId", MyApplication.getInstance().appId)
            .addFormDataPart("userName", email)
            .addFormDataPart("password", pwd)
            .addFormDataPart("code", mEdCode.text.toString())
            .addFormDataPart("type", "email")
            .addFormDataPart("email", email)
            .build()
        Retrofit.create(DataServce::class.java).registerUserV2(requestBody)
            .compose(bindToLifecycle<RegisterXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<RegisterXML>() {
                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onError(e: Throwable) {
                    toastServerError(this@EmailRegisterActivity, e)
                }

                // The password and address used here were captured before the request was sent.
                // The session is kept before ImportInforActivity starts.
                override fun onNext(registerXML: RegisterXML) {
                    dismissProgressDialog()
                    Toast.makeText(this@EmailRegisterActivity, getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()
                    SharedPreferencesUtils.setParam(this@EmailRegisterActivity, "passWord", pwd)
                    MyApplication.getInstance().keepSession(email, registerXML.userId, registerXML.securityToken)
                    startActivity(Intent(this@EmailRegisterActivity, ImportInforActivity::class.java))
                }
            })
    }

    // As LoginMainActivity's code request, with type email.
    private fun netGetCode() {
        showProgressDialog()
        // Only the address is sent here; netEmailRegister later submits the code the user types
        // into mEdCode.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("appId", MyApplication.getInstance().appId)
            .addFormDataPart("codeType", "registration")
            .addFormDataPart("type", "email")
            .addFormDataPart("email", mEdCount.text.toString())
            .build()
        Retrofit.create(DataServce::class.java).getVerificationCodeV2(requestBody)
            .compose(bindToLifecycle<VerificationCodeXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onError(e: Throwable) {
                    toastServerError(this@EmailRegisterActivity, e)
                }

                // The response body is not read; success only closes the progress dialog.
                override fun onNext(verificationCodeXML: VerificationCodeXML) {
                    dismissProgressDialog()
                }
            })
    }
}

/** Shows the server's error message (or the network error) for a failed request of the e-mail screens. */
internal fun toastServerError(screen: BaseActivity, e: Throwable) {
    // The dialog is closed here because the onError handlers that call this function do not call
    // dismissProgressDialog themselves.
    screen.dismissProgressDialog()
    // Any failure while extracting the message falls back to the generic network-error string.
    // This covers an error that is not an HttpException, a missing error body, or a body that
    // fails to parse.
    val msg = try {
        val handler = SaxHelperUtils()
        SAXParserFactory.newInstance().newSAXParser()
            .parse((e as HttpException).response().errorBody().byteStream(), handler)
        // Takes the first error that SaxHelperUtils collected. If the body parsed but yielded no
        // errors, msg is null and no toast is shown.
        handler.errors.firstOrNull()?.massage
    } catch (ex: Exception) {
        screen.getString(R.string.toast_net_error)
    }
    if (msg != null) Toast.makeText(screen, msg, Toast.LENGTH_SHORT).show()
}
