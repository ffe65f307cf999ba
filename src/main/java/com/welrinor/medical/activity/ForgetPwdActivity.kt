/*
 * Takes a phone number and asks the server to send a recovery verification code, then opens
 * InputCodeActivity with that number. The next button's handler checks a permission flag and the
 * length of the input before calling netGetCode. netGetCode posts a multipart form and shows a
 * progress dialog until a result arrives. Server errors are parsed as XML through the SAX helper,
 * and the first error message is shown as a toast.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.tbruyelle.rxpermissions.Permission
import com.tbruyelle.rxpermissions.RxPermissions

import javax.xml.parsers.SAXParserFactory

import okhttp3.MultipartBody

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ForgetPwdActivity : BaseActivity() {
    private lateinit var mEdName: EditText
    private lateinit var mLayoutBack: LinearLayout
    private lateinit var mTvNext: TextView
    /**
     * Starts true. requestPermision sets it to whether SEND_SMS was granted, and the next button
     * refuses to go on while it is false.
     */
    private var mIsPermissions: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_forgetpwd)
        initView()
    }

    /**
     * requestEach emits one Permission for each requested name, here only SEND_SMS, and its
     * granted flag is stored.
     */
    private fun requestPermision() {
        RxPermissions.getInstance(this@ForgetPwdActivity).requestEach(Manifest.permission.SEND_SMS)
                .subscribe(object : Action1<Permission> {
                    override fun call(permission: Permission) {
                        mIsPermissions = permission.granted
                    }
                })
    }

    private fun initView() {
        mEdName = findViewById(R.id.ed_name) as EditText
        mLayoutBack = findViewById(R.id.layout_back) as LinearLayout
        mLayoutBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        mTvNext = findViewById(R.id.tv_next) as TextView
        mTvNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mIsPermissions) {
                    val phone = mEdName.text.toString()
                    if (phone.length > 0) {
                        // The input must be longer than 8 characters. For example, "12345678" gets
                        // the same toast as an empty field, while "123456789" goes on to the
                        // request.
                        if (phone.length <= 8) {
                            Toast.makeText(this@ForgetPwdActivity, getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
                            return
                        }
                        netGetCode("recover", "phone", phone)
                    } else {
                        Toast.makeText(this@ForgetPwdActivity, getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@ForgetPwdActivity, getString(R.string.other_permission_denied), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    /**
     * The type value also serves as the form field name for the contact. With type "phone", a
     * field named phone carries phoneOrEmail.
     */
    private fun netGetCode(codeType: String, type: String, phoneOrEmail: String) {
        showProgressDialog()
        val appId = MyApplication.getInstance().appId
        val requestBodyMultipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)
                .addFormDataPart("codeType", codeType)
                .addFormDataPart("type", type)
                .addFormDataPart(type, phoneOrEmail)
                .build()

        val dataServce = Retrofit.create(DataServce::class.java)!!
        dataServce.getVerificationCodeV2(requestBodyMultipart)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        // The dialog is hidden here because, in RxJava, onCompleted is not called
                        // after onError.
                        dismissProgressDialog()
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val handler = SaxHelperUtils()
                            //获得一个SAXParserFactory 实例
                            val factory = SAXParserFactory.newInstance()
                            //获得一个SAX的解析器
                            val parser = factory.newSAXParser()
                            //解析器将扫描工作交给处理器
                            inputStream.use { parser.parse(it, handler) }
                            val errors = handler.getErrors()
                            val errResponse: ErrResponse
                            // Only the first parsed error is shown. An empty error list shows
                            // nothing and leaves the user on this screen.
                            if (errors.size > 0) {
                                errResponse = errors[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage：" + massage)
                                Toast.makeText(this@ForgetPwdActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (ex: Exception) {
                            Toast.makeText(this@ForgetPwdActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }

                    }

                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        dismissProgressDialog()
                        // Passes the contact kind and value on to the code-entry screen. This
                        // activity is not finished and stays underneath.
                        val intent = Intent(this@ForgetPwdActivity, InputCodeActivity::class.java)
                        intent.putExtra("type", "phone")
                        intent.putExtra("name", phoneOrEmail)
                        startActivity(intent)
                    }
                })
    }

}
