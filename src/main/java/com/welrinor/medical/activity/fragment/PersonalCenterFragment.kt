/*
 * Builds the personal center screen: it shows either a logged-in or a logged-out layout, routes
 * taps on its rows to other activities, and, when logged in, fetches the user's profile and shows
 * the nickname (or stored user name) and avatar. onAttach stores the host activity as mContext,
 * then onViewCreated binds every view through initView, and only after that can onResume touch
 * them. Each onResume re-reads the login flag, so the screen follows logins and logouts made
 * elsewhere. The profile request runs on an IO thread and its callbacks run on the main thread,
 * where they dismiss the progress dialog and update the views.
 */
package com.welrinor.medical.activity.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.activity.AboutActivity
import com.welrinor.medical.activity.CustomerServiceActivity
import com.welrinor.medical.activity.HelpCenterActivity
import com.welrinor.medical.activity.LoginMainActivity
import com.welrinor.medical.activity.MessageListActivity
import com.welrinor.medical.activity.MyBLEDeviceActivity
import com.welrinor.medical.activity.MyDeviceActivity
import com.welrinor.medical.activity.PrivacyActivity
import com.welrinor.medical.activity.SetActivity
import com.welrinor.medical.activity.UserInforActivity
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.util.ErrResponse
import com.welrinor.medical.util.LanguageUtil
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.Utils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.bean.UerInforDetailXML
import com.welrinor.medical.util.netutils.bean.UerInforXML
import com.facebook.drawee.view.SimpleDraweeView
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import okhttp3.MultipartBody
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 个人中心
 */
class PersonalCenterFragment : BaseFragment(), View.OnClickListener {

    /**
     * Re-read from MyApplication on every onResume; only that method reads it.
     */
    private var mIsLogin: Boolean = false
    /**
     * Exactly one of this and mLayout_Login is visible at a time; onResume sets both on each
     * resume.
     */
    private lateinit var mLayout_unLogin: LinearLayout
    private lateinit var mLayout_Login: LinearLayout
    private lateinit var mLayout_edit: LinearLayout
    private lateinit var mLayout_Device: LinearLayout//设备管理
    private lateinit var mLayout_Message: LinearLayout//消息中心
    private lateinit var mLayout_set: LinearLayout//设置
    private lateinit var mLayout_about: LinearLayout//关于我们
    private lateinit var mLayout_clause: LinearLayout//隐私条款
    private lateinit var mLayout_quest: LinearLayout//客户服务
    private lateinit var mLayout_help: LinearLayout//帮助
    /**
     * Opens MyDeviceActivity, while mLayout_Device opens MyBLEDeviceActivity.
     */
    private lateinit var mTv_loook: TextView

    /**
     * The two login prompts both open LoginMainActivity; onResume shows the one matching the
     * locale language.
     */
    private lateinit var mTv_login: TextView
    private lateinit var mTv_login_en: TextView
    /**
     * Shows the nickname, or the stored user name as a fallback, with phone-like values masked.
     */
    private lateinit var mTv_phone: TextView

    /**
     * Set only when the profile response has a non-empty avatar, so an earlier image stays
     * otherwise.
     */
    private lateinit var mUserPhoto:SimpleDraweeView

    /**
     * Holds the host activity from onAttach; it starts every activity and owns every toast here.
     */
    private lateinit var mContext: Context

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        StatusBarUtils.setStatusBar(activity)
        return inflater?.inflate(R.layout.fragment_userinfor, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view!!)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mContext = activity!!
    }

    /**
     * Must run before onResume, because the lateinit fields are first read there and reading them
     * unassigned throws.
     */
    private fun initView(view: View) {
        mTv_login = view.findViewById(R.id.tv_tologin)
        mTv_login_en = view.findViewById(R.id.tv_tologin_en)
        mTv_phone= view.findViewById(R.id.tv_phone)
        mLayout_unLogin = view.findViewById(R.id.layout_unlogin)
        mLayout_Login = view.findViewById(R.id.layout_login)
        mLayout_edit = view.findViewById(R.id.layout_edit)
        mLayout_Device = view.findViewById(R.id.layout_device)
        mLayout_Message = view.findViewById(R.id.layout_message)
        mLayout_about = view.findViewById(R.id.layout_about)
        mLayout_clause = view.findViewById(R.id.layout_clause)
        mLayout_quest = view.findViewById(R.id.layout_quset)
        mLayout_help = view.findViewById(R.id.layout_help)
        mLayout_set = view.findViewById(R.id.layout_set)
        mTv_loook = view.findViewById(R.id.tv_look)
        mUserPhoto=view.findViewById(R.id.im_photo)

        mTv_login_en.setOnClickListener(this)
        mTv_loook.setOnClickListener(this)
        mTv_login.setOnClickListener(this)
        mLayout_edit.setOnClickListener(this)
        mLayout_Device.setOnClickListener(this)
        mLayout_Message.setOnClickListener(this)
        mLayout_about.setOnClickListener(this)
        mLayout_clause.setOnClickListener(this)
        mLayout_quest.setOnClickListener(this)
        mLayout_help.setOnClickListener(this)
        mLayout_set.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, not only once, so returning from the login or settings screens
        // refreshes the layout.
        mIsLogin = MyApplication.getInstance().ismIsLogin()
        if (mIsLogin) {
            // Starts the asynchronous profile fetch before the layouts are switched; its results
            // arrive later on the main thread.
            netGetUserValueList()
            mLayout_Login.visibility = View.VISIBLE
            mLayout_unLogin.visibility = View.GONE
        } else {
            mLayout_Login.visibility = View.GONE
            mLayout_unLogin.visibility = View.VISIBLE
            // Only "zh" and "en" change which prompt is visible; for any other language both
            // prompts keep their previous visibility.
            val locale =
                LanguageUtil.getLocaleLanguage(mContext)
            if (TextUtils.equals(locale.language, "zh")) {
                mTv_login_en.visibility = View.GONE
                mTv_login.visibility = View.VISIBLE
            }
            if (TextUtils.equals(locale.language, "en")) {
                mTv_login_en.visibility = View.VISIBLE
                mTv_login.visibility = View.GONE
            }
        }
    }

    /**
     * Each branch starts one activity from mContext; a view with an unmatched id, or a null view,
     * does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.layout_edit -> {//编辑
                mContext.startActivity(
                    Intent(mContext, UserInforActivity::class.java)
                )
            }
            R.id.tv_tologin -> {//前往登陆
                mContext.startActivity(
                    Intent(mContext, LoginMainActivity::class.java)
                )
            }
            R.id.tv_tologin_en -> {//前往登陆
                mContext.startActivity(
                    Intent(mContext, LoginMainActivity::class.java)
                )
            }
            R.id.layout_message -> {//消息中心
                mContext.startActivity(
                    Intent(mContext, MessageListActivity::class.java)
                )
            }
            R.id.layout_device -> {//蓝牙设备
                mContext.startActivity(
                    Intent(mContext, MyBLEDeviceActivity::class.java)
                )
            }
            R.id.tv_look -> {//我的设备
                mContext.startActivity(
                    Intent(mContext, MyDeviceActivity::class.java)
                )
            }
            R.id.layout_about -> {//关于
                mContext.startActivity(
                    Intent(mContext, AboutActivity::class.java)
                )
            }
            R.id.layout_quset -> {//客户服务
                mContext.startActivity(
                    Intent(mContext, CustomerServiceActivity::class.java)
                )
            }
            R.id.layout_help -> {//帮助中心
                mContext.startActivity(
                    Intent(mContext, HelpCenterActivity::class.java)
                )
            }
            R.id.layout_clause -> {//隐私条款
                mContext.startActivity(
                    Intent(mContext, PrivacyActivity::class.java)
                )
            }
            R.id.layout_set -> {//设置
                val intent = Intent(mContext, SetActivity::class.java)
                mContext.startActivity(intent)
            }
        }

    }

    /**
     * Sends the token and user id as a multipart form and fills mTv_phone and mUserPhoto from the
     * response; onResume calls it each time a logged-in user returns.
     */
    private fun netGetUserValueList() {
        val secToken = MyApplication.getInstance().getmToken()
        val userId = MyApplication.getInstance().userId_2
        // A missing token ends the call before the progress dialog is shown, so nothing is left to
        // dismiss.
        if (null == secToken) {
            return
        }
        // Every callback below dismisses this dialog, whether the request succeeds or fails.
        showProgressDialog()
        val requestBody: MultipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("secToken", secToken)
            .addFormDataPart("userId", userId)
            .build()
        val dataService: DataServce = Retrofit.create(DataServce::class.java)
        // Subscribing on Schedulers.io() runs the request off the main thread, and observeOn makes
        // the callbacks safe to touch views.
        dataService.getUserValueList(requestBody)
            .compose(this.bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<UerInforXML>() {
                override fun onCompleted() {
                    dismissProgressDialog()
                }

                // Tries to read the error body of an HTTP failure as XML and shows its first error
                // message in a toast.
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    try {
                        // Any failure that is not an HttpException throws here and falls to the
                        // generic network-error toast below.
                        val httpException: HttpException = e as HttpException
                        val inputStream: InputStream =
                            httpException.response().errorBody().byteStream()
                        val saxHelperUtils = SaxHelperUtils()
                        SAXParserFactory.newInstance().newSAXParser().parse(inputStream, saxHelperUtils)
                        inputStream.close()
                        val errors: ArrayList<ErrResponse> = saxHelperUtils.errors
                        // If the XML parses but holds no error entries, no toast is shown at all.
                        if (errors.size > 0) {
                            val errResponse: ErrResponse = errors[0]
                            val massage: String? = errResponse.massage
                            Log.e("LOG_TAG", "massage：$massage")
                            Toast.makeText(mContext, massage, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } catch (exception: Exception) {
                        // Also reached when the error body cannot be parsed as XML.
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.toast_net_error),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }

                // Flattens the name/value list into a map, then picks the text for mTv_phone and
                // the avatar URI.
                override fun onNext(uerInforXML: UerInforXML) {
                    dismissProgressDialog()
                    val inforDetails: List<UerInforDetailXML?> = uerInforXML.inforDetail!!
                    // Entries that are null are skipped, and a later entry with the same name
                    // overwrites an earlier one.
                    val maps = HashMap<String, String?>()
                    for(i in inforDetails.indices){
                        val inforDetailXML=inforDetails.get(i)
                        if(inforDetailXML != null) {
                            if (inforDetailXML.value != null) {
                                maps.put(inforDetailXML.name!!, inforDetailXML.value)
                            } else {
                                // A null value is stored as "", so a nickname entry without a
                                // value falls through to the user-name branch below.
                                maps.put(inforDetailXML.name!!,"")
                            }
                        }
                    }
                    val nickname: String?=maps["nickname"]

                    // A non-empty nickname wins over the stored user name.
                    if (nickname != null && nickname.isNotEmpty()){
                        if (Utils.isMobilePhone(nickname)){
                            // Masking keeps the first three characters and everything from index
                            // 7, e.g. "13812345678" becomes "138" + "****" + "5678" =
                            // "138****5678"; a 12-character value keeps five trailing characters.
                            if (nickname.length >= 11){
                                val preNumber:String=nickname.substring(0,3)
                                val lastNumber:String=nickname.substring(7)
                                val sbText:String=preNumber+"****"+lastNumber
                                mTv_phone.text=sbText
                            } else {
                                // Phone-like values shorter than 11 characters are shown unmasked.
                                mTv_phone.text=nickname
                            }
                        } else {
                            mTv_phone.text=nickname
                        }
                    }else{
                        // Used when the response has no usable nickname; the same masking rule as
                        // above applies.
                        val userName=MyApplication.getInstance().userName
                        if (Utils.isMobilePhone(userName)){
                            // The null check guards against a null user name before its length is
                            // read; if it fails, the else branch sets the raw user name.
                            if (null != userName && userName.length >= 11){
                                val preNumber:String=userName.substring(0,3)
                                val lastNumber:String=userName.substring(7)
                                val sbText:String=preNumber+"****"+lastNumber
                                mTv_phone.text=sbText
                            }else{
                                mTv_phone.text=MyApplication.getInstance().userName
                            }
                        }else{
                            mTv_phone.text=MyApplication.getInstance().userName
                        }
                    }
                    val avatar: String?=maps["avatar"]
                    // A null or empty avatar leaves the current image in place.
                    if (null != avatar && avatar.length > 0){
                        mUserPhoto.setImageURI(avatar)
                    }
                }
            })
    }
}
