/*
 * Collects a four-character verification code typed one character per box and passes it, with the
 * phone or email and its type, to ResetPwdActivity. The four TextWatchers chain the boxes: filling
 * one box locks it and enables and focuses the next. The key listeners step back to the previous
 * box when delete is pressed on an empty box. A self-reposting Runnable on the shared handler
 * counts mTime down once a second and sets mSendAgain at zero, which lets the resend label start
 * netGetCode. A successful resend clears the boxes and restarts the countdown; a failed one shows
 * the first message parsed from the XML error body.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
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
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import javax.xml.parsers.SAXParserFactory

class InputCodeActivity : BaseActivity() {

    /**
     * Holds "phone" to pick the phone label; any other value picks the email label. The same value
     * is sent as the form type and names the form field that carries mPhone.
     */
    private var mType: String = ""
    private var mPhone: String = ""
    /**
     * Starts true and changes only in requestPermision, so resending is allowed unless a SEND_SMS
     * result has come back as denied.
     */
    private var mIsPermissions: Boolean = true

    private lateinit var mTvPhone : TextView
    private lateinit var mTvSend : TextView
    private lateinit var mLayoutBack : LinearLayout
    private lateinit var mEdCode1: EditText
    private lateinit var mEdCode2: EditText
    private lateinit var mEdCode3: EditText
    private lateinit var mEdCode4: EditText

    /**
     * Stays false while the countdown is above zero and becomes true when it reaches zero; the
     * resend click does nothing until it is true.
     */
    private var mSendAgain: Boolean = false
    /**
     * Seconds left before resend. The runnable decrements before it displays, so starting from 60
     * the first label shows 59, and resend unlocks on the 60th tick, about 59 seconds after the
     * first.
     */
    private var mTime: Int = 60


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置状态栏颜色
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_inputcode)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending tick so the runnable no longer reposts itself or writes to mTvSend
        // after the activity is gone.
        handler.removeCallbacks(runnable)
    }

    private fun requestPermision() {
        val rxPermissions = RxPermissions.getInstance(this)
        rxPermissions
                .requestEach(Manifest.permission.SEND_SMS)
                .subscribe(object : Action1<Permission>{
                    override fun call(permission: Permission?) {
                        // Each emitted result overwrites the flag, so with the single SEND_SMS
                        // request the flag ends up equal to that one grant.
                        mIsPermissions = permission!!.granted
                    }
                })
    }

    private fun initView() {

        // getStringExtra returns a nullable String, and toString on null yields the text "null",
        // so a missing extra becomes that literal rather than failing.
        mType = intent.getStringExtra("type").toString()
        mPhone = intent.getStringExtra("name").toString()

        mTvPhone = findViewById(R.id.tv_send_phone)
        mTvSend = findViewById(R.id.tv_send_again)
        mLayoutBack = findViewById(R.id.layout_back)
        mLayoutBack.setOnClickListener {
            finish()
        }
        if (TextUtils.equals(mType, "phone")) {
            mTvPhone.text = getString(R.string.other_send_phone) + mPhone
        } else {
            mTvPhone.text = getString(R.string.other_send_email) + mPhone
        }

        mEdCode1 = findViewById(R.id.ed_code_1)
        mEdCode2 = findViewById(R.id.ed_code_2)
        mEdCode3 = findViewById(R.id.ed_code_3)
        mEdCode4 = findViewById(R.id.ed_code_4)

        // Only the first box accepts input at the start; each later box is enabled by the watcher
        // of the box before it.
        mEdCode2.isEnabled = false
        mEdCode3.isEnabled = false
        mEdCode4.isEnabled = false

        mEdCode1.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p: CharSequence, start: Int, before: Int, count: Int) {
                // The isNotEmpty check stops the move forward when setText("") clears a box,
                // because clearing also fires this callback.
                if (p.isNotEmpty()){
                    mEdCode2.isEnabled = true
                    mEdCode1.clearFocus()
                    mEdCode2.requestFocus()
                }
            }

            override fun beforeTextChanged(p: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Locking a filled box stops a second character being typed into it. When the box is
            // emptied, it is unlocked and the next box is disabled again, so input always resumes
            // at the first empty box.
            override fun afterTextChanged(p: Editable) {
                if (p.isNotEmpty()){
                    mEdCode1.isEnabled = false
                } else {
                    mEdCode1.isEnabled = true
                    mEdCode2.isEnabled = false
                }
            }
        })

        mEdCode2.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p: CharSequence, start: Int, before: Int, count: Int) {
                if (p.isNotEmpty()){
                    mEdCode3.isEnabled = true
                    mEdCode2.clearFocus()
                    mEdCode3.requestFocus()
                }
            }

            override fun beforeTextChanged(p: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(p: Editable) {
                if (p.isNotEmpty()){
                    mEdCode2.isEnabled = false
                } else {
                    mEdCode2.isEnabled = true
                    mEdCode3.isEnabled = false
                }
            }
        })

        mEdCode3.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p: CharSequence, start: Int, before: Int, count: Int) {
                if (p.isNotEmpty()){
                    mEdCode4.isEnabled = true
                    mEdCode3.clearFocus()
                    mEdCode4.requestFocus()
                }
            }

            override fun beforeTextChanged(p: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(p: Editable) {
                if (p.isNotEmpty()){
                    mEdCode3.isEnabled = false
                } else {
                    mEdCode3.isEnabled = true
                    mEdCode4.isEnabled = false
                }
            }
        })

        mEdCode4.addTextChangedListener(object: TextWatcher {
            // The last box has no afterTextChanged of its own; box 3's watcher enables and
            // disables it. Filling it finishes the code: for example, boxes holding 1, 2, 3 and 4
            // give "1234".
            override fun onTextChanged(p: CharSequence, start: Int, before: Int, count: Int) {
                if (p.isNotEmpty()){
                    mEdCode4.isEnabled = false
                    mEdCode1.requestFocus()
                    // Focus returns to the first box, but that box stays disabled from its own
                    // afterTextChanged until it is cleared.
                    mEdCode4.clearFocus()

                    val verificationCode = mEdCode1.text.toString() + mEdCode2.text.toString() +
                            mEdCode3.text.toString() + mEdCode4.text.toString()

                    val intent = Intent(this@InputCodeActivity, ResetPwdActivity::class.java)
                    intent.putExtra("code", verificationCode.trim())
                    intent.putExtra("phone", mPhone)
                    intent.putExtra("type", mType)
                    startActivity(intent)
                }
            }

            override fun beforeTextChanged(p: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(p: Editable) {
            }
        })

        // Only a delete key down on an already empty box steps back. It enables, focuses and
        // clears box 1, and that clear runs box 1's empty branch, which disables box 2 again.
        // Returning false leaves the key event to the EditText's normal handling.
        mEdCode2.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(p: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (mEdCode2.text.isEmpty()) {
                            mEdCode1.isEnabled = true
                            mEdCode1.requestFocus()
                            mEdCode2.clearFocus()
                            mEdCode1.setText("")
                        }
                    }
                }
                return false
            }
        })

        mEdCode3.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(p: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (mEdCode3.text.isEmpty()) {
                            mEdCode2.isEnabled = true
                            mEdCode2.requestFocus()
                            mEdCode3.clearFocus()
                            mEdCode2.setText("")
                        }
                    }
                }
                return false
            }
        })

        mEdCode4.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(p: View?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (mEdCode4.text.isEmpty()) {
                            mEdCode3.isEnabled = true
                            mEdCode3.requestFocus()
                            mEdCode4.clearFocus()
                            mEdCode3.setText("")
                        }
                    }
                }
                return false
            }
        })

        //开始倒计时，结束后重发变为可点击
        handler.postDelayed(runnable, 0)
        //倒计时结束后点击重发
        mTvSend.setOnClickListener {
            if (mIsPermissions) {
                if (mSendAgain){
                    // The count is reset here, but the countdown only restarts in onNext. A failed
                    // request therefore leaves mSendAgain true and the resend label tappable.
                    mTime = 60
                    netGetCode("recover", mType, mPhone)
                }
            } else {
                Toast.makeText(this,getString(R.string.other_permission_denied),Toast.LENGTH_SHORT).show()
            }

        }

    }

     /**
      * A Handler built with no arguments binds to the looper of the thread that creates the
      * activity. That is the main thread here, so the runnable may touch views.
      */
     val handler = Handler()
     val runnable = object : Runnable {
        override fun run() {
            mTime --
            if (mTime > 0){
                mSendAgain = false
                val string = getString(R.string.other_send_time)
                val format = String.format(string,mTime)
                mTvSend.text = format
                // Reposting itself once a second keeps the countdown going; the else branch simply
                // stops reposting.
                handler.postDelayed(this, 1000)
            } else {
                mSendAgain = true
                mTvSend.text = getString(R.string.other_send_time_again)
                handler.removeCallbacks(this)
            }
        }
    }

    /**
     * Builds a multipart form with appId, codeType and type, plus a field named by the type value.
     * For type "phone" and number N, the form carries phone=N. A progress dialog stays up until a
     * result arrives.
     */
    private fun netGetCode(codeType: String, type: String, phoneOrEmail: String) {
        showProgressDialog()
        val appId = MyApplication.getInstance().getAppId()
        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)
                .addFormDataPart("codeType", codeType)
                .addFormDataPart("type", type)
                .addFormDataPart(type, phoneOrEmail)
                .build()

        val apiService = Retrofit.create(DataServce::class.java)
        // The request runs on the io scheduler and delivers on the main thread, so the callbacks
        // below can update views and show toasts. The activity's bindToLifecycle transformer is
        // applied to the stream first.
        apiService.getVerificationCodeV2(requestBody)
                .compose(this@InputCodeActivity.bindToLifecycle<VerificationCodeXML>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Only an HttpException with an XML error body yields a server message. Any
                    // other error, such as a failed cast, a null body or a parse failure, is
                    // caught and shows the generic network toast instead.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        //先通过转型，转成HttpExecption
                        try {
                            val responseBody = (e as HttpException).response().errorBody()
                            val inputStream = responseBody!!.byteStream()
                            val mSaxHelperUtils = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val saxParser = factory.newSAXParser()
                            // use closes the error body stream after SaxHelperUtils has collected
                            // the parsed error entries.
                            inputStream.use { saxParser.parse(it, mSaxHelperUtils) }
                            val errResponses = mSaxHelperUtils.errors
                            // Only the first parsed error is shown. An empty list shows nothing,
                            // and a null list throws into the catch below.
                            if (errResponses!!.size > 0) {
                                val errResponse: ErrResponse = errResponses[0]
                                val massage = errResponse.massage
                                Log.e("LOG_TAG", "massage："+massage)
                                Toast.makeText(this@InputCodeActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch(e : Exception) {
                            Toast.makeText(this@InputCodeActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Each setText("") below fires that box's watcher, whose empty branch
                    // re-enables the box, so the boxes are reset for a new code.
                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        dismissProgressDialog()
                        //清空文本框的值
                        mEdCode1.setText("")
                        mEdCode2.setText("")
                        mEdCode3.setText("")
                        mEdCode4.setText("")
                        //并重启定时
                        handler.postDelayed(runnable,0)
                    }
                })
    }
}
