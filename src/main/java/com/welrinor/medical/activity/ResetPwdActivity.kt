/*
 * Lets the user set a new password after a verification step, using the code, type and phone
 * passed in the launching Intent and the password typed on screen. Pressing the finish button
 * checks the input, then posts all values as a multipart form through recoverUserPasswordV2. The
 * request runs on the IO scheduler, delivers on the main thread and is bound to the activity
 * lifecycle. On success the password is saved to shared preferences and the login screen opens. On
 * an HTTP error the XML error body is parsed with SAX and its first message is shown as a toast.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML

import javax.xml.parsers.SAXParserFactory

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ResetPwdActivity : BaseActivity() {
    private lateinit var mImBack: ImageView
    private lateinit var mEdPwd: EditText
    private lateinit var mTvFinish: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_resetpwd)
        initView()

    }

    private fun initView() {
        mImBack = findViewById(R.id.im_close) as ImageView
        mImBack.setOnClickListener { finish() }
        mEdPwd = findViewById(R.id.ed_pwd) as EditText
        mTvFinish = findViewById(R.id.tv_next) as TextView
        // The extras are read once here and captured by the click listener, so every click reuses
        // the same code, type and phone.
        val code: String? = intent.getStringExtra("code")
        val type: String? = intent.getStringExtra("type")
        val phone: String? = intent.getStringExtra("phone")
        mTvFinish.setOnClickListener {
            if (mEdPwd.text != null) {
                val password = mEdPwd.text.toString()
                // Input that fails any check is dropped with no message. For example, "abc12" has
                // five characters and sends nothing, and so does a missing extra.
                if (password.isNotEmpty() && password.length >= 6 && code != null && type != null && phone != null) {
                    netResetPwd(code, password, type, phone)
                }
            }
        }
    }

    /**
     * The progress dialog is shown before the request, and each subscriber callback below
     * dismisses it.
     */
    private fun netResetPwd(code: String, password: String, type: String, phone: String) {
        showProgressDialog()
        val appId = MyApplication.getInstance().appId
        // The userName field is sent with the phone value, so the server gets the phone number
        // twice.
        val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)
                .addFormDataPart("code", code)
                .addFormDataPart("password", password)
                .addFormDataPart("type", type)
                .addFormDataPart("phone", phone)
                .addFormDataPart("userName", phone)
                .build()
        Retrofit.create(DataServce::class.java)
                .recoverUserPasswordV2(requestBody)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        // The server reports failures as XML in the HTTP error body
                        try {
                            // A failure that is not an HttpException, such as a lost connection,
                            // makes this cast throw. The catch below then shows the generic
                            // network error toast.
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val saxHelperUtils = SaxHelperUtils()
                            val spf = SAXParserFactory.newInstance()
                            val sp = spf.newSAXParser()
                            // The use block closes the error stream once parsing ends, even if the
                            // parser throws.
                            inputStream.use { sp.parse(it, saxHelperUtils) }
                            val errors = saxHelperUtils.errors
                            // If the body parses but yields no error entries, no toast is shown.
                            if (errors.size > 0) {
                                val errResponse: ErrResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@ResetPwdActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@ResetPwdActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(response: VerificationCodeXML) {
                        dismissProgressDialog()
                        // The new password is stored under the key "passWord".
                        SharedPreferencesUtils.setParam(this@ResetPwdActivity, "passWord", password)
                        Toast.makeText(this@ResetPwdActivity, getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()
                        val intent = Intent(this@ResetPwdActivity, LoginMainActivity::class.java)
                        // Only startActivity is called, so this screen stays on the back stack
                        // below the login screen.
                        startActivity(intent)
                    }
                })
    }
}
