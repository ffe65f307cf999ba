/*
 * Signs a user in with an e-mail address and password. initView wires the back, login,
 * forgot-password and eye buttons. A login tap runs checkInfor, and only when both fields are
 * filled does netEmailLogin post a multipart form on an IO thread and handle the reply on the main
 * thread. A successful reply stores the session through MyApplication, saves the typed password in
 * shared preferences and opens MainActivity; a failure goes to toastServerError. mPwdIsVisible is
 * the only state kept between calls, and it must stay in step with the password field's input
 * type.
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
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.UerLoginXML
import okhttp3.MultipartBody
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EmailLoginActivity : BaseActivity() {
    /**
     * Whether the password is currently shown; false pairs with the hidden input type that
     * initView sets, so the flag and the field must always change together.
     */
    private var mPwdIsVisible: Boolean = false
    private lateinit var mEdName: EditText
    private lateinit var mEdPwd: EditText
    private lateinit var mImEyes: ImageView
    private lateinit var mTvLogin: TextView
    private lateinit var mTvForget: TextView
    private lateinit var mLayoutBack: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_emaillogin)

        initView()

    }

    private fun initView() {
        mEdName = findViewById(R.id.ed_count)
        mEdPwd = findViewById(R.id.ed_pwd)
        mImEyes = findViewById(R.id.im_eye)
        mTvLogin = findViewById(R.id.tv_next)
        mTvForget = findViewById(R.id.tv_forget)
        mLayoutBack = findViewById(R.id.layout_back)

        mLayoutBack.setOnClickListener {
            finish()
        }
        mTvLogin.setOnClickListener {
            if (checkInfor()) {
                netEmailLogin()
            }
        }
        mTvForget.setOnClickListener {
            val intent = Intent(this,ForgetPwdActivity::class.java)
            startActivity(intent)
        }
        // Sets the hidden type explicitly, overriding whatever the layout declares, so the field
        // starts in the state that mPwdIsVisible = false describes.
        mEdPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        mImEyes.setOnClickListener {
            // Example: the field starts hidden with the flag false, so a first tap sets
            // VISIBLE_PASSWORD and flips the flag to true; a second tap hides the text again and
            // sets the flag back to false.
            if (mPwdIsVisible) {
                mEdPwd.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                mEdPwd.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
            mPwdIsVisible = !mPwdIsVisible
        }
    }

    /**
     * Stops at the first empty field and shows a toast for that field only. The name is checked
     * before the password, so with both empty only the name prompt shows. Whitespace-only input
     * counts as filled.
     */
    private fun checkInfor(): Boolean {
        val userName = mEdName.text.toString()
        val pwd = mEdPwd.text.toString()
        if (userName.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
            return false
        }
        if (pwd.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_input_pwd), Toast.LENGTH_SHORT).show()
            return false
        }
        return true

    }

    // As PwdLoginActivity's login: the e-mail is the account name.
    private fun netEmailLogin() {
        val userName = mEdName.text.toString()
        val passWord = mEdPwd.text.toString()
        // On success, onCompleted or onNext closes this dialog; on failure, toastServerError
        // closes it.
        showProgressDialog()
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("appId", MyApplication.getInstance().appId)
            .addFormDataPart("name", userName)
            .addFormDataPart("password", passWord)
            .build()
        // The request runs on Schedulers.io and the callbacks come back on the main thread, where
        // touching views and starting activities is allowed.
        Retrofit.create(DataServce::class.java).userLogin(requestBody)
            .compose(bindToLifecycle<UerLoginXML>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerLoginXML>() {
                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onError(e: Throwable) {
                    toastServerError(this@EmailLoginActivity, e)
                }

                override fun onNext(t: UerLoginXML) {
                    dismissProgressDialog()
                    // userName and passWord were read before the request was sent, so edits made
                    // to the fields during the call do not change what is stored; the session is
                    // kept before MainActivity starts.
                    MyApplication.getInstance().keepSession(userName, t.getUserId(), t.getSecurityToken())
                    SharedPreferencesUtils.setParam(this@EmailLoginActivity, "passWord", passWord)
                    startActivity(Intent(this@EmailLoginActivity, MainActivity::class.java))
                }
            })
    }
}
