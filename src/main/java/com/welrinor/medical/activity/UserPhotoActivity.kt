/*
 * Shows the current avatar from the "Url" intent extra and lets the user replace it. Tapping the
 * photo, or the change icon, which forwards a click to it, opens PictureSelector, but only while
 * storage permission is held. onActivityResult processes the chosen image, previews it, saves it
 * to a file and passes that file to setPhoto. setPhoto uploads the file and, on success, hands the
 * returned URL to netSetUserAttributes, which stores it as the "avatar" attribute and then clears
 * the picker's image cache. Both requests are bound to the activity lifecycle and report failures
 * as toasts, one parsed from JSON and one from XML.
 */
package com.welrinor.medical.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.PictureManageUitls
import com.welrinor.medical.util.SaxHelperUtils
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit
import com.welrinor.medical.util.netutils.Retrofit2
import com.welrinor.medical.util.netutils.bean.AvatarDto
import com.welrinor.medical.util.netutils.bean.VerificationCodeXML
import com.facebook.drawee.view.SimpleDraweeView
import com.tbruyelle.rxpermissions.RxPermissions
import com.wildma.pictureselector.FileUtils
import com.wildma.pictureselector.PictureBean
import com.wildma.pictureselector.PictureSelector
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import javax.xml.parsers.SAXParserFactory

class UserPhotoActivity : BaseActivity(){
    private lateinit var im_photo : SimpleDraweeView
    /**
     * Starts true, so taps work before the permission result arrives; each emitted permission
     * result overwrites it.
     */
    private var mIsPermissions = true
    /**
     * Holds the extra's URL, then the local path of a picked image, then the URL returned by the
     * upload.
     */
    private lateinit var mDefaultURL:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_text_black)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_userphoto)
        // The request is asynchronous; the views below are set up without waiting for the answer.
        requestPermision()
        val url = intent.getStringExtra("Url")
        // Kotlin turns a null extra into the text "null" here.
        mDefaultURL = url.toString()
        val uri = Uri.parse(mDefaultURL)
        im_photo = findViewById(R.id.im_photo)
        im_photo.setImageURI(uri)
        im_photo.setOnClickListener {
            if (mIsPermissions) {
                selectPicture()
            } else {
                Toast.makeText(this, getString(R.string.other_permission_denied), Toast.LENGTH_SHORT).show()
            }

        }
        val im_back:ImageView = findViewById(R.id.im_back)
        im_back.setOnClickListener {
            this.finish()
        }
        val im_change:ImageView = findViewById(R.id.im_change)
        im_change.setOnClickListener {
            // Reusing the photo's click handler makes the change icon go through the same
            // permission check.
            im_photo.performClick()
        }
    }

    private fun requestPermision() {
        val instance = RxPermissions.getInstance(this)
        // requestEach emits one result per requested permission; with one permission asked, that
        // single result decides mIsPermissions.
        instance.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { permission ->
                    mIsPermissions = permission.granted
                }
    }

    private fun selectPicture() {
        PictureSelector.create(this, PictureSelector.SELECT_REQUEST_CODE).selectPicture(false)
    }

    /**
     * sdk用法拿到图片
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code and a non-null data intent gate this; resultCode is not checked.
        if (requestCode == PictureSelector.SELECT_REQUEST_CODE && data != null) {
            showProgressDialog()//弹窗
            val pictureBean: PictureBean = data.getParcelableExtra(PictureSelector.PICTURE_RESULT)
            mDefaultURL = pictureBean.uri.path
            // The processed bitmap is written to a file, and that file, not the picked uri, is
            // what gets uploaded.
            val dealWithImage = PictureManageUitls.dealWithImage(this,pictureBean.uri)
            im_photo.setImageURI(pictureBean.uri)
            val saveBitmapFile = PictureManageUitls.saveBitmapFile(dealWithImage)

            Log.e("Length", saveBitmapFile.length().toString() + "mDefaultURL:" + mDefaultURL)
            setPhoto(saveBitmapFile)
        }
    }

    /**
     * 上传接口
     */
    private fun setPhoto(file: File) {
        // Without a token the method returns before building any request.
        MyApplication.getInstance().getmToken() ?: return
        showProgressDialog()
        // The token travels as its own multipart part next to the image part.
        val sendSecToken = RequestBody.create(MediaType.parse("multipart/form-data"), MyApplication.getInstance().getmToken())
        val requestFile = RequestBody.create(MediaType.parse("image/jpg"), file)
        // The image part is named "avatar" and keeps the saved file's name.
        val body = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
        val uploadAvatar = Retrofit2.create(DataServce::class.java).uploadAvatar(sendSecToken,body)
        // bindToLifecycle ties the subscription to the activity's lifecycle, so it is unsubscribed
        // along with the activity.
        uploadAvatar.compose(this.bindToLifecycle<AvatarDto>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<AvatarDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        // The saved file is temporary and is deleted on failure as well as on
                        // success.
                        if ( file.exists()) {
                            file.delete()
                        }
                        try {
                            // This endpoint's error body is read as JSON with a "msg" key; a
                            // non-HTTP error, bad JSON or a missing key falls through to the
                            // system error toast.
                            val string = (e as HttpException).response().errorBody().string()
                            val jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            Toast.makeText(this@UserPhotoActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e1: Exception) {
                            Toast.makeText(this@UserPhotoActivity, getString(R.string.toast_error_system), Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onNext(avatarDto: AvatarDto) {
                        // The server URL replaces the local path, so the attribute update stores
                        // the hosted address.
                        mDefaultURL = avatarDto.data.url
                        Log.e("Length", mDefaultURL)
                        if ( file.exists()) {
                            file.delete()
                        }
                        // Starts the second request, which shows its own progress dialog; the
                        // upload's onCompleted dismisses the dialog again afterwards.
                        netSetUserAttributes("avatar" ,mDefaultURL)
                    }

                })

    }
    /**
     * 设置用户属性
     */
    private fun netSetUserAttributes(key:String ,value:String) {
        val token = MyApplication.getInstance().getmToken() ?: return
        val userId2 = MyApplication.getInstance().getUserId_2()
        showProgressDialog()

        val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("secToken", token)
                .addFormDataPart("userId",userId2)
                .addFormDataPart("name", key)
                .addFormDataPart("value", value)
                .build()
        val userAttribute = Retrofit.create(DataServce::class.java).setUserAttribute(requestBody)

        // Unlike the nickname screen, this update is also bound to the lifecycle.
        userAttribute.compose(this.bindToLifecycle<VerificationCodeXML>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<VerificationCodeXML>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()

                        try {
                            // Error parsing mirrors the nickname screen: the XML body goes through
                            // a SAX handler, and a failed cast or parse shows the network error
                            // toast.
                            val inputStream = (e as HttpException).response().errorBody().byteStream()
                            val handler = SaxHelperUtils()
                            val factory = SAXParserFactory.newInstance()
                            val parser = factory.newSAXParser()
                            parser.parse(inputStream, handler)
                            inputStream.close()
                            val errors = handler.errors
                            if (errors.size > 0) {
                                val errResponse = errors[0]
                                val massage = errResponse.getMassage()
                                Log.e("LOG_TAG", "massage：$massage")
                                Toast.makeText(this@UserPhotoActivity,massage, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@UserPhotoActivity, getString(R.string.toast_net_error),Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onNext(verificationCodeXML: VerificationCodeXML) {
                        // The picker's cached images are cleared only once the avatar URL has been
                        // saved, not after the upload alone.
                        FileUtils.deleteAllCacheImage(this@UserPhotoActivity)
                        dismissProgressDialog()
                    }

                })
    }

}
