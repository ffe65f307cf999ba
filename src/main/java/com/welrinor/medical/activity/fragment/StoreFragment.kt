/*
 * Shows a paged product list for one of two category tabs, optionally narrowed by a query typed
 * into the search box. initView wires the tab clicks, the keyboard search action, pull-to-refresh
 * and load-more, and each of them sets mCurrentPage before calling getProductList or
 * storeProductSearch. Both functions fetch a ProductListDto through Retrofit and RxJava and write
 * the products into mData, the list the adapter draws. mShownSearch records which of the two
 * sources load-more should continue. The first load comes from the simulated tab click at the end
 * of initView.
 */
package com.welrinor.medical.activity.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrinor.medical.R
import com.welrinor.medical.activity.StoreDeviceDetailActivity
import com.welrinor.medical.adapter.CommonAdapter
import com.welrinor.medical.adapter.ViewHolder
import com.welrinor.medical.base.BaseFragment
import com.welrinor.medical.util.StatusBarUtils
import com.welrinor.medical.util.netutils.CommonSubscriber
import com.welrinor.medical.util.netutils.DataServce
import com.welrinor.medical.util.netutils.Retrofit2
import com.welrinor.medical.util.netutils.bean.ProductListDto

import org.json.JSONObject

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class StoreFragment  : BaseFragment() {
    private lateinit var mAcupuncture: LinearLayout
    /**
     * Category sent with every list and search request. Only the two tab clicks change it, and its
     * starting value matches the tab that initView clicks to make the first load.
     */
    private var mType = "脉冲理疗"
    private var mShownSearch: String? = null // the search whose pages the list shows; null for the tab's list
    private lateinit var mIm_search: ImageView
    private lateinit var mEdit_search: EditText
    private lateinit var mCosmetology: LinearLayout
    private lateinit var mRecycle: RecyclerView
    private lateinit var mAdapter: CommonAdapter<ProductListDto.DataBean.ProductsBean>
    /**
     * One-based page sent to the server. onNext reads it to choose between replacing and
     * appending, so it must be set before a request starts.
     */
    private var mCurrentPage = 1
    private lateinit var mRefresh: SwipeRefreshLayout
    /**
     * Passed to the adapter's constructor as its backing list. setData and the item click both
     * index into it by position.
     */
    private val mData = ArrayList<ProductListDto.DataBean.ProductsBean>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        StatusBarUtils.setStatusBarColor(activity, R.color.color_action_bg)
        return inflater.inflate(R.layout.fragment_store, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    override fun onResume() {
        super.onResume()
        // Clearing the box runs on every resume, but it does not reset mShownSearch or reload. A
        // list loaded for an earlier query stays on screen with an empty box.
        mEdit_search.setText("")
    }

    private fun initView(view: View) {
        mCosmetology = view.findViewById(R.id.layout_cosmetology)
        mAcupuncture = view.findViewById(R.id.layout_acupuncture)
        mIm_search = view.findViewById(R.id.im_search)
        mEdit_search = view.findViewById(R.id.ed_search)

        mRecycle = view.findViewById(R.id.recycle_list)

        // The lambda returns true in every case, so every editor action is consumed, including
        // ones that start no search.
        mEdit_search.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            //当actionId == XX_SEND 或者 XX_DONE时都触发
            //或者event.getKeyCode == ENTER 且 event.getAction == ACTION_DOWN时也触发
            //注意，event 可能为 null，需要先判断
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && event.action == KeyEvent.ACTION_DOWN) {
                val searchContent = mEdit_search.text.toString().replace("", "")
                // The page is reset before searching so the first result page replaces the list.
                // Recording the query lets load-more fetch further pages of the same search. An
                // empty query is still sent.
                mCurrentPage = 1
                mShownSearch = searchContent
                storeProductSearch(searchContent)
            }
            true
        })

        mCosmetology.setOnClickListener {
            // Switching tabs starts again at page 1. getProductList clears mShownSearch, so any
            // search shown before is dropped.
            mType = "医美理疗"
            mCurrentPage = 1

            getProductList()
        }

        mAcupuncture.setOnClickListener {
            mType = "脉冲理疗"
            mCurrentPage = 1
            getProductList()
        }

        // Each row is bound from mData[position], not from the bean argument. A null field is
        // skipped, which leaves whatever the row's view already held.
        mAdapter = object : CommonAdapter<ProductListDto.DataBean.ProductsBean>(activity, R.layout.item_fragment_store, mData) {
            override fun setData(holder: ViewHolder, productsBean: ProductListDto.DataBean.ProductsBean, position: Int) {

                val imPhoto = holder.itemView.findViewById<ImageView>(R.id.im_photo)
                val tvName = holder.itemView.findViewById<TextView>(R.id.tv_name)
                val tvValue = holder.itemView.findViewById<TextView>(R.id.tv_position_value)

                var photoUrl = mData[position].avatar
                if (photoUrl != null) {
                    imPhoto.setImageURI(Uri.parse(photoUrl))
                }

                var positionValue = mData[position].place
                if (positionValue != null) {
                    tvValue.setText(positionValue)
                }

                var positionName = mData[position].name
                if (positionName != null) {
                    tvName.setText(positionName)
                }
            }

        }

        // Load-more advances the page counter before fetching the next page of the list shown (the
        // tab's, or a search's). Tab clicks, pull-to-refresh and a new search reset it to 1.
        mAdapter.setLoadMoreAction(mRecycle) {
            // For example, with page 1 of the tab list shown, the counter becomes 2 and
            // getProductList appends page 2 below the rows already there.
            mCurrentPage++
            val search = mShownSearch
            if (search == null) getProductList() else storeProductSearch(search)
        }

        mAdapter.setOnItemClickListener(Action1 { position ->
            val dataDTO = mData[position]
            val id = dataDTO.id
            val intent = Intent(activity, StoreDeviceDetailActivity::class.java)
            intent.putExtra("type", "storeFragment")
            intent.putExtra("id", id)
            startActivity(intent)
        })

        mRecycle.adapter = mAdapter

        mRefresh = view.findViewById(R.id.layout_refresh)
        mRefresh.setOnRefreshListener {
            // 重新刷新列表
            mCurrentPage = 1
            getProductList()
        }
        // Runs the acupuncture listener, which sets mType and loads page 1. It must come after
        // mRefresh is assigned, because the request toggles its spinner.
        mAcupuncture.performClick()
    }

    private fun getProductList() {
        // Cleared here so that a load-more after a tab click or a refresh continues the tab list
        // and not an earlier search.
        mShownSearch = null
        // The page goes as a string, followed by fixed arguments and the category. bindToLifecycle
        // ties the request to the fragment's lifecycle, and the spinner is shown on subscribe and
        // hidden on unsubscribe.
        Retrofit2.create(DataServce::class.java).getAllProduct(mCurrentPage.toString(), "5", "2", "0", mType)
                .compose(bindToLifecycle()).doOnSubscribe {
                    mRefresh.isRefreshing = true
                }.doOnUnsubscribe {
                    mRefresh.isRefreshing = false
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Errors are read as an HttpException whose body is JSON with "code" and
                    // "msg". Any other failure (no connection, another body, a missing key) shows
                    // the generic system-error toast instead.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            var httpException = e as HttpException
                            val errorBody = httpException.response().errorBody()
                            val string = errorBody.string()
                            var jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            if (TextUtils.equals(jsonObject.getString("code"), "2003")) {
                            }
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(activity, getString(R.string.toast_error_system), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(productsDto: ProductListDto) {
                        // Code 2000 means success: the first page replaces the list, a later page
                        // is added below it. Any other code shows the server's msg.
                        if (productsDto.code == 2000) {
                            // On page 1 the old rows are cleared first. On page 3, for example,
                            // the new products are appended after the rows from pages 1 and 2.
                            if (mCurrentPage == 1) mData.clear()
                            mData.addAll(productsDto.data.products)
                            mAdapter.notifyDataSetChanged()
                        } else {
                            Toast.makeText(activity, productsDto.msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private fun storeProductSearch(searchContent: String) {
        // Unlike the tab list, a search also shows a progress dialog. It is dismissed in
        // onCompleted, in onError and at the end of onNext.
        showProgressDialog()
        Retrofit2.create(DataServce::class.java)
                .storeProductSearch(mCurrentPage.toString(), "5", mType, searchContent, "0", "0")
                .compose(bindToLifecycle()).doOnSubscribe {
                    mRefresh.isRefreshing = true
                }.doOnUnsubscribe {
                    mRefresh.isRefreshing = false
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // Handles failures the same way as getProductList: the msg from an HTTP error
                    // body, or the generic system-error toast when that cannot be read.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()

                        try {
                            var httpException = e as HttpException
                            val errorBody = httpException.response().errorBody()
                            val string = errorBody.string()
                            var jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            if (TextUtils.equals(jsonObject.getString("code"), "2003")) {
                            }
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(activity, getString(R.string.toast_error_system), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(productsDto: ProductListDto) {
                        if (productsDto.code == 2000) {
                            // Same rule as the tab list: page 1 replaces the shown rows, and a
                            // later page is added below them.
                            if (mCurrentPage == 1) mData.clear()
                            mData.addAll(productsDto.data.products)
                            mAdapter.notifyDataSetChanged()
                        } else {
                            Toast.makeText(activity, productsDto.msg, Toast.LENGTH_SHORT).show()
                        }
                        // Dismissed here as well as in onCompleted, so the dialog closes as soon
                        // as a result has been handled.
                        dismissProgressDialog()
                    }

                })
    }
}
