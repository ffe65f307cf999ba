/*
 * Runs the password login screen: the user enters an account name and a password, must tick the
 * agreement button, and then the credentials are posted as a multipart form. A successful reply
 * stores the session and the password and opens MainActivity. An HTTP error reply is read as XML
 * with a SAX handler, and its first message is shown in a toast. The views are bound in initView,
 * which onCreate calls after setContentView. The fields mIsGreen and mPwdIsVisible hold the state
 * that the click handlers toggle.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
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
import com.welrinor.medical.util.netutils.bean.UerLoginXML
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PwdLoginActivity : BaseActivity() {
    private lateinit var mEdName : EditText
    private lateinit var mEdPwd: EditText
    private lateinit var mImEyes : ImageView
    private lateinit var mTvLogin: TextView
    private lateinit var mRadio_agree : RadioButton
    private var mPwdIsVisible = true
    /**
     * Mirrors the agreement button's checked state. The click handler reads this flag rather than
     * isChecked, so each tap alternates the button between checked and unchecked.
     */
    private var mIsGreen = false
    private lateinit var mTvForget : TextView
    private lateinit var mLayoutBack : LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this,R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_pwdlogin)
        // This must run after setContentView, because initView looks up the views of the layout
        // that call inflates.
        initView()
    }

    private fun initView() {
        mEdName = findViewById(R.id.ed_count)
        mEdPwd = findViewById(R.id.ed_pwd)
        mImEyes = findViewById(R.id.im_eye)
        mTvLogin = findViewById(R.id.tv_next)
        mTvForget = findViewById(R.id.tv_forget)
        mLayoutBack = findViewById(R.id.layout_back)
        mRadio_agree = findViewById(R.id.radio_agree)
        val mTvAgreement = findViewById<TextView>(R.id.tv_agreement)
        val mTvPrivacy = findViewById<TextView>(R.id.tv_privacy)

        mTvAgreement.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@PwdLoginActivity,AgreementActivity::class.java))
            }
        })
        mTvPrivacy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@PwdLoginActivity,PrivacyActivity::class.java))
            }
        })
        // Toggle trace: on the first tap mIsGreen is false, so the button becomes checked and the
        // flag turns true. On the second tap both go back to unchecked and false.
        mRadio_agree.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(mIsGreen){
                    mRadio_agree.isChecked = false
                    mIsGreen = false
                }else {
                    mRadio_agree.isChecked = true
                    mIsGreen = true
                }
            }
        })
        mLayoutBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        mTvLogin.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Login starts only when the agreement is checked and both fields pass checkInfor.
                // Otherwise the user gets a toast instead.
                if(mRadio_agree.isChecked){
                    if(checkInfor()){
                        netPwdLogin()
                    }
                }else{
                    // The toast uses a custom TextView on a translucent black background. It is
                    // anchored to the bottom of the screen, 40 pixels up.
                    val toast  =  Toast(this@PwdLoginActivity)
                    val view = TextView(this@PwdLoginActivity)
                    view.setBackgroundResource(R.color.color_black_alphaa);
                    view.setTextColor(Color.WHITE);
                    view.setText(getString(R.string.toast_pwd_argue));
                    view.setGravity(Gravity.CENTER);
                    view.setPadding(10, 10, 10, 10);
                    toast.setGravity(Gravity.BOTTOM,0,40)
                    toast.setView(view);
                    toast.show();
                }
            }

        })
        mTvForget.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@PwdLoginActivity,ForgetPwdActivity::class.java)
                startActivity(intent)
            }
        })
        // The password field starts in plain-text mode, which matches mPwdIsVisible = true.
        mEdPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
        mImEyes.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(mPwdIsVisible){
                    //密码隐藏
                    mEdPwd.transformationMethod = PasswordTransformationMethod.getInstance()
                    mImEyes.setImageResource(R.mipmap.eyeclose)
                }else{
                    //显示密码
                    mEdPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    mImEyes.setImageResource(R.mipmap.eyeopen)
                }
                mPwdIsVisible = !mPwdIsVisible
            }
        })
    }

    /**
     * Checks the name first and then the password. The first empty field shows its own toast and
     * returns false. Text made only of spaces is not empty and passes.
     */
    private fun checkInfor(): Boolean {
        val mName : String = mEdName.text.toString()
        val mPwd = mEdPwd.text.toString()
        if(mName.isEmpty()){
            Toast.makeText(this,getString(R.string.toast_input_phone),Toast.LENGTH_SHORT).show()
            return false
        }
        if(mPwd.isEmpty()){
            Toast.makeText(this,getString(R.string.toast_input_pwd),Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun netPwdLogin() {
        val userName = mEdName.text.toString()
        val passWord = mEdPwd.text.toString()
        // The progress dialog shown here is dismissed in each callback: onNext, onError and
        // onCompleted.
        showProgressDialog()
        val appId = MyApplication.getInstance().getAppId()
        var requestBody: MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("appId",appId)
            .addFormDataPart("name",userName)
            .addFormDataPart("password",passWord)
            .build()
        // The request runs on the io scheduler and its results are delivered on the main thread.
        // bindToLifecycle ties the subscription to this activity's lifecycle.
        Retrofit.create(DataServce::class.java)
            .userLogin(requestBody)
            .compose(bindToLifecycle())//生命周期管理
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerLoginXML>(){
                override fun onCompleted() {
                    dismissProgressDialog()
                }

                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    var mErrorResponse : ErrResponse
                    try {
                        // Any error that is not an HttpException fails this cast. A failure while
                        // parsing the body fails the same way. Both land in the catch block, which
                        // shows the generic network-error toast.
                        val httpException = e as HttpException
                        val byteStream: InputStream = httpException.response().errorBody().byteStream()

                        val handler = SaxHelperUtils()
                        val factory = SAXParserFactory.newInstance()
                        val parser = factory.newSAXParser()
                        parser.parse(byteStream, handler)
                        byteStream.close()
                        val errors = handler.getErrors()
                        // Only the first parsed error is shown. If the handler finds no errors,
                        // nothing is shown to the user.
                        if(errors.size>0){
                            mErrorResponse = errors.get(0)
                            val msg = mErrorResponse.getMassage()
                            Log.e("LOG_TAG", "massage：" + msg ) //打印错误提示信息
                            Toast.makeText(this@PwdLoginActivity,msg,Toast.LENGTH_SHORT).show()
                        }
                    }catch (ex : Exception){
                        Toast.makeText(this@PwdLoginActivity,getString(R.string.toast_net_error),Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onNext(t: UerLoginXML) {
                    dismissProgressDialog()
                    // The session uses the userName captured when the request was built, not
                    // whatever is in the field now.
                    MyApplication.getInstance().keepSession(userName, t.getUserId(), t.getSecurityToken())
                    SharedPreferencesUtils.setParam(this@PwdLoginActivity, "passWord", passWord)

                    val intent = Intent(this@PwdLoginActivity,MainActivity::class.java)
                    // This activity is not finished, so it stays on the back stack under
                    // MainActivity.
                    startActivity(intent)
                }

            })
    }
}
