/*
 * Runs a phone-verification screen: the user enters a phone number, asks for an SMS code, then
 * submits that code either to bind a new phone or to replace an old one. Tapping the get-code
 * button validates the number and calls netGetCode. If the server answers "Phone binded", a popup
 * can resend the request through netGetCode2 with a confirm flag. Tapping next validates the code
 * and the phone, then reads the intent extra "phone" to pick bindUserPhone or changeUserPhone. The
 * mClick flag and mTimer are shared state: startTimer clears mClick and starts a countdown, and
 * the end of the countdown sets mClick again. Each request runs on an IO thread, delivers results
 * on the main thread, and parses failed HTTP bodies as XML to show the first server error.
 */
package com.welrinor.medical.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.BindUserPhoneXML
import com.welrinor.medical.util.netutils.bean.ChangeUserPhoneXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import java.util.Timer
import java.util.TimerTask
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Relies on BaseActivity for showProgressDialog, dismissProgressDialog and bindToLifecycle, which
 * every request below uses.
 */
class VerifyActivity2 : BaseActivity() {

    private lateinit var mTv_next: TextView
    private lateinit var mEd_phone: EditText
    private lateinit var mEd_code: EditText
    private lateinit var mTv_code: TextView


    /**
     * Gates the get-code button: false from the moment startTimer runs until the countdown
     * finishes on the UI thread.
     */
    var mClick: Boolean = true
    /**
     * Created lazily by startTimer, so it stays uninitialised until the first request; startTimer
     * and onDestroy both guard against that.
     */
    private lateinit var mTimer: Timer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        setContentView(R.layout.activity_verify2)

        // Must follow setContentView, since initView looks up views in the inflated layout.
        initView()
    }

    private fun initView() {

        mTv_next = findViewById<TextView>(R.id.tv_next)
        mEd_phone = findViewById<EditText>(R.id.ed_phone)
        mEd_code = findViewById<EditText>(R.id.ed_code)
        mTv_code = findViewById<TextView>(R.id.tv_code)

        // 返回
        val im_back = findViewById<ImageView>(R.id.im_back)
        im_back.setOnClickListener {
            finish()
        }

        // 获取验证码
        mTv_code.setOnClickListener {
            // Only the length is checked, not the characters: an empty field and a 10-character
            // entry such as "1380013800" are both rejected, while any 11 characters pass.
            val phone = mEd_phone.text.toString()

            if (phone.isEmpty()) {
                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_input_phone), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (phone.length != 11) {
                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_phone_length), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // While a countdown runs, a tap shows the already-sent toast instead of starting a
            // second request.
            if (mClick) {
                // codeType "bind" and type "phone" are sent in both screen modes, including when
                // an existing phone is being changed.
                netGetCode("bind", "phone", phone)
            } else {
                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_infor_sent), Toast.LENGTH_SHORT).show()
            }
        }

        mTv_next.setOnClickListener {
            val code = mEd_code.text.toString()
            val phone = mEd_phone.text.toString()

            // The code is checked before the phone, so with a 3-digit code and a 10-digit phone
            // only the code-length toast appears.
            if (code.length != 4) {
                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_code_length), Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_phone_length), Toast.LENGTH_SHORT).show()
            } else {
                // The "phone" extra doubles as the mode switch: "new" means bind, and any other
                // value is sent as the old phone. If the extra is absent, TextUtils.equals(null,
                // "new") is false and the let block is skipped, so nothing happens.
                val phone1 = intent.getStringExtra("phone")
                if (TextUtils.equals(phone1, "new")) {
                    bindUserPhone(phone, code)
                } else
                    phone1?.let { changeUserPhone(it, phone, code) }
            }
        }
    }

    /**
     * Starts the countdown before the request is sent, so the button locks at once and stays
     * locked for 60 seconds even if the request fails.
     */
    private fun netGetCode(codeType: String, type: String, phoneOrEmail: String) {
        showProgressDialog()
        startTimer()

        val appId = MyApplication.getInstance().appId
        // Multipart form fields: appId comes from the application object, and the rest are passed
        // through as given.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)          //表单方式提交
                .addFormDataPart("codeType", codeType)          //表单方式提交
                .addFormDataPart("type", type)          //表单方式提交
                .addFormDataPart("phone", phoneOrEmail)          //表单方式提交

        // subscribeOn runs the network call on the IO scheduler, and observeOn delivers callbacks
        // on the main thread, where the toasts and window changes below must happen.
        Retrofit.create(DataServce::class.java)
                .getVerificationCodeV2(builder.build())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    // The progress dialog is dismissed both here and in onCompleted, so a success
                    // dismisses it twice.
                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        dismissProgressDialog()
                    }

                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Only HttpException carries an error body. Any other failure, such as a
                    // connection error, makes the cast throw, and the catch below turns that into
                    // the generic network-error toast.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val httpException = e as HttpException
                            val inputStream = httpException.response().errorBody().byteStream()

                            val handler = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()

                            // use closes the body stream even when parsing throws. SaxHelperUtils
                            // collects the parsed error entries into handler.errors.
                            inputStream.use { parser.parse(it, handler) }

                            val errors = handler.errors
                            // An empty error list shows nothing at all, and only the first entry's
                            // message is used.
                            if (errors.size > 0) {
                                val massage = errors[0].massage
                                // 手机号已被绑定时弹窗确认，确认后带 confirm 重新获取验证码
                                if (TextUtils.equals("Phone binded", massage)) {
                                    // Dims the whole window to half opacity behind the popup. The
                                    // second Action1 restores full opacity.
                                    val attributes = window.attributes
                                    attributes.alpha =0.5f
                                    window.attributes = attributes
                                    PopWindowUtils.getInstante().showTextPopWindow2(
                                            this@VerifyActivity2,
                                            getString(R.string.other_binded) ,
                                            mEd_code,
                                            Action1 {
                                                // Resends the same request with confirm set to 1.
                                                // The countdown started by netGetCode is still
                                                // running, so no new timer is needed for this path.
                                                netGetCode2("bind", "phone", phoneOrEmail)
                                            },
                                            Action1 {
                                                attributes.alpha = 1f
                                                window.attributes = attributes

                                            })

                                } else
                                    Toast.makeText(this@VerifyActivity2, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e1: Exception) {
                            Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                })

    }


    /**
     * Same request as netGetCode plus a "confirm" field of "1". It neither shows a progress dialog
     * nor starts the timer, though its callbacks still dismiss the dialog.
     */
    fun netGetCode2(codeType: String, type: String, phoneOrEmail: String) {

        val appId = MyApplication.getInstance().appId
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)          //表单方式提交
                .addFormDataPart("codeType", codeType)          //表单方式提交
                .addFormDataPart("type", type)          //表单方式提交
                .addFormDataPart("confirm", "1")          //表单方式提交
                .addFormDataPart("phone", phoneOrEmail)          //表单方式提交

        Retrofit.create(DataServce::class.java)
                .getVerificationCodeV2(builder.build())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        dismissProgressDialog()
                    }

                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Error handling differs from netGetCode: any server message is toasted, and
                    // then the already-bound popup is shown regardless of which error came back.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val httpException = e as HttpException
                            val inputStream = httpException.response().errorBody().byteStream()

                            val handler = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()

                            inputStream.use { parser.parse(it, handler) }

                            val errors = handler.errors
                            if (errors.size > 0) {
                                val massage = errors[0].massage
                                Toast.makeText(this@VerifyActivity2, massage, Toast.LENGTH_SHORT).show()
                            }

                            // Reached even when the error list is empty. Both popup actions only
                            // restore the window opacity, so no request can follow from this
                            // popup.
                            val attributes = window.attributes
                            attributes.alpha =0.5f
                            window.attributes = attributes
                            PopWindowUtils.getInstante().showTextPopWindow2(
                                    this@VerifyActivity2,
                                    getString(R.string.other_binded) ,
                                    mEd_code,
                                    Action1 {
                                        attributes.alpha = 1f
                                        window.attributes = attributes
                                    },
                                    Action1 {
                                        attributes.alpha = 1f
                                        window.attributes = attributes
                                    })
                        } catch (e1: Exception) {
                            Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * The countdown restarts before the token check. With a null token no request is sent and no
     * message appears, but the get-code button still locks for 60 seconds.
     */
    private fun changeUserPhone(oldPhone: String, newPhone: String, newCode: String) {
        startTimer()

        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            showProgressDialog()

            // secToken authenticates the change; the old phone comes from the intent extra, and
            // the new phone and code come from the input fields.
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)          //表单方式提交
                    .addFormDataPart("oldPhone", oldPhone)          //表单方式提交
                    .addFormDataPart("newPhone", newPhone)          //表单方式提交
                    .addFormDataPart("newCode", newCode)
            Retrofit.create(DataServce::class.java)
                    .changeUserPhone(builder.build())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<ChangeUserPhoneXML>() {
                        // On success the screen closes after the toast, returning the user to the
                        // previous screen.
                        override fun onNext(changeUserPhoneXML: ChangeUserPhoneXML) {
                            Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()

                            dismissProgressDialog()
                            finish()

                        }

                        override fun onCompleted() {
                            dismissProgressDialog()
                        }

                        // Same error parsing as the other requests: HTTP errors show the first
                        // server message, and anything else shows the network-error toast.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                val httpException = e as HttpException
                                val inputStream = httpException.response().errorBody().byteStream()

                                val handler = SaxHelperUtils()
                                val factory = SAXParserFactory.newInstance()
                                val parser = factory.newSAXParser()

                                inputStream.use { parser.parse(it, handler) }

                                val errors = handler.errors
                                if (errors.size > 0) {
                                    val massage = errors[0].massage
                                    Toast.makeText(this@VerifyActivity2, massage, Toast.LENGTH_SHORT).show()
                                }
                            } catch (e1: Exception) {
                                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
        }
    }

    /**
     * Binds a phone to the account identified by the stored token. It mirrors changeUserPhone but
     * sends only the phone and code.
     */
    private fun bindUserPhone(phone: String, code: String) {
        startTimer()
        val token = MyApplication.getInstance().getmToken()

        // A null token skips the request silently, after startTimer has already locked the
        // get-code button.
        if (token != null) {
            showProgressDialog()
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)          //表单方式提交
                    .addFormDataPart("phone", phone)          //表单方式提交
                    .addFormDataPart("code", code)          //表单方式提交
            Retrofit.create(DataServce::class.java)
                    .bindUserPhone(builder.build())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : CommonSubscriber<BindUserPhoneXML>() {
                        // Unlike changeUserPhone, success only toasts and hides the dialog; the
                        // screen stays open.
                        override fun onNext(bindUserPhoneXML: BindUserPhoneXML) {
                            Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_set_seccuss), Toast.LENGTH_SHORT).show()

                            dismissProgressDialog()

                        }

                        override fun onCompleted() {
                            dismissProgressDialog()
                        }

                        // A non-HTTP failure makes the cast throw and falls through to the catch
                        // and its generic toast.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            try {
                                val httpException = e as HttpException

                                val inputStream = httpException.response().errorBody().byteStream()

                                val handler = SaxHelperUtils()
                                val factory = SAXParserFactory.newInstance()
                                val parser = factory.newSAXParser()

                                inputStream.use { parser.parse(it, handler) }

                                val errors = handler.errors
                                if (errors.size > 0) {
                                    val massage = errors[0].massage
                                    Toast.makeText(this@VerifyActivity2, massage, Toast.LENGTH_SHORT).show()
                                }
                            } catch (e1: Exception) {
                                Toast.makeText(this@VerifyActivity2, this@VerifyActivity2.getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
        }
    }

    /**
     * Starts a 60-second countdown on the get-code button and blocks new code requests until it
     * ends. Each call cancels the running countdown and replaces mTimer with a new Timer.
     */
    private fun startTimer() {
        // Set before scheduling, so a tap arriving before the first tick is already blocked.
        mClick = false

        // A local captured by the task, so each call starts a fresh count from 60, independent of
        // any cancelled run.
        var time = 60
        // Cancelling first stops an older countdown from writing to the same label at the same
        // time as the new one.
        if (::mTimer.isInitialized) mTimer.cancel()
        mTimer = Timer()

        val timerTask = object : TimerTask() {
            override fun run() {
                // This check runs on the timer thread, while time is decremented inside the posted UI
                // block. The label shows 60 down to 1, one step per second, and the tick after 1
                // restores the button.
                if (time > 0) {
                    runOnUiThread {
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_grey1_4)
                        mTv_code.text = String.format(this@VerifyActivity2.getString(R.string.login_main_code_time), time)
                        time--
                    }
                } else {
                    runOnUiThread {
                        mClick = true
                        mTv_code.setBackgroundResource(R.drawable.shape_corners_green_4)
                        mTv_code.text = this@VerifyActivity2.getString(R.string.login_main_get_code)
                        // Cancelling from inside the posted block stops further ticks; without it
                        // the task would keep restoring the button every second.
                        mTimer.cancel()
                    }
                }
            }
        }
        // With no initial delay and a one-second period, the first tick shows 60 at once and the
        // button is restored about 60 seconds after the call.
        mTimer.schedule(timerTask, 0, 1000)
    }

    /**
     * Cancels the countdown so no tick posts UI work to a destroyed activity. Reading the lateinit
     * mTimer before any startTimer call throws, and the empty catch absorbs that.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            mTimer.cancel()
        } catch (e: Exception) {

        }
    }
}
