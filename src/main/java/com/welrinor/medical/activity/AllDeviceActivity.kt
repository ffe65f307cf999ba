/*
 * Shows a paged list of products fetched from a server, filtered by one of three tabs and
 * optionally by a search term typed into a text field. Startup wires the views and then clicks the
 * "all" tab. Each tab click, pull-to-refresh or search resets mCurrentPage to 1 and calls
 * getProductList or getProductSearch. Reaching the list's end advances the page and repeats
 * whichever request mSearchShown selects. Both requests share mCurrentPage, mType and mData. Their
 * onNext reads mCurrentPage to choose between replacing and appending, so the page must be set
 * before each request is made.
 */
package com.welrinor.medical.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrinor.medical.R
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseActivity
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit2
import com.welrinor.medical.util.netutils.bean.ProductListDto
import com.welrinor.medical.util.netutils.bean.ProductListDto.DataBean.ProductsBean

import org.json.JSONObject

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

class AllDeviceActivity : BaseActivity(), View.OnClickListener {
    /**
     * The tab currently drawn in the highlight color. It starts as mTv_all, so the first click on
     * "all" finds no other tab to reset.
     */
    private lateinit var mTvPreClick: TextView
    /**
     * Backing list for the adapter. The adapter's setData and the item click handler read it by
     * position, so it changes only in onNext, followed by notifyDataSetChanged.
     */
    private val mData = ArrayList<ProductsBean>()
    private lateinit var mTv_all: TextView
    private lateinit var mTv_acupuncture: TextView
    private lateinit var mTv_cosmetology: TextView
    private lateinit var mEd_search: EditText
    private lateinit var mRecycle: RecyclerView
    private lateinit var mRefresh: SwipeRefreshLayout
    /**
     * One-based page of the list being shown. It is reset to 1 by tabs, refresh and search, and
     * raised by one on each load-more.
     */
    private var mCurrentPage: Int = 1
    /**
     * Category sent with both requests, so a search stays within the selected tab. The empty
     * string set by the "all" tab selects no single category.
     */
    private var mType: String = ""
    private var mSearchShown = false // the list shows a search's pages, not the tab's
    private lateinit var mAdapter: CommonAdapter<ProductsBean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this, R.color.color_white)
        StatusBarUtils.StatusBarLightMode(this)
        setContentView(R.layout.activity_alldevice)
        initView()
    }

    /**
     * Must run after setContentView, since every findViewById here expects the layout inflated in
     * onCreate.
     */
    private fun initView() {
        mEd_search = findViewById(R.id.ed_search)
        mTv_all = findViewById(R.id.tv_all)
        mTv_all.setOnClickListener(this)
        mTv_acupuncture = findViewById(R.id.tv_acupuncture)
        mTv_acupuncture.setOnClickListener(this)
        mTv_cosmetology = findViewById(R.id.tv_cosmetology)
        mTv_cosmetology.setOnClickListener(this)
        mRecycle = findViewById(R.id.recycle_list)
        mRefresh = findViewById(R.id.layout_refresh)
        mTvPreClick = mTv_all
        findViewById<ImageView>(R.id.im_back).setOnClickListener(this)
        mEd_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action is handled; returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 先隐藏键盘
                    (v!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(v.windowToken, 0)
                    //搜索，进行自己要的操作...
                    mCurrentPage = 1
                    // Set before the request so that a later load-more pages through search
                    // results rather than the tab's list.
                    mSearchShown = true
                    getProductSearch()
                    return true
                }
                return false
            }
        })

        // Binds each row from mData, setting photo, place and name only when that field is
        // non-null.
        mAdapter = object : CommonAdapter<ProductsBean>(
                this,
                R.layout.item_activity_alldevice,
                mData) {
            override fun setData(holder: ViewHolder, productsBean: ProductsBean, position: Int) {
                val photo = holder.itemView.findViewById<ImageView>(R.id.im_photo)
                val name = holder.itemView.findViewById<TextView>(R.id.tv_name)
                val position_value = holder.itemView.findViewById<TextView>(R.id.tv_position_value)
                val url = mData[position].avatar
                if (url != null) {
                    photo.setImageURI(Uri.parse(url))
                }
                val posi_value = mData[position].place
                if (posi_value != null) {
                    position_value.setText(posi_value)
                }
                val n = mData[position].name
                if (n != null) {
                    name.setText(n)
                }
            }
        }

        // Called when the list reaches its end. It advances the page before requesting the next page
        // of the list shown (the tab's, or the search's).
        mAdapter.setLoadMoreAction(mRecycle, object : Action0 {
            override fun call() {
                mCurrentPage++
                if (mSearchShown) getProductSearch() else getProductList()
            }
        })
        // Opens the detail screen for the tapped product, passing its id and a fixed "type" extra
        // of "alldevice".
        mAdapter.setOnItemClickListener(object : Action1<Int> {
            override fun call(position: Int?) {
                var id = mData[position!!].id
                val intent = Intent(this@AllDeviceActivity, StoreDeviceDetailActivity::class.java)
                intent.putExtra("type", "alldevice")
                intent.putExtra("id", id)
                startActivity(intent)
            }
        })
        mRecycle.setAdapter(mAdapter)
        mRefresh = findViewById(R.id.layout_refresh)
        // A pull always reloads page 1 of the tab's list. Because getProductList clears
        // mSearchShown, a refresh during a search returns to tab mode.
        mRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mCurrentPage = 1
                getProductList()
            }
        })
        // Runs the "all" branch of onClick, which sets the tab's color and loads the first page,
        // so the list is filled on start.
        mTv_all.performClick()
    }

    /**
     * Page 1 is set before the branch, so every tab click (and the back button, harmlessly)
     * restarts paging.
     */
    override fun onClick(v: View?) {
        mCurrentPage = 1 // a tab lists its type from the first page
        when (v?.id) {
            R.id.im_back -> {
                finish()
            }
            R.id.tv_all -> {
                // The "all" tab clears mType, so the list holds every type.
                mType = ""
                getProductList()
                mTv_all.setTextColor(resources.getColor(R.color.color_main))
                // The previous tab is reset to the normal text color only when it differs, so
                // clicking the already highlighted tab keeps its color.
                if (mTvPreClick != v!!) {
                    mTvPreClick.setTextColor(resources.getColor(R.color.color_text_content))
                }
                mTvPreClick = v as TextView

            }
            R.id.tv_acupuncture -> {
                // Tabs other than "all" send a fixed category string as mType.
                mType = "脉冲理疗"
                getProductList()
                mTv_acupuncture.setTextColor(resources.getColor(R.color.color_main))
                if (mTvPreClick != v!!) {
                    mTvPreClick.setTextColor(resources.getColor(R.color.color_text_content))
                }
                mTvPreClick = v as TextView
            }
            R.id.tv_cosmetology -> {
                mType = "医美理疗"
                getProductList()
                mTv_cosmetology.setTextColor(resources.getColor(R.color.color_main))
                if (mTvPreClick != v!!) {
                    mTvPreClick.setTextColor(resources.getColor(R.color.color_text_content))
                }
                mTvPreClick = v as TextView
            }
        }

    }


    /**
     * Clears mSearchShown first, so any later load-more continues this tab list and not an earlier
     * search.
     */
    private fun getProductList() {
        mSearchShown = false
        showProgressDialog()
        val retrofit2 = Retrofit2.create(DataServce::class.java)
        // The page number is sent as a string, with the tab chosen in mType. The other arguments
        // are fixed values.
        val allProduct = retrofit2.getAllProduct(
                mCurrentPage.toString(),
                "5",
                "2",
                "0",
                mType)

        // The refresh spinner is shown when the request is subscribed and hidden when it
        // unsubscribes. The progress dialog is dismissed separately in each callback. Results are
        // observed on the main thread so onNext can change mData and the adapter.
        allProduct.compose(bindToLifecycle<ProductListDto>())
                .doOnSubscribe(object : Action0 {
                    override fun call() {
                        mRefresh.isRefreshing = true
                    }
                })
                .doOnUnsubscribe(object : Action0 {
                    override fun call() {
                        mRefresh.isRefreshing = false
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // A toast appears only for an HttpException whose error body is JSON
                    // containing "msg". Any other failure, including the cast itself, is caught
                    // and ignored.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val s = (e as HttpException).response().errorBody().string()
                            val msg = JSONObject(s).getString("msg")
                            Toast.makeText(this@AllDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (exception: Exception) {

                        }
                    }

                    override fun onNext(productsDto: ProductListDto) {
                        // Code 2000 means success. The first page replaces the list, a later page
                        // is added below it; null data or products add nothing.
                        if (productsDto.code == 2000) {
                            // For example, with page 1 loaded, a load-more sets mCurrentPage to 2;
                            // this check then skips the clear, so page 2's items are appended
                            // after page 1's.
                            if (mCurrentPage == 1) mData.clear()
                            if (productsDto.data != null && productsDto.data.products != null) {
                                mData.addAll(productsDto.data.products)
                            }
                            mAdapter.notifyDataSetChanged()
                        } else {
                            val msg = productsDto.msg
                            Toast.makeText(this@AllDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        dismissProgressDialog()
                    }
                })
    }
    /**
     * Does not set mSearchShown itself. The search action sets it before the first call, and
     * load-more calls this only while it is true.
     */
    private fun getProductSearch() {
        showProgressDialog()
        // The text is read on every call, so each load-more page uses whatever the field holds at
        // that moment.
        val name = mEd_search.text.toString()
        val retrofit2 = Retrofit2.create(DataServce::class.java)
        // Argument order differs from getAllProduct: page, the fixed "5", mType and the search
        // text come before the two fixed values.
        val allProduct = retrofit2.productSearch(
                mCurrentPage.toString(),
                "5",
                mType,
                name,
                "2",
                "0"
        )
        allProduct.compose(bindToLifecycle<ProductListDto>())
                .doOnSubscribe(object : Action0 {
                    override fun call() {
                        mRefresh.isRefreshing = true
                    }
                })
                .doOnUnsubscribe(object : Action0 {
                    override fun call() {
                        mRefresh.isRefreshing = false
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // As in getProductList, a message is shown only from a JSON HTTP error body. A
                    // missing "msg" or "code", or a non-HTTP error, ends in the empty catch.
                    override fun onError(e: Throwable) {
                        try {
                            dismissProgressDialog()
                            val string = (e as HttpException).response().errorBody().string()
                            val jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            val code = jsonObject.getString("code")
                            if (TextUtils.equals(code, "2003")) {

                            }
                            Toast.makeText(this@AllDeviceActivity, msg, Toast.LENGTH_SHORT).show()

                        } catch (exception: Exception) {

                        }

                    }

                    // Same handling as getProductList: code 2000 on page 1 replaces the list, and
                    // a later page appends to it. Any other code shows the server's msg and keeps
                    // the current list.
                    override fun onNext(productsDto: ProductListDto) {
                        if (productsDto.code == 2000) {
                            if (mCurrentPage == 1) mData.clear()
                            if (productsDto.data != null && productsDto.data.products != null) {
                                mData.addAll(productsDto.data.products)
                            }
                            mAdapter.notifyDataSetChanged()
                        } else {
                            val msg = productsDto.msg
                            Toast.makeText(this@AllDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        dismissProgressDialog()
                    }
                })
    }
}
