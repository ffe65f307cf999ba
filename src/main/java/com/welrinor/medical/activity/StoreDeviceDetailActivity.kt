/*
 * Shows a product detail screen: it reads an "id" extra, asks DataServce.getById for the product
 * and, when the response code is 2000, fills the type, name and description texts, a zoomable
 * detail image and an image banner. The response also sets jdLink, tianLink and mTid, which the
 * click handlers read later, so the store and add buttons only act after the load has set them and
 * show a toast before then. The add button is visible only when the "type" extra is "alldevice".
 * addDevice sends the login token, the id and mTid to getUserAdd and, on success, restarts this
 * screen with the same extras. Both requests show a failed HTTP call as a toast with the server's
 * "msg" when the error body can be read.
 */
package com.welrinor.medical.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.welrinor.medical.Custome.PicassoDecoder
import com.welrinor.medical.Custome.PicassoRegionDecoder
import com.welrinor.medical.MyApplication
import com.welrinor.medical.R
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit2
import com.welrinor.medical.util.netutils.bean.AddDeviceDto
import com.welrinor.medical.util.netutils.bean.ProductDetailDto
import com.bumptech.glide.Glide
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory
import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder
import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder
import com.donkingliang.banner.CustomBanner
import com.squareup.okhttp.OkHttpClient
import com.squareup.picasso.Picasso
import org.json.JSONObject
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import java.util.ArrayList

class StoreDeviceDetailActivity :BaseActivity(){
    private lateinit var mBanner:CustomBanner<String>
    private lateinit var mTv_fit:TextView
    private lateinit var mTv_name:TextView
    private lateinit var mTv_value:TextView
    private  lateinit var mLyout_jd:RelativeLayout
    private lateinit var mLyout_tian:RelativeLayout
    /**
     * Product tid from the detail response; it stays empty until onNext sets it, and the add click
     * checks for empty before calling addDevice.
     */
    var mTid =""
    private lateinit var mLayout_add:RelativeLayout
    /**
     * Built with "" + the extra, so a missing "type" extra becomes the text "null" rather than a
     * null value; only the exact text "alldevice" shows the add button.
     */
    private lateinit var mAction :String
    /**
     * Image URLs for the banner; they are cleared and refilled on each successful load, so a
     * second response cannot append duplicates.
     */
    val mBannerData = ArrayList<String>()
    private lateinit var mIm_detail : SubsamplingScaleImageView
    private var height = 0
    /**
     * Store links from the response; each stays empty when the response has null for it, and its
     * click handler then shows the link toast instead of opening a browser.
     */
    var jdLink = ""
    var tianLink = ""
    private lateinit var mLyout_action:LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storedevicedetail)
        StatusBarUtils.transparencyBar(this,true)
        StatusBarUtils.StatusBarLightMode(this)
        initView()
        initData()
    }
    private fun initView() {
        mBanner = findViewById(R.id.banner)
        mLyout_jd = findViewById(R.id.layout_jd)
        mLyout_tian = findViewById(R.id.layout_tian)
        mTv_fit = findViewById(R.id.tv_fit)
        mTv_name = findViewById(R.id.tv_name)
        mTv_value = findViewById(R.id.tv_value)
        mIm_detail = findViewById(R.id.im_detail)
        mLayout_add = findViewById(R.id.layout_add)
        mLyout_action = findViewById(R.id.layout_action)
        mAction=""+intent.getStringExtra("type")
        // Min and max scale are both 1.4, so the detail image shows at a fixed 1.4 zoom and cannot
        // be pinched in or out.
        mIm_detail.setMinScale(1.4f)
        mIm_detail.setMaxScale(1.4f)
        // Default display height in pixels, or 0 when the WindowManager or its display cannot be
        // obtained.
        height=ContextCompat.getSystemService(this,WindowManager::class.java)?.defaultDisplay?.height ?: 0
        mIm_detail.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        findViewById<ImageView>(R.id.im_back).setOnClickListener {
            finish()
        }
        if (TextUtils.equals(mAction,"alldevice")) {
            mLayout_add.visibility = View.VISIBLE
        }else{
            mLayout_add.visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.layout_add).setOnClickListener {
            if(!TextUtils.equals("",mTid)) {
                addDevice()
            }else{
                Toast.makeText(this,getString(R.string.toast_repose),Toast.LENGTH_SHORT).show()
            }
        }
        mLyout_jd.setOnClickListener {
            if(!TextUtils.equals("",jdLink)) {
                // Any non-empty link is parsed and opened with ACTION_VIEW, so the system picks
                // the app that handles the URI.
                val uri = Uri.parse(jdLink)
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                startActivity(intent)
            }else{
                Toast.makeText(this,getString(R.string.toast_link),Toast.LENGTH_SHORT).show()
            }
        }
        mLyout_tian.setOnClickListener {
            if(!TextUtils.equals("",tianLink)) {
            val uri = Uri.parse(tianLink)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            startActivity(intent)
            }else{
                Toast.makeText(this,getString(R.string.toast_link),Toast.LENGTH_SHORT).show()
            }
        }
    }
    private fun initData() {
        showProgressDialog()
        val picasso = Picasso.with(this)
        val id =intent.getStringExtra("id")
        // A null "id" extra is still passed on as the id.
        Retrofit2.create(DataServce::class.java).getById(id)
            .compose(this.bindToLifecycle<ProductDetailDto>())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CommonSubscriber<ProductDetailDto>() {
                override fun onCompleted() {
                    dismissProgressDialog()
                }
                override fun onError(e: Throwable) {
                    dismissProgressDialog()
                    // The error body is parsed as JSON and must contain "msg", whose text is shown
                    // as the toast. Any other failure (no network, another body) shows the network
                    // error.
                    try {
                        val httpException = e as HttpException
                        val servceCode = httpException.response().errorBody().string()
                        val obj = JSONObject(servceCode);
                        val msg = obj.getString("msg")
                        // The value is not used, but a body without "code" also throws here, so it
                        // ends in the network error toast.
                        obj.getString("code")
                        Toast.makeText(this@StoreDeviceDetailActivity, msg, Toast.LENGTH_SHORT).show()
                    } catch (exception: Exception) {
                        Toast.makeText(this@StoreDeviceDetailActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                    }
                }
                @SuppressLint("WrongConstant")
                override fun onNext(productsDto: ProductDetailDto) {
                    val code = productsDto.code
                    // 2000 is the success code; any other code shows the response's own msg and
                    // leaves the views unchanged.
                    if(code ==2000){
                        mBannerData.clear()
                        val data = productsDto.data
                        if(data.jdLink != null){
                            jdLink=  data.jdLink
                        }
                        if(data.tmLink != null){
                            tianLink=  data.tmLink
                        }
                        val images = data.images
                        mTv_fit.text = data.type
                        mTv_name.text = data.name
                        mTv_value.text = data.description
                        val detailImages = data.detailImages
                        mTid =data.tid
                        // The detail image is loaded through Picasso instead of the default decoders
                        mIm_detail.setBitmapDecoderFactory(object : DecoderFactory<ImageDecoder> {
                            override fun make(): ImageDecoder {
                                return PicassoDecoder("test",picasso)
                            }
                        })
                        mIm_detail.setRegionDecoderFactory(object : DecoderFactory<ImageRegionDecoder> {
                            override fun make(): ImageRegionDecoder {
                                return PicassoRegionDecoder(OkHttpClient())
                            }
                        }
                        )
                        // An empty detailImages list returns here, so neither the detail image nor
                        // the banner is set from this response, and the dismiss at the end of
                        // onNext is skipped.
                        if (detailImages.size == 0){
                            return
                        }
                        mIm_detail.setImage(ImageSource.uri(detailImages[0]));
                        mBannerData.addAll(images)
                        // createView builds one CENTER_CROP ImageView per page, and updateUI loads
                        // that page's URL into it with Glide; the banner is given mBannerData as
                        // its page list.
                        mBanner.setPages(object : CustomBanner.ViewCreator<String> {
                            override fun createView(context: Context, position: Int): View {
                                val imageView = ImageView(context)
                                imageView.scaleType =ImageView.ScaleType.CENTER_CROP
                                return imageView
                            }
                            override fun updateUI(context: Context, view: View, position: Int, data: String) {
                                Glide.with(context).load(data).into(view as ImageView)
                            }
                        }, mBannerData)
                    }else{
                        Toast.makeText(this@StoreDeviceDetailActivity, productsDto.msg, Toast.LENGTH_SHORT).show()
                    }

                    // Reached only on a non-2000 code or after the banner is set.
                    dismissProgressDialog()
                }
            })
    }
    private fun addDevice() {
        val token =MyApplication.getInstance().getmToken()
        val id = intent.getStringExtra("id")
        // Without a token or an id the click does nothing, with no request and no toast.
        if (token != null && id != null) {
            showProgressDialog()
            // mTid is not empty here, because the add click calls addDevice only after the detail
            // load has set it.
            Retrofit2.create(DataServce::class.java).getUserAdd(token,id,mTid)
                .compose(this.bindToLifecycle<AddDeviceDto>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<AddDeviceDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val httpException = e as HttpException
                            val servceCode = httpException.response().errorBody().string()
                            val obj = JSONObject(servceCode);
                            val msg = obj.getString("msg")
                            val code = obj.getString("code")
                            if(TextUtils.equals(code,"2003")){
                            }
                            // Any HTTP error body that has both "msg" and "code" shows its msg,
                            // whatever the code is.
                            Toast.makeText(this@StoreDeviceDetailActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (exception: Exception) {
                            Toast.makeText(this@StoreDeviceDetailActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                    @SuppressLint("WrongConstant")
                    override fun onNext(addDeviceDto: AddDeviceDto) {
                        // The server msg is shown and the screen restarts whatever code the
                        // response carries, because onNext here does not check it.
                        val msg = addDeviceDto.msg
                        Toast.makeText(this@StoreDeviceDetailActivity, msg, Toast.LENGTH_SHORT).show()
                        val intent =Intent(this@StoreDeviceDetailActivity, StoreDeviceDetailActivity::class.java)
                                .putExtras(this@StoreDeviceDetailActivity.intent)
                        // The new start carries this screen's extras, so it shows the product just
                        // added. CLEAR_TASK without NEW_TASK clears nothing, so this screen closes
                        // itself and the new one takes its place.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        // This screen finishes right after starting the new one, so only the
                        // restarted copy stays on the back stack.
                        finish()
                    }
            })
        }
    }
}
