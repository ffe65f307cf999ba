/*
 * Shows a nickname editor prefilled from the "nickname" intent extra and, when finish is tapped,
 * sends the trimmed text to the server as the "nickname" user attribute, then closes the screen.
 * The back icon closes without sending, and the clear icon only empties the field. The update is a
 * multipart form built from the token and user id held by MyApplication. It runs on the io
 * scheduler with callbacks on the main thread. A failed HTTP call has its XML error body parsed
 * with a SAX handler, and the first error's message is toasted.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import javax.xml.parsers.SAXParserFactory

class UserNameActivity : BaseActivity(){
    /**
     * Bound in initView; its text is read only when finish is tapped.
     */
    private lateinit var mEd_name:EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_username)
        initView()
    }

    private fun initView(){
        // Null when the extra is absent.
        val name = intent.getStringExtra("nickname")
        mEd_name = findViewById(R.id.ed_name)
        mEd_name.setText(name)
        val tv_finish:TextView = findViewById(R.id.tv_finish)
        tv_finish.setOnClickListener {
            //网络更新昵称
            val string = mEd_name.text.toString()
            // Leading and trailing spaces are dropped before sending, so " abc " is stored as
            // "abc".
            netSetUserAttributes("nickname" ,string.trim())
            // Runs right after the request is started, not after it returns; the subscriber's
            // dialog and toast calls still target this activity.
            finish()
        }
        val im_back:ImageView = findViewById(R.id.im_back)
        im_back.setOnClickListener {
            finish()
        }
        //清除
        val im_clear:ImageView = findViewById(R.id.im_clear)
        im_clear.setOnClickListener {
            mEd_name.setText("")
        }
    }
    /**
     * 设置用户属性
     */
    private fun netSetUserAttributes(key:String ,value:String) {
        // Without a token nothing is sent and no dialog is shown, and the screen still closes
        // because finish follows this call.
        val token = MyApplication.getInstance().getmToken() ?: return
        val userId2 = MyApplication.getInstance().getUserId_2()
        showProgressDialog()

        // Form fields: secToken and userId identify the user, name is the attribute key and value
        // is its new content.
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("secToken", token)
                .addFormDataPart("userId",userId2)
                .addFormDataPart("name", key)
                .addFormDataPart("value", value)
                .build()
        val userAttribute = Retrofit.create(DataServce::class.java).setUserAttribute(requestBody)

        userAttribute
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    // Both onNext and onCompleted dismiss the dialog, so a successful call
                    // dismisses it twice.
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()

                        try {
                            // A non-HTTP failure, such as no connection, fails this cast, and the
                            // catch below shows the generic network toast instead.
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val handler = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()
                            parser.parse(inputStream, handler)
                            inputStream.close()
                            val errors = handler.errors
                            // An error body that parses but holds no errors shows no toast at all.
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.getMassage()
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@UserNameActivity,massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@UserNameActivity, getString(R.string.toast_net_error),Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        dismissProgressDialog()
                    }

                })
    }
}
