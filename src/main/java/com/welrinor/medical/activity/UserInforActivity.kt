/*
 * Shows the signed-in user's profile (nickname, gender, age, exercise level and avatar) and lets
 * the user edit it. onCreate binds the views, fills the two option lists and builds the three
 * pickers. onResume then fetches every attribute from the server and fills the labels, so they are
 * refreshed each time the screen returns from the photo or nickname screens. Each picker choice
 * updates its label at once and posts one name/value attribute. Both requests read the token and
 * user id from MyApplication, and a back press also posts the province before finishing.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.model.CardBean
import com.welrinor.medical.util.LocationUtils
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bigkoo.pickerview.view.TimePickerView
import com.facebook.drawee.view.SimpleDraweeView
import com.tbruyelle.rxpermissions.RxPermissions

import java.util.Calendar
import java.util.Date
import java.util.HashMap

import javax.xml.parsers.SAXParserFactory

import retrofit2.adapter.rxjava.HttpException

import okhttp3.MultipartBody

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UserInforActivity : BaseActivity(), View.OnClickListener {
    //图片URL
    private lateinit var  mDefaultURL: String
    //头像框
    private lateinit var mIm_photo: SimpleDraweeView
    //昵称
    private lateinit var mTv_name: TextView
    //性别
    private lateinit var mTv_sex: TextView
    //年龄
    private lateinit var mTv_age: TextView
    //运动量
    private lateinit var mTv_motion: TextView
    //时间选择器
    private lateinit var pvTime: TimePickerView
    //性别
    internal lateinit var pvCustomOptions: OptionsPickerView<CardBean>
    //运动量
    internal lateinit var pvCustomMotion: OptionsPickerView<CardBean>
    //数据
    private val mSexList = java.util.ArrayList<CardBean>()
    //数据
    private val mMotionList = java.util.ArrayList<CardBean>()
    /**
     * The order matters: initView must assign the labels and initData must fill mSexList and
     * mMotionList before the pickers are built, because setPicker receives those lists. All three
     * lateinit pickers must exist before any label click can call show().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        //设置状态栏字体黑色
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_userinfor)
        //权限
        requestPermision()
        initView()
        initData()
        initCustomOptionPicker()
        initCustomOtherPicker()
        initTimePicker()
    }

    /**
     * The profile is refetched on every resume, not only once in onCreate, so changes made in
     * UserPhotoActivity or UserNameActivity appear after returning.
     */
    override fun onResume() {
        super.onResume()
        netGetUserValueList()
    }

    /**
     * 权限请求
     */
    private fun requestPermision() {
        // The grant result is ignored. The request only asks for location access, which
        // LocationUtils later needs when netSetProvince runs on back press.
        RxPermissions.getInstance(this)
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { }


    }

    private fun initView() {
        mIm_photo = findViewById(R.id.im_photo)
        findViewById<RelativeLayout>(R.id.layout_photo).setOnClickListener(this)
        mTv_name = findViewById(R.id.tv_name_value)
        mTv_sex = findViewById(R.id.tv_sex_value)
        mTv_age = findViewById(R.id.tv_age_value)
        mTv_motion = findViewById(R.id.tv_motion_value)
        mTv_name.setOnClickListener(this)
        mTv_age.setOnClickListener(this)
        mTv_sex.setOnClickListener(this)
        mTv_motion.setOnClickListener(this)
        findViewById<android.widget.ImageView>(R.id.im_back).setOnClickListener {
            onBackPressed()
        }
        // This starting URL is also the avatar fallback in onNext, and it is the value passed to
        // UserPhotoActivity until the server returns an avatar.
        mDefaultURL ="http://p7.qhimg.com/dr/200_200_/t01b2e3a907f6ecc29d.jpg";
        var uri = Uri.parse("http://p7.qhimg.com/dr/200_200_/t01b2e3a907f6ecc29d.jpg")
        mIm_photo.setImageURI(uri)
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        // The lists are cleared before filling so repeated calls add no duplicates. The picker
        // reports a list position, not the CardBean id, so the order here is the order shown in
        // the wheel.
        mSexList.clear()
        mSexList.add(CardBean(1, getString(R.string.other_sex_male)))
        mSexList.add(CardBean(2, getString(R.string.other_sex_female)))

        mMotionList.clear()
        mMotionList.add(CardBean(1, getString(R.string.other_motion_week_thtee)))
        mMotionList.add(CardBean(2, getString(R.string.other_motion_week_one)))
        mMotionList.add(CardBean(3, getString(R.string.other_motion_moth)))
        mMotionList.add(CardBean(4, getString(R.string.other_motion_no)))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The photo and nickname screens share request code 1. The new values reach this
            // screen through the onResume refetch.
            R.id.layout_photo ->{
                var intent = Intent(this, UserPhotoActivity::class.java)
                //当前图片的URL
                intent.putExtra("Url", mDefaultURL)
                startActivityForResult(intent,1)
            }
            R.id.tv_name_value -> {
                //修改名字
                val nickname = mTv_name.text.toString()
                var intent = Intent(this, UserNameActivity::class.java)
                //当前用户设置的名字
                intent.putExtra("nickname",nickname)
                startActivityForResult(intent,1)
            }
            R.id.tv_age_value -> pvTime.show()
            R.id.tv_sex_value -> pvCustomOptions.show()
            R.id.tv_motion_value -> pvCustomMotion.show()
        }
    }
    /**
     * 性别
     */
    private fun initCustomOptionPicker() {//条件选择器初始化，自定义布局
        // options1 is a position in mSexList. The label text itself, trimmed, is sent as "gender",
        // so the server stores the displayed string, not the numeric id; for example, position 1
        // sends the female string.
        pvCustomOptions = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
            var str = mSexList[options1].pickerViewText
            mTv_sex.text = str
            netSetUserAttributes("gender", str.trim())
        })
                .setLayoutRes(R.layout.pickerview_custom_options) { v ->
                    val tv_save = v.findViewById<TextView>(R.id.tv_save)
                    val ivCancel = v.findViewById<ImageView>(R.id.iv_cancel)
                    var tv_type = v.findViewById<TextView>(R.id.tv_type)
                    tv_type.text = getString(R.string.user_sex)
                    tv_save.setOnClickListener {
                        // returnData passes the current wheel selection to the
                        // OnOptionsSelectListener above, which updates the label and sends it.
                        // Referencing pvCustomOptions inside these click handlers works because
                        // they run only after the assignment above has finished.
                        pvCustomOptions.returnData() //点击完成按钮于取消按钮
                        pvCustomOptions.dismiss()
                    }
                    // Cancel only dismisses the picker and never calls returnData, so neither the
                    // label nor the server changes.
                    ivCancel.setOnClickListener { pvCustomOptions.dismiss() }
                }
                .setOutSideCancelable(true)
                .build<CardBean>()
        // setPicker runs after build because the picker object exists only once build returns.
        pvCustomOptions.setPicker(mSexList)//这里用条件集合
    }

    /**
     * 运动量
     */
    private fun initCustomOtherPicker() {//条件选择器初始化，自定义布局
        // Works like the gender picker: the position indexes mMotionList, and the displayed text
        // is posted as "sport".
        pvCustomMotion = OptionsPickerBuilder(this, OnOptionsSelectListener { options1, option2, options3, v ->
            var str = mMotionList[options1].pickerViewText
            mTv_motion.text = str
            netSetUserAttributes("sport", str.trim())
        })
                .setLayoutRes(R.layout.pickerview_custom_options) { v ->
                    var tv_type = v.findViewById<TextView>(R.id.tv_type)
                    val tv_save = v.findViewById<TextView>(R.id.tv_save)
                    val ivCancel = v.findViewById<ImageView>(R.id.iv_cancel)
                    tv_type.text = getString(R.string.user_motion)
                    tv_save.setOnClickListener {
                        pvCustomMotion.returnData() //点击完成按钮于取消按钮
                        pvCustomMotion.dismiss()
                    }
                    ivCancel.setOnClickListener { pvCustomMotion.dismiss() }
                }
                .setOutSideCancelable(true)
                .build<CardBean>()
        pvCustomMotion.setPicker(mMotionList)//这里用条件集合
    }
    /**
     * 初始化时间选择器
     */
    private fun initTimePicker() {
        // Only the year, month and day wheels are shown (the three true flags in setType). The
        // chosen date becomes a whole age via getAge, and a negative result is clamped to 0 before
        // it is shown and posted as "age".
        pvTime = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            var age = getAge(date)
            if (age < 0) age = 0
            var str: String = age.toString() + ""
            mTv_age.text = str
            netSetUserAttributes("age", str.trim())
        })
                .setTimeSelectChangeListener(object : OnTimeSelectChangeListener {
                    override fun onTimeSelectChanged(date: Date) {
                        Log.i("pvTime", "onTimeSelectChanged")
                    }
                })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .isDialog(true)
                .addOnCancelClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Log.i("pvTime", "onCancelClickListener")
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .setOutSideCancelable(true)
                .build()
        // The dialog is present because isDialog(true) was set. The container is stretched to full
        // width, and the window is pinned to the bottom with a slide animation and a light dim.
        val mDialog = pvTime.dialog
        if (mDialog != null) {
            val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM)
            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = mDialog.window
            if (dialogWindow != null) {
                //修改动画样式
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                //改成Bottom,底部显示
                dialogWindow.setGravity(Gravity.BOTTOM)
                dialogWindow.setDimAmount(0.3f)
            }
        }
    }

    /**
     * 获取年龄
     * @param birthDay
     * @return
     */
    private fun getAge(birthDay: Date): Int {
        // The age is computed by comparing calendar fields, not by dividing elapsed milliseconds.
        // The same Calendar first yields today's year, month and day, and is then reset to the
        // birthday to yield its fields.
        val cal = Calendar.getInstance()
        if (cal.before(birthDay)) {
            //出生日期晚于当前时间，无法计算
            return 0
        }
        //当前年月日
        val yearNow = cal.get(Calendar.YEAR)
        val monthNow = cal.get(Calendar.MONTH)
        val dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH)
        //生日年月日
        cal.time = birthDay
        val yearBirth = cal.get(Calendar.YEAR)
        val monthBirth = cal.get(Calendar.MONTH)
        val dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH)
        //计算整岁数
        var age = yearNow - yearBirth
        //当前日期在生日之前，年龄减一
        if (monthNow <= monthBirth) {
            // The year difference drops by one if this year's birthday has not come yet. For
            // example, with a year difference of 30 and a birthday later in the same month (day 20
            // against today's day 10), the result is 29; an earlier month also subtracts one, and
            // a later month keeps 30.
            if (monthNow == monthBirth) {

                if (dayOfMonthNow < dayOfMonthBirth) age--
            } else {
                age--
            }
        }
        return age

    }
    /**
     * 获取用户所有信息
     */
    private fun netGetUserValueList() {
        // Without a token the method returns before showing the progress dialog, so no dismiss is
        // needed.
        val mToken = MyApplication.getInstance().getmToken()
        if (mToken == null) {
            return
        }
        showProgressDialog()
        val userId = MyApplication.getInstance().userId_2
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("secToken",mToken)
                .addFormDataPart("userId", userId)
                .build()
        // bindToLifecycle ties the subscription to this activity's lifecycle, so the callbacks
        // stop once it is destroyed.
        val service = Retrofit.create(DataServce::class.java)
        service.getUserValueList(body)
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<UerInforXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Only HTTP errors carry an XML body. Any other throwable fails the cast and,
                    // like a parse failure, ends in the generic network toast.
                    override fun onError(e: Throwable?) {
                        dismissProgressDialog()
                        try {
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            //获得Xml解析所有的数据
                            val saxHelperUtils = SaxHelperUtils()
                            //将解析出来的每一条数据存入到集合中
                            inputStream.use { SAXParserFactory.newInstance().newSAXParser().parse(it,saxHelperUtils) }
                            // Only the first parsed error message is shown. An empty list shows
                            // nothing beyond dismissing the dialog.
                            val errors = saxHelperUtils.errors

                            if (errors.size>0){
                                val massage = errors[0].massage
                                Log.e("LOG_TAG", "massage：${massage}")
                                Toast.makeText(this@UserInforActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@UserInforActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(value: UerInforXML?) {
                        dismissProgressDialog()
                        // The attribute list is flattened into a name-to-value map. A later entry
                        // with the same name overwrites an earlier one, and a null value is stored
                        // as the "none" placeholder string, so each label below shows either a
                        // value or that placeholder.
                        val mInforDetail = value!!.inforDetail
                        val mInforMap = HashMap<String, String>()
                        for (inforDetailXML in mInforDetail) {
                            if (inforDetailXML.value == null) {
                                mInforMap[inforDetailXML.name] = getString(R.string.other_no)
                            } else {
                                mInforMap[inforDetailXML.name] = inforDetailXML.value!!
                            }
                        }
                        //昵称
                        if (mInforMap["nickname"] != null && mInforMap["nickname"]!!.length > 0) {
                            mTv_name.text = mInforMap["nickname"]
                        }else{//无
                            mTv_name.text = getString(R.string.other_no)
                        }
                        //性别
                        if (mInforMap["gender"] != null && mInforMap["gender"]!!.length > 0) {
                            mTv_sex.text = mInforMap["gender"]
                        }else{//无
                            mTv_sex.text = getString(R.string.other_no)
                        }
                        //年龄
                        if (mInforMap["age"] != null && mInforMap["age"]!!.length > 0) {
                            mTv_age.text = mInforMap["age"]
                        }else{//无
                            mTv_age.text = getString(R.string.other_no)
                        }
                        //运动
                        if (mInforMap["sport"] != null && mInforMap["sport"]!!.length > 0) {
                            mTv_motion.text = mInforMap["sport"]
                        }else{//无
                            mTv_motion.text = getString(R.string.other_no)
                        }
                        //头像
                        if (mInforMap["avatar"] != null && mInforMap["avatar"]!!.length > 0 && mInforMap["avatar"] != getString(R.string.other_no)) {
                            // The placeholder is excluded here because it is not a URL. A real
                            // avatar URL replaces mDefaultURL, so the photo screen receives the
                            // current one.
                            mIm_photo.setImageURI(mInforMap["avatar"])
                            mDefaultURL = mInforMap["avatar"]!!
                        }else{//无
                            // With no avatar on the server (or one with no value, stored as the
                            // placeholder), the last known URL is kept: the initial one from
                            // initView or an earlier avatar.
                            var uri = Uri.parse(mDefaultURL)
                            mIm_photo.setImageURI(uri)
                        }
                        Log.e("LOG_TAG", "获取用户信息成功${value}")
                    }
                })
    }
    /**
     * 设置用户属性 key
     */

    private fun netSetUserAttributes(key: String, values: String) {

        // The elvis return skips the request entirely when no token is held, with no dialog shown.
        val secToken = MyApplication.getInstance().getmToken() ?: return
        showProgressDialog()
        val userId = MyApplication.getInstance().userId_2
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("secToken", secToken)
                .addFormDataPart("userId", userId)
                .addFormDataPart("name", key)
                .addFormDataPart("value", values)
                .build()
        val service = Retrofit.create(DataServce::class.java)
        // The label has already been changed locally before this call, so on failure it keeps the
        // new value until the next onResume refetch replaces it with the server's value.
        service.setUserAttribute(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML?>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable?) {
                        dismissProgressDialog()
                        try {
                            // The error body is parsed the same way as in netGetUserValueList;
                            // only the first error message is shown.
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            //获得Xml解析所有的数据
                            val saxHelperUtils = SaxHelperUtils()
                            //将解析出来的每一条数据存入到集合中
                            SAXParserFactory.newInstance().newSAXParser().parse(inputStream,saxHelperUtils)
                            inputStream.close()
                            val errors = saxHelperUtils.errors

                            if (errors.size>0){
                                val massage = errors[0].massage
                                Log.e("LOG_TAG", "massage：${massage}")
                                Toast.makeText(this@UserInforActivity, massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@UserInforActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Success needs no further handling, because the label was set before the
                    // request.
                    override fun onNext(value: VerificationCodeXML?) {
                        dismissProgressDialog()
                    }
                })
    }

    /**
     * 设置省份
     */
    private fun netSetProvince() {
        // The location string is split on commas and the second-to-last part is taken as the
        // province. For example, "a, b, c" gives " b", which is sent trimmed as "b". A string with
        // fewer than two parts makes the index -1 and throws, and that exception, like any other
        // here, is swallowed, so nothing is sent.
        try {
            val locations = LocationUtils.getInstance().getLocations(this)
            val strings = locations.split(",")
            val province = strings.get(strings.size - 2)
            Log.e("LOG_TAG", "address:${province}")
            netSetUserAttributes("province", province.trim())
        } catch (e: Exception) {
        }

    }
    /**
     * The back arrow in initView also ends here. The province request is started and the activity
     * finishes at once; that request is not bound to the lifecycle, so it is still sent.
     */
    override fun onBackPressed() {
        netSetProvince()
        finish()
    }
}
