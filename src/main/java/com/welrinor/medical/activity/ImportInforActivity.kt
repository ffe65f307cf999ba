/*
 * Collects profile details on an onboarding screen and sends each one to the server as a named
 * user attribute. On creation it asks for coarse and fine location permission, then wires up the
 * listeners. Each radio choice (sex, age, sport) is posted as soon as it is picked. The next
 * button posts the province, taken from the current location address, and the nickname from the
 * text field, then opens the main screen. Skip opens the main screen without sending anything.
 * Every post goes through netSetUserAttributes, which sends a multipart form carrying the stored
 * token and user id.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.Custome.RadioGroup
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.LocationUtils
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

class ImportInforActivity : BaseActivity(){

   /**
    * Reassigned by each permission result as it arrives, so after both requests it holds whichever
    * grant answer came last.
    */
   private var mIsPermissions:Boolean=true
    private lateinit var mEdName:EditText
    private lateinit var mTvSkip:TextView
    private lateinit var mGroupAge:RadioGroup
    private lateinit var mGroupMotion:RadioGroup
    private lateinit var mGroupSex:android.widget.RadioGroup
    private lateinit var mTvNext:TextView
    private var mSex:String=""
    private var mAge:String=""
    private var mMotion:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this,R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_importinfor)
        // requestEach emits one Permission per requested permission, and each one updates
        // mIsPermissions.
        requestPermision()
        initView()
    }

    private fun requestPermision() {
        RxPermissions.getInstance(this)
                .requestEach(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(object : Action1<Permission> {
                    override fun call(permission: Permission) {
                        mIsPermissions = permission.granted
                    }
                })
    }

    private fun initView() {
        mEdName = findViewById(R.id.ed_name)
        mTvSkip = findViewById(R.id.tv_skip)
        mGroupAge = findViewById(R.id.group_age)
        mGroupMotion = findViewById(R.id.group_motion)
        mGroupSex = findViewById(R.id.group_sex)
        mTvNext = findViewById(R.id.tv_next)
        mTvSkip.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                var intent= Intent(this@ImportInforActivity,MainActivity::class.java)
                startActivity(intent)
            }
        })
        mTvNext.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // netSetProvince only starts asynchronous requests, so MainActivity is launched at
                // once and their callbacks can still run after it is shown.
                netSetProvince()
                var intent= Intent(this@ImportInforActivity,MainActivity::class.java)
                startActivity(intent)
            }
        })
        mGroupSex.setOnCheckedChangeListener(object :android.widget.RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: android.widget.RadioGroup?, checkedId: Int) {
                // Looks the checked button up on the activity, and the cast requires checkedId to
                // name a RadioButton.
                val radio = findViewById<View>(checkedId) as RadioButton
                mSex = radio.text.toString()
                netSetUserAttributes("gender",mSex.trim())
                Log.e("LOG_TAG","mSex"+mSex)
            }
        })

        mGroupAge.setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                val radio = findViewById<View>(checkedId) as RadioButton
                mAge = radio.text.toString()
                netSetUserAttributes("age",mAge.trim())
                Log.e("LOG_TAG","mAge"+mAge)
            }
        })

        mGroupMotion.setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                val radio = findViewById<View>(checkedId) as RadioButton
                mMotion = radio.text.toString()
                // Unlike sex and age, which are only trimmed, sport has every space removed:
                // "Daily walk" is sent as "Dailywalk".
                netSetUserAttributes("sport",mMotion.replace(" ", ""))
                Log.e("LOG_TAG","mMotion"+mMotion+" checkedId"+checkedId)
            }
        })
    }

    /**
     * Sends one name/value pair. If either the token or the user id is null, nothing is sent and
     * no progress dialog appears. Otherwise the dialog is dismissed in whichever of onNext,
     * onCompleted or onError runs.
     */
    private fun netSetUserAttributes(name:String,value:String){
        var token= MyApplication.getInstance().getmToken()
        var userID= MyApplication.getInstance().getUserId_2()
        if (userID!=null&&token!=null) {
            showProgressDialog()
            var requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("secToken", token)
                    .addFormDataPart("userId", userID)
                    .addFormDataPart("name", name)
                    .addFormDataPart("value", value)
                    .build()
            // The request runs on the IO scheduler, and its callbacks are delivered on the main
            // thread so they can touch the dialog and show toasts.
            Retrofit.create(DataServce::class.java).setUserAttribute(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()) //回调主线程
                    .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                        override fun onCompleted() {
                            dismissProgressDialog()
                        }

                        // Reads the server's XML error body with SaxHelperUtils and toasts the
                        // first parsed error's message. If no errors are parsed, no toast appears.
                        // If e is not an HttpException or parsing throws, the generic
                        // network-error toast is shown instead.
                        override fun onError(e: Throwable) {
                            dismissProgressDialog()
                            var massage:String? = null
                            try {
                                val httpException = e as HttpException
                                val data = httpException.response().errorBody()
                                val inputStream = data.byteStream()
                                val dataHandler = SaxHelperUtils()
                                val parser = SAXParserFactory.newInstance().newSAXParser()
                                // use closes the error body stream once parsing finishes or fails.
                                inputStream.use { parser.parse(it, dataHandler) }
                                val errors = dataHandler.errors
                                if (errors.size > 0) {
                                    massage = errors.get(0).massage
                                    Log.e("LOG_TAG", "massage：" + massage)
                                    Toast.makeText(this@ImportInforActivity,massage,Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(this@ImportInforActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onNext(verificationCodeXML: VerificationCodeXML) {
                            dismissProgressDialog()
                        }
                    })
        }
    }

    /**
     * Sends up to two attributes, province then nickname, each as its own request with its own
     * progress dialog.
     */
    private fun netSetProvince(){
        try {
            var address= LocationUtils.getInstance().getLocations(this)
            // The province is the second-to-last comma-separated part of the address
            var addressArray=address.split(",")
            // For "5 Elm St, Springfield, Ontario, Canada" the split gives four parts and index 2
            // is " Ontario", trimmed before sending. With fewer than two parts the index is out of
            // range, the catch swallows it and no province is sent.
            var province:String=addressArray[addressArray.size-2]
            Log.e("LOG_TAG","address:"+province)
            netSetUserAttributes("province",province.trim())
        }catch (e:Exception){

        }
        // The nickname is posted whether or not the province step succeeded, and a blank field is
        // sent as an empty string.
        var name=mEdName.text.toString()
        netSetUserAttributes("nickname",name.trim())
    }
}
