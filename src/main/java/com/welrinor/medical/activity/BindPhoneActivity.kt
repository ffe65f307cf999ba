/*
 * Lets a user attach a phone number to the session. The user can request an SMS verification code,
 * or check a 4-character code and an 11-character number and post them with the stored token; a
 * skip button goes straight to MainActivity instead. Both network calls send multipart forms
 * through the DataServce Retrofit interface, run on an IO thread and return to the main thread.
 * There they dismiss a progress dialog and show either success or the first message parsed from an
 * XML error body. A shared 60-second countdown on the code button, driven by mTimer and mClick,
 * blocks new code requests until it ends, and onDestroy cancels it.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.BindUserPhoneXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.tbruyelle.rxpermissions.RxPermissions
import java.util.Timer
import java.util.TimerTask
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class BindPhoneActivity : BaseActivity() {
    /**
     * Gates the code button; it starts true and is only overwritten by the SEND_SMS result in
     * requestPermision.
     */
    private var mIsPermissions = true

    private lateinit var mEd_phone: EditText

    private lateinit var mEd_code: EditText

    private lateinit var mTv_next: TextView

    internal lateinit var mTv_code: TextView

    /**
     * False while the countdown runs, so the code button shows the already-sent toast instead of
     * requesting; the countdown's last tick sets it back to true.
     */
    internal var mClick = true

    /**
     * A new Timer is assigned on every startTimer call, after the running one is cancelled; onDestroy
     * cancels the latest one.
     */
    internal lateinit var mTimer: Timer

    /**
     * Sets mIsPermissions from each SEND_SMS result RxPermissions emits, so a denial makes the
     * code button show the permission toast.
     */
    private fun requestPermision() =
            RxPermissions.getInstance(this@BindPhoneActivity)
                    .requestEach(
                            Manifest.permission.SEND_SMS)
                    .subscribe { permission ->
                        mIsPermissions = permission.granted
                    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bindphone)
        initView()
    }

    private fun initView() {
        mTv_next = findViewById(R.id.tv_next)
        mEd_phone = findViewById(R.id.ed_phone)
        mEd_code = findViewById(R.id.ed_code)

        mTv_code = findViewById(R.id.tv_code)

        // Leaves without binding: opens MainActivity and finishes, so Back does not return here.
        findViewById<TextView>(R.id.tv_skip).setOnClickListener {
            val intent = Intent(this@BindPhoneActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        mTv_code.setOnClickListener{
            if (mIsPermissions) {
                val phone = mEd_phone.text.toString()
                // Checks run in the order empty, length, countdown; only the text length is
                // tested, so any 11 characters pass, e.g. "12345678901".
                if (phone.isEmpty()) {
                    Toast.makeText(
                            this@BindPhoneActivity,
                            getString(R.string.toast_input_phone),
                            Toast.LENGTH_SHORT
                    ).show()
                } else if (phone.length != 11) {
                    Toast.makeText(
                            this@BindPhoneActivity,
                            getString(R.string.toast_phone_length),
                            Toast.LENGTH_SHORT
                    ).show()
                } else if (mClick) {
                    // Requests a code with codeType "bind" and type "phone"; netGetCode starts the
                    // countdown itself.
                    netGetCode("bind", "phone", phone)
                } else {
                    Toast.makeText(
                            this@BindPhoneActivity,
                            getString(R.string.toast_infor_sent),
                            Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                        this@BindPhoneActivity,
                        getString(R.string.other_permission_denied),
                        Toast.LENGTH_SHORT
                ).show()
            }
        }

        mTv_next.setOnClickListener{
            val code : String = mEd_code.text.toString()
            val phone : String= mEd_phone.text.toString()
            // The code is checked before the phone, so code "123" with a 10-digit phone shows only
            // the code-length toast.
            if(code.length != 4)
            {
                Toast.makeText(
                        this@BindPhoneActivity,
                        getString(R.string.toast_code_length),
                        Toast.LENGTH_SHORT
                ).show()
            }else if(phone.length != 11)
            {
                Toast.makeText(
                        this@BindPhoneActivity,
                        getString(R.string.toast_phone_length),
                        Toast.LENGTH_SHORT
                ).show()
            }else
            {
                bindUserPhone(phone,code)
            }
        }
    }

    private fun bindUserPhone(phone: String,code: String)
    {
        // Restarts the shared countdown, cancelling any running one, so code requests stay blocked
        // for another 60 seconds.
        startTimer()
        val token = MyApplication.getInstance().getmToken()
        // Without a token nothing is sent and no dialog is shown.
        if(token != null)
        {
            showProgressDialog()
            val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)
                    .addFormDataPart("phone",phone)
                    .addFormDataPart("code",code)
                    .build()
            val dataServce = Retrofit.create(DataServce::class.java)
            // The request runs on the IO scheduler and callbacks on the main thread, where the
            // toasts, dialog and navigation happen.
            dataServce.bindUserPhone(multipartBody).compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object :
                            CommonSubscriber<BindUserPhoneXML>() {
                        override fun onCompleted() {
                            dismissProgressDialog()
                        }

                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                // Only HTTP errors carry a parsable body; any other Throwable
                                // fails the cast, and a null body or bad XML also throws, all
                                // ending in the generic network-error toast.
                                val inputStream = (e as retrofit2.adapter.rxjava.HttpException).response().errorBody().byteStream()
                                val bs = SaxHelperUtils()
                                val spf = SAXParserFactory.newInstance()
                                // use closes the error stream after SAX parsing, even if parsing
                                // throws.
                                inputStream.use { spf.newSAXParser().parse(it, bs) }
                                val result = bs.errors
                                // Only the first parsed error is shown; an empty list shows no
                                // toast at all.
                                if(result.size > 0){
                                    val errResponse = result[0]
                                    val errMessage = errResponse.massage
                                    Toast.makeText(
                                            this@BindPhoneActivity,
                                            errMessage,
                                            Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }catch (e: Exception){
                                Toast.makeText(
                                        this@BindPhoneActivity,
                                        getString(R.string.toast_net_error),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        override fun onNext(bindUserPhoneXML: BindUserPhoneXML) {
                            Toast.makeText(
                                    this@BindPhoneActivity,
                                    getString(R.string.toast_set_seccuss),
                                    Toast.LENGTH_SHORT
                            ).show()
                            dismissProgressDialog()
                            val intent = Intent(this@BindPhoneActivity, MainActivity::class.java)
                            startActivity(intent)
                            // Finishing removes this screen from the back stack once binding
                            // succeeded.
                            finish()
                        }
                    })
        }
    }


    private fun netGetCode(CodeType: String, type: String, phone: String) {
        showProgressDialog()
        startTimer()
        val appId = MyApplication.getInstance().appId
        // appId!! throws NullPointerException when the application has no appId, after the dialog
        // is shown and the countdown has started.
        val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId!!)
                .addFormDataPart("codeType",CodeType)
                .addFormDataPart("type",type)
                .addFormDataPart("phone",phone)
                .build()

        val dataServce = Retrofit.create(DataServce::class.java)
        dataServce.getVerificationCodeV2(multipartBody).compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                        CommonSubscriber<VerificationCodeXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            // Same handling as in bindUserPhone: an HTTP error body is parsed as
                            // XML for its first message, and anything else gives the network-error
                            // toast.
                            val inputStream = (e as retrofit2.adapter.rxjava.HttpException).response().errorBody().byteStream()
                            val bs = SaxHelperUtils()
                            val spf = SAXParserFactory.newInstance()
                            inputStream.use { spf.newSAXParser().parse(it, bs) }
                            val result = bs.errors
                            if(result.size > 0){
                                val errResponse = result[0]
                                val errMessage = errResponse.massage
                                Toast.makeText(
                                        this@BindPhoneActivity,
                                        errMessage,
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        }catch (e: Exception){
                            Toast.makeText(
                                    this@BindPhoneActivity,
                                    getString(R.string.toast_net_error),
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        // Success only closes the dialog; the countdown started before the request
                        // keeps running.
                        dismissProgressDialog()
                    }
                })
    }

    // Counts down 60 seconds on the code button before another code can be requested
    private fun startTimer() {
        // Cleared at once so a second tap during the countdown cannot send another request.
        mClick = false
        var time = 60
        // Cancelling the previous timer keeps two tasks from updating the button together;
        // isInitialized guards the first call, when no timer exists yet.
        if (::mTimer.isInitialized) mTimer.cancel()
        mTimer = Timer()
        // Fires at once and then every 1000 ms on the timer's own thread, so each view change is
        // posted with runOnUiThread.
        mTimer.schedule(object : TimerTask() {
            override fun run() {
                // time is read on the timer thread but decremented in the posted UI block: ticks
                // show 60, 59 ... 1, and the 61st tick, about 60 seconds later, finds 0 and
                // restores the button.
                if (time > 0) {
                    runOnUiThread {
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_grey1_4)
                        mTv_code.text = StringBuilder().append(String.format(getString(R.string.login_main_code_time), time))
                        time--
                    }
                } else {
                    runOnUiThread {
                        mClick = true
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_green_4)
                        mTv_code.text = getString(R.string.login_main_get_code)
                        // Cancelling from inside the last tick stops further runs of the task.
                        mTimer.cancel()

                    }
                }
            }
        }, 0, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // mTimer is lateinit; if no countdown was ever started, reading it throws, and the empty
        // catch lets onDestroy finish quietly.
        try {
            mTimer.cancel()
        }catch (e: Exception) {
        }
    }


}
