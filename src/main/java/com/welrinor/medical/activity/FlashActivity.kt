/*
 * Routes app launch to the main screen. On every resume it reads stored preferences, waits 1500 ms
 * or no time at all, and then either shows a consent popup or checks the saved token with the
 * server. Every path that goes forward ends in nextAction, which writes isFrist as "1", copies
 * isLogin into the application object, opens MainActivity and finishes this screen. isFinish is
 * set true in onDestroy so a delayed callback does nothing once the activity is gone. onCreate
 * first marks every stored device record as not connected and then looks up the layout anchor used
 * by the popup.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.widget.LinearLayout
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.PopWindowUtils
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.SharedPreferencesUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.RealmUtils
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.welrinor.medical.util.netutils.bean.UerLoginXML

import javax.xml.parsers.SAXParserFactory

import okhttp3.MultipartBody

import retrofit2.adapter.rxjava.HttpException

import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FlashActivity : BaseActivity() {

    /**
     * Guards the delayed runnable in showPrivacy. It is reset to false in onCreate and set to true
     * in onDestroy, so a post still pending after destruction does nothing.
     */
    internal var isFinish = false
    /**
     * Anchor view handed to the popup. initView assigns it in onCreate, which runs before onResume
     * posts the runnable that reads it.
     */
    internal lateinit var layoutContent: LinearLayout
    /**
     * Result of the most recent server check. It starts false, and nextAction copies it into the
     * application's login flag, so each callback must set it before calling nextAction.
     */
    private var isLogin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBar(this)
        isFinish = false
        setContentView(R.layout.activity_flash)
        // Runs before any login check, so every device record starts this launch with isConnect
        // set to 0.
        updateDBDate()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume. Coming back from the agreement or privacy page therefore posts the
        // delayed check again, and the popup shows again while isFrist is still "0".
        showPrivacy()
    }

    private fun initView() {
        layoutContent = findViewById(R.id.layout_content) as LinearLayout
    }

    private fun showPrivacy() {
        // Missing preferences fall back to the defaults given here. A fresh install therefore
        // reads isFrist as "0" and the name and password as empty strings.
        val userName = SharedPreferencesUtils.getParam(this, "userName", "") as String
        val passWord = SharedPreferencesUtils.getParam(this, "passWord", "") as String
        val isFrist = SharedPreferencesUtils.getParam(this, "isFrist", "0") as String
        // Returning users with stored credentials skip the splash delay
        var delayInt = 0
        // Worked example: isFrist "1" with a stored name and password keeps the delay at 0.
        // isFrist "0" on its own, or an empty name or password, gives 1500 ms.
        if (TextUtils.equals(isFrist, "0") || TextUtils.equals(userName, "") || TextUtils.equals(passWord, "")) {
            delayInt = 1500
        }
        // Handler() binds to the looper of the thread that creates it, here the main thread, so
        // the runnable runs on the UI thread after delayInt milliseconds.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (!isFinish) {
                    if (TextUtils.equals(isFrist, "0")) {
                        Log.e("显示dialog", isFrist)
                        // Dims the whole window to half opacity while the popup is up. The
                        // callback sets alpha back to 1 after any choice.
                        val lp = window.attributes
                        lp.alpha = 0.5f
                        window.attributes = lp
                        // The popup reports a string code. "0" closes this screen, "1" goes on to
                        // the main screen, "3" opens the agreement page and any other value opens
                        // the privacy page.
                        PopWindowUtils.getInstante().showTextPopWindow3(MyApplication.getInstance(), layoutContent, object : Action1<String?> {
                            override fun call(s: String?) {
                                if (TextUtils.equals(s, "0")) {
                                    finish()
                                } else if (TextUtils.equals(s, "1")) {
                                    nextAction()
                                } else if (TextUtils.equals(s, "3")) {
                                    startActivity(Intent(this@FlashActivity, AgreementActivity::class.java))
                                } else {
                                    startActivity(Intent(this@FlashActivity, PrivacyActivity::class.java))
                                }
                                lp.alpha = 1f
                                window.attributes = lp
                            }
                        })
                    } else {
                        // When isFrist is not "0" the flow goes straight to the token check. That
                        // check calls nextAction on both success and failure.
                        judgeIsLogin()
                    }
                }
            }
        }, delayInt.toLong())
    }


    /**
     * Signs in with a name and password, but only when the application already reports a login.
     * Otherwise it returns without sending a request.
     */
    private fun netPwdLogin(strEmail: String, strPwd: String) {
        if (!MyApplication.getInstance().ismIsLogin()) {
            return
        }
        val appId = MyApplication.getInstance().getAppId()
        val requestBodyMultipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("appId", appId)
                .addFormDataPart("name", strEmail)
                .addFormDataPart("password", strPwd)
                .build()
        val dataServce = Retrofit.create(DataServce::class.java)!!
        dataServce.userLogin(requestBodyMultipart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UerLoginXML>() {
                    // Any failure clears isLogin. An HTTP error body is parsed as XML, its first
                    // message is logged, and the flow still moves on through nextAction. If the
                    // throwable is not an HttpException, or parsing throws, only a toast is shown
                    // and nextAction is not reached.
                    override fun onError(e: Throwable) {
                        isLogin = false
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val handler = SaxHelperUtils()
                            //获得一个SAXParserFactory 实例
                            val factory = SAXParserFactory.newInstance()
                            //获得一个SAX的解析器
                            val parser = factory.newSAXParser()
                            //解析器将扫描工作交给处理器
                            parser.parse(inputStream, handler)
                            inputStream.close()
                            val errors = handler.getErrors()
                            val errResponse: ErrResponse
                            if (errors.size > 0) {
                                errResponse = errors[0]
                                Log.e("LOG_TAG", "massage：" + errResponse.massage)
                            }
                            nextAction()
                        } catch (ex: Exception) {
                            Toast.makeText(this@FlashActivity, getString(R.string.toast_error_system), Toast.LENGTH_SHORT).show()
                        }

                    }

                    override fun onCompleted() {

                    }

                    // Stores the session in the application object and saves the password. isLogin
                    // is set first because nextAction reads it.
                    override fun onNext(uerLoginXML: UerLoginXML) {
                        isLogin = true
                        MyApplication.getInstance().keepSession(strEmail, uerLoginXML.userId, uerLoginXML.securityToken)
                        SharedPreferencesUtils.setParam(this@FlashActivity, "passWord", strPwd)
                        nextAction()
                    }
                })
    }


    /**
     * Checks the saved token and userId with the server. Both default to empty strings when never
     * stored, and the request is sent anyway.
     */
    internal fun judgeIsLogin() {
        val secToken = SharedPreferencesUtils.getParam(this, "token", "") as String
        val userId = SharedPreferencesUtils.getParam(this, "userId", "") as String
        val requestBodyMultipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("secToken", secToken)
                .addFormDataPart("userId", userId)
                .build()
        val dataServce = Retrofit.create(DataServce::class.java)!!
        dataServce.getUserValueList(requestBodyMultipart)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UerInforXML>() {

                    override fun onCompleted() {

                    }

                    // Any error, from the network or the server, is treated as logged out. The
                    // application's user fields are cleared and the app still moves on to the main
                    // screen.
                    override fun onError(e: Throwable) {
                        isLogin = false
                        MyApplication.getInstance().setmIsLogin(false)
                        MyApplication.getInstance().setUserName("")
                        MyApplication.getInstance().setUserId("")
                        MyApplication.getInstance().setmToken(null)
                        nextAction()
                    }

                    // On success, copies the stored user name, the id and the token into the
                    // application object before handing off.
                    override fun onNext(uerInforXML: UerInforXML) {
                        isLogin = true
                        val userName = SharedPreferencesUtils.getParam(this@FlashActivity, "userName", "") as String
                        MyApplication.getInstance().setmIsLogin(true)
                        MyApplication.getInstance().setUserName(userName)
                        MyApplication.getInstance().setUserId(userId)
                        MyApplication.getInstance().setmToken(secToken)
                        nextAction()
                    }
                })
    }

    internal fun nextAction() {

        // Writing "1" here means later launches skip the popup and go straight to the token check.
        SharedPreferencesUtils.setParam(this, "isFrist", "1")
        // Overwrites whatever flag the callbacks set, so the application flag always ends up equal
        // to isLogin.
        if (isLogin) {
            MyApplication.getInstance().setmIsLogin(true)
        } else {
            MyApplication.getInstance().setmIsLogin(false)
        }
        startActivity(Intent(this,  com.welrinor.medical.activity.MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /**
     * 更新数据库最新信息
     */
    private fun updateDBDate() {
        val mRealmUtils = RealmUtils()
        // Each stored record is written back with isConnect 0. An empty list leaves the store
        // unchanged.
        val mlist = mRealmUtils.allDeviceAction
        for (action in mlist) {
            action.isConnect = 0
            mRealmUtils.addOrUpdateDeviceAction(action)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A runnable still pending from showPrivacy sees this flag and exits without acting.
        isFinish = true
        // Dismisses the shared popup so it does not outlive this activity's window.
        if (PopWindowUtils.getInstante().isShowPopWindow) {
            PopWindowUtils.getInstante().dismiss()
        }
    }
}
