/*
 * Collects a new password and then either registers a phone-verified user or changes the logged-in
 * user's password, depending on the "from" extra read in initView. Tapping the confirm button runs
 * checkInfor first, then registerUser or updatePassword. Each of those posts a multipart form
 * through DataServce and handles the RegisterXML reply on the main thread. When a request fails,
 * its XML error body is parsed with SaxHelperUtils and the first error message is shown as a
 * toast. A successful registration stores the password in shared preferences under "passWord", and
 * updatePassword later reads it back as the old password.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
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
import okhttp3.MultipartBody
import rx.android.schedulers.AndroidSchedulers
import javax.xml.parsers.SAXParserFactory
import retrofit2.adapter.rxjava.HttpException

/**
 * Each request shows the progress dialog before sending and dismisses it again in onCompleted,
 * onError and onNext.
 */
class SetPassWordActivity : BaseActivity() {

    /**
     * Whole agreement row; tapping it toggles mChecked and the radio button together.
     */
    private lateinit var mLayoutArgue: LinearLayout
    private lateinit var mLayoutBack: LinearLayout//返回按钮
    private lateinit var mEdPwd: EditText
    private lateinit var mTvSure: TextView//确认按钮
    private lateinit var mRadioCheck: RadioButton//同意按钮
    /**
     * Changes only through mLayoutArgue clicks; checkInfor reads mRadioCheck.isChecked rather than
     * this flag.
     */
    private var mChecked = false
    /**
     * 0 means registration and 1 means password change; with any other value the confirm button
     * validates input but sends nothing.
     */
    private var mFrom = 0

    /**
     * Status bar styling runs before setContentView, and initView must come after it because every
     * findViewById lookup needs the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this@SetPassWordActivity, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this@SetPassWordActivity)
        setContentView(R.layout.activity_setpassword)
        initView()
    }

    private fun initView() {
        // A missing extra defaults to 0, so the screen registers unless the caller asks for a
        // password change.
        mFrom = intent.getIntExtra("from", 0)
        mEdPwd = findViewById<View>(R.id.ed_pwd) as EditText
        mTvSure = findViewById<View>(R.id.tv_next) as TextView
        mRadioCheck = findViewById<View>(R.id.radio_check) as RadioButton
        mLayoutBack = findViewById<View>(R.id.layout_back) as LinearLayout
        mLayoutBack.setOnClickListener { finish() }
        val tv_agr = findViewById<View>(R.id.tv_agreement) as TextView
        tv_agr.setOnClickListener { startActivity(Intent(this@SetPassWordActivity, AgreementActivity::class.java)) }
        val tv_privacy = findViewById<View>(R.id.tv_privacy) as TextView
        tv_privacy.setOnClickListener { startActivity(Intent(this@SetPassWordActivity, PrivacyActivity::class.java)) }
        mLayoutArgue = findViewById<View>(R.id.layout_arguement) as LinearLayout
        mLayoutArgue.setOnClickListener {
            // Flipping the flag and writing it back lets row taps turn the button off again, which
            // tapping a checked RadioButton does not do.
            mChecked = !mChecked
            mRadioCheck.isChecked = mChecked
        }
        mTvSure.setOnClickListener(View.OnClickListener {
            // from == 0: register, from == 1: change password
            val pwd = mEdPwd.text.toString()
            // If validation fails, checkInfor has already shown its own toast and no request is
            // sent.
            if (checkInfor()) {
                if (mFrom == 0) {
                    registerUser(pwd)
                } else if (mFrom == 1) {
                    updatePassword(pwd)
                }
            }
        })
    }

    /**
     * Returns true only when the password is 5 to 12 characters long and the agreement is ticked;
     * length is checked first, so a short password with the box unticked shows only the length
     * toast.
     */
    private fun checkInfor(): Boolean {
        val length = mEdPwd.text.length
        // Both bounds are inclusive: 4 characters fails, 5 and 12 pass, 13 fails.
        if (length < 5 || length > 12) {
            Toast.makeText(this@SetPassWordActivity, getString(R.string.toast_pwd_length), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!mRadioCheck.isChecked) {
            Toast.makeText(this@SetPassWordActivity, getString(R.string.toast_pwd_argue), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * 修改密码
     */
    private fun updatePassword(newPwd: String) {
        // With no token the method returns silently, with no toast and no request.
        val secToken = MyApplication.getInstance().getmToken()
        if (secToken != null) {
            val userId = MyApplication.getInstance().getUserId_2()
            // The old password is the one registerUser saved on success; if none was stored, the
            // change is refused before any dialog is shown.
            val oldPwd = SharedPreferencesUtils.getParam(this@SetPassWordActivity, "passWord", "") as String
            if (TextUtils.equals("", oldPwd)) {
                Toast.makeText(this@SetPassWordActivity, this@SetPassWordActivity.getString(R.string.toast_pwd_old), Toast.LENGTH_SHORT).show()
                return
            }
            showProgressDialog()
            val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", secToken)
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("password", oldPwd)
                    .addFormDataPart("newPassword", newPwd)
                    .build()
            val dataService = Retrofit.create(DataServce::class.java)
            // bindToLifecycle ties the request to this activity's lifecycle, and observeOn
            // delivers the callbacks on the main thread so they can touch views.
            dataService.updatePassword(requestBody)
                    .compose(this@SetPassWordActivity.bindToLifecycle<RegisterXML>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<RegisterXML>() {
                        override fun onCompleted() {
                            this@SetPassWordActivity.dismissProgressDialog()
                        }

                        override fun onError(e: Throwable) {
                            this@SetPassWordActivity.dismissProgressDialog()
                            try {
                                // A failure that is not an HttpException, or one with no error
                                // body, throws here and falls to the catch, which shows the
                                // generic network error.
                                val body = (e as HttpException).response().errorBody()
                                val inputStream = body!!.byteStream()
                                val saxHelperUtils = SaxHelperUtils()
                                val sf = SAXParserFactory.newInstance()
                                val sp = sf.newSAXParser()
                                // SaxHelperUtils acts as the SAX handler and gathers error entries
                                // while the stream is read; its errors list is read once parsing
                                // ends.
                                sp.parse(inputStream, saxHelperUtils)
                                inputStream!!.close()
                                val lerrResponse = saxHelperUtils.errors
                                // An error body with no entries produces no message; the dialog is
                                // already gone and the screen stays as it is.
                                if (lerrResponse.size >= 1) {
                                    val errR = lerrResponse[0]
                                    val mmsg = errR.massage
                                    Log.e("LOG_TAG", "massage：$mmsg")
                                    this@SetPassWordActivity.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(this@SetPassWordActivity, mmsg, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }
                            } catch (exception: Exception) {
                                this@SetPassWordActivity.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(this@SetPassWordActivity, this@SetPassWordActivity.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                                    }
                                })
                            }
                        }

                        override fun onNext(registerXML: RegisterXML) {
                            this@SetPassWordActivity.dismissProgressDialog()
                            Toast.makeText(this@SetPassWordActivity, this@SetPassWordActivity.getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()
                            // CLEAR_TASK with NEW_TASK opens a fresh login screen with nothing
                            // left beneath it, so back cannot return to this screen.
                            startActivity(Intent(this@SetPassWordActivity, LoginMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                            finish()
                        }
                    })
        }
    }

    /**
     * user register
     */
    private fun registerUser(pwd: String) {
        showProgressDialog()
        // Both extras must be supplied by the caller; phone fills the userName field as well as
        // the phone field.
        val code = this@SetPassWordActivity.intent.getStringExtra("code")
        val phone = this@SetPassWordActivity.intent.getStringExtra("phone")
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", "1008")
                .addFormDataPart("userName", phone)
                .addFormDataPart("password", pwd)
                .addFormDataPart("code", code)
                .addFormDataPart("type", "phone")
                .addFormDataPart("phone", phone)
                .build()
        val dataService = Retrofit.create(DataServce::class.java)

        // Uses the same lifecycle binding and main-thread delivery as updatePassword.
        dataService.registerUserV2(requestBody)
                .compose(this@SetPassWordActivity.bindToLifecycle<RegisterXML>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<RegisterXML>() {
                    override fun onCompleted() {
                        this@SetPassWordActivity.dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        this@SetPassWordActivity.dismissProgressDialog()
                        try {
                            val body = (e as HttpException).response().errorBody()
                            val inputStream = body!!.byteStream()
                            val saxHelperUtils = SaxHelperUtils()
                            val sf = SAXParserFactory.newInstance()
                            val sp = sf.newSAXParser()
                            sp.parse(inputStream, saxHelperUtils)
                            inputStream!!.close()
                            val lerrResponse = saxHelperUtils.errors
                            if (lerrResponse.size >= 1) {
                                val errR = lerrResponse[0]
                                val mmsg = errR.massage
                                Log.e("LOG_TAG", "massage：$mmsg")
                                // A "User exist" reply is not shown as an error; the user goes
                                // straight to a cleared login task instead.
                                if (TextUtils.equals(mmsg, "User exist")) {
                                    startActivity(Intent(this@SetPassWordActivity, LoginMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                                    finish()
                                } else {
                                    this@SetPassWordActivity.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(this@SetPassWordActivity, mmsg, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }
                            }
                        } catch (exception: Exception) {
                            // Non-HTTP failures and error bodies that cannot be read or parsed end
                            // here with the generic network error toast.
                            this@SetPassWordActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(this@SetPassWordActivity, this@SetPassWordActivity.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }

                    }

                    // Only this path saves the password and session; the error path saves neither,
                    // even for an existing user.
                    override fun onNext(registerXML: RegisterXML) {
                        this@SetPassWordActivity.dismissProgressDialog()
                        Toast.makeText(this@SetPassWordActivity, this@SetPassWordActivity.getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()
                        // This stored value is what updatePassword later sends as the old
                        // password, so without it a password change is refused.
                        SharedPreferencesUtils.setParam(this@SetPassWordActivity, "passWord", pwd)//存储密码
                        // The phone number is passed along with registerXML.userId and
                        // securityToken taken from the reply.
                        MyApplication.getInstance().keepSession(phone, registerXML.userId, registerXML.securityToken)

                        // Unlike the "User exist" path, this activity is not finished, so it stays
                        // on the back stack beneath ImportInforActivity.
                        val intent = Intent(this@SetPassWordActivity, ImportInforActivity::class.java)
                        startActivity(intent)
                        Log.e("LOG_TAG", "注册成功")
                    }
                })
    }

}
