/*
 * Shows the user's own products in a paged, swipeable list, split into two tabs by a type value,
 * with keyword search, tap-to-open detail and swipe-to-delete. A tab click or the search action
 * sets mCurrentPage to 1 and requests pages of five through DataServce. Load-more adds one to the
 * page and repeats whichever request mShownSearch points to. All three requests share the token
 * check, the progress dialog and the error toast. Their results go into mData, which the adapter,
 * the item click and the delete menu all index by position. onResume clears the search box and
 * clicks the acupuncture tab, so each return to the screen reloads the first page of that tab.
 */
package com.welrinor.medical.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.welrinor.medical.MyApplication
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
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import org.json.JSONObject
import retrofit2.adapter.rxjava.HttpException
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

/**
 * Every request first needs a token from MyApplication; without one nothing is sent, no dialog
 * appears and the list keeps its contents.
 */
class MyDeviceActivity : BaseActivity() {

    private lateinit var mIm_search: ImageView
    private lateinit var mEdit_search: EditText
    private lateinit var mCosmetology: LinearLayout
    private lateinit var mAcupuncture: LinearLayout
    /**
     * Sent as the type filter with both list and search requests; only the two tab click listeners
     * change it, and this default matches the tab clicked in onResume.
     */
    private var mType: String = "脉冲理疗"
    private var mShownSearch: String? = null // the search whose pages the list shows; null for the tab's list

    private lateinit var mRecyclerView: SwipeRecyclerView

    /**
     * This 1-based page number is shared by the list, the search and load-more; a fresh list or
     * search resets it to 1 before sending, and the page size is always "5".
     */
    private var mCurrentPage = 1
    private lateinit var mAdapter: CommonAdapter<ProductsBean>
    /**
     * This is the same list the adapter binds from, and row binding, item clicks and the swipe
     * delete all read it by position, so each change to it is followed by notifyDataSetChanged.
     */
    private val mData = ArrayList<ProductsBean>()

    private lateinit var mTv_add :TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarColor(this,R.color.color_action_bg)
        StatusBarUtils.StatusBarDarkMode(this,3);
        setContentView(R.layout.activity_mydevice)
        // initView must run before onResume, because onResume uses the lateinit mEdit_search and
        // mAcupuncture that initView assigns.
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Clearing the text does not reset mShownSearch itself; the click below does, because
        // getProductList sets it to null.
        mEdit_search.setText("")
        // performClick runs the listener set in initView, so every resume replaces any search
        // results with page 1 of that tab.
        mAcupuncture.performClick()
    }

    private fun initView() {
        mCosmetology = findViewById(R.id.layout_cosmetology)
        mAcupuncture = findViewById(R.id.layout_acupuncture)
        mIm_search = findViewById(R.id.im_search)
        mEdit_search = findViewById(R.id.ed_search)
        mRecyclerView = findViewById(R.id.recycle_list)
        mTv_add = findViewById(R.id.tv_add)
        findViewById<ImageView>(R.id.im_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        mTv_add.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MyDeviceActivity,AllDeviceActivity::class.java)
                startActivity(intent)
            }

        })

        mEdit_search.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Send or done IME actions and a hardware Enter key-down all start a search; the
                // method returns true for every editor action, matched or not.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE || event != null && KeyEvent.KEYCODE_ENTER == event.keyCode && KeyEvent.ACTION_DOWN == event.action) {
                    var mSearchKey = mEdit_search.text.toString().replace("", "")
                    // The search keeps the current tab type and starts from the first page.
                    mCurrentPage = 1
                    mShownSearch = mSearchKey
                    // The search sends the current mType, so results stay within the tab that was
                    // selected.
                    getProductSearch(mSearchKey)
                }
                return true
            }

        })

        // Switching tabs also drops any shown search, since getProductList clears mShownSearch,
        // and page 1 then replaces mData in onNext.
        mCosmetology.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mType = "医美理疗"
                mCurrentPage = 1
                getProductList()
            }
        })

        mAcupuncture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mType = "脉冲理疗"
                mCurrentPage = 1
                getProductList()
            }
        })

        // Each row is filled from mData by position; a null avatar, place or name leaves that view
        // unchanged.
        mAdapter = object : CommonAdapter<ProductsBean>(this, R.layout.item_fragment_store, mData) {
            override fun setData(holder: ViewHolder, productsBean: ProductsBean, position: Int) {
                val photo = holder.itemView.findViewById<ImageView>(R.id.im_photo)

                val tvName = holder.itemView.findViewById<TextView>(R.id.tv_name)
                val tvPositionValue = holder.itemView.findViewById<TextView>(R.id.tv_position_value)

                mData[position]?.avatar?.let { photo.setImageURI(Uri.parse(it)) }
                mData[position]?.place?.let { tvPositionValue.text = it }
                mData[position]?.name?.let { tvName.text = it }
            }
        }

        // Load-more asks for the next page of the list shown (the tab's, or a search's) and adds it
        // below the list.
        mAdapter.setLoadMoreAction(mRecyclerView, object : Action0 { // 加载更多。
            override fun call() {
                // For example, after page 1 of a search for a key, load-more sets mCurrentPage to
                // 2 and calls getProductSearch with the same key, so onNext appends instead of
                // clearing.
                mCurrentPage += 1
                val search = mShownSearch
                if (search == null) getProductList() else getProductSearch(search)
            }
        })
        // The detail screen receives the product id and a type extra naming this screen.
        mAdapter.setOnItemClickListener(Action1<Int> {
            var id = mData[it].id
            val intent = Intent(this, StoreDeviceDetailActivity::class.java)
            intent.putExtra("type", "MyDeviceActivity")
            intent.putExtra("id", id)
            startActivity(intent)
        })

        //左右侧滑
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator)
        mRecyclerView.setOnItemMenuClickListener(mMenuItemClickListener)
        mRecyclerView.setAdapter(mAdapter)
    }

    /**
     * Each row gets one right-side item with the delete text, sized from the dp_70 width and
     * dp_100 height dimensions; no left-side item is added.
     */
    private val swipeMenuCreator = object : SwipeMenuCreator {
        override fun onCreateMenu(swipeLeftMenu: SwipeMenu, swipeRightMenu: SwipeMenu, position: Int) {
            val width = resources.getDimensionPixelSize(R.dimen.dp_70)
            val height = resources.getDimensionPixelSize(R.dimen.dp_100)
            val deleteItem = SwipeMenuItem(this@MyDeviceActivity)
                .setBackground(R.drawable.selector_red)
                .setBackground(resources.getDrawable(R.drawable.shape_item_rad_corer))
                .setText(getString(R.string.other_delect)) // 文字。
                .setTextColor(Color.WHITE) // 文字颜色。
                .setWidth(width)
                .setHeight(height) // 高度。

            swipeRightMenu.addMenuItem(deleteItem)
        }
    }

    /**
     * The open menu is closed first, and only a right-side menu click deletes; adapterPosition
     * picks the product now and is reused to remove its row later.
     */
    private val mMenuItemClickListener = OnItemMenuClickListener { menuBridge, adapterPosition ->
        menuBridge.closeMenu()
        val direction = menuBridge.direction // 左侧还是右侧菜单。
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) { // 右侧菜单为删除。
            val mProductsBean = mData[adapterPosition]
            var id = mProductsBean.id
            delectProductUser(id, adapterPosition)
        }
    }


    private fun getProductList() {
        // Marking the list as the tab's own makes the next load-more come back to this method.
        mShownSearch = null
        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            showProgressDialog()
            val mCommnetServce = Retrofit2.create(DataServce::class.java)
            // The arguments are the token, the page number as a string, the page size "5" and
            // mType.
            mCommnetServce.getUserAllProduct(
                token,
                "$mCurrentPage", "5", mType
            )
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    // In RxJava, onError ends the stream without onCompleted, so the dialog has to
                    // be dismissed here too. Error bodies are read as JSON carrying msg and code;
                    // any other failure (no network, another body) shows the network error.
                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            // The cast fails for non-HTTP errors, and JSONObject or getString fail
                            // for a body that is not JSON or lacks msg or code; all of these fall
                            // to the catch below.
                            val error1 = e as HttpException
                            val string = error1.response().errorBody().string()
                            val jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            val code = jsonObject.getString("code")
                            if ("2003" == code) {

                            }
                            // The server's msg is shown for any error code.
                            Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(this@MyDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(mProductListDto: ProductListDto) {
                        // Only code 2000 counts as success; any other code shows the server's msg
                        // and leaves mData unchanged, and the dialog is closed either way.
                        if (mProductListDto.code == 2000) {
                            // The first page replaces the list, a later page is added below it.
                            if (mCurrentPage == 1) mData.clear()
                            mData.addAll(mProductListDto.data.products)
                            mAdapter.notifyDataSetChanged()
                        } else {
                            val msg = mProductListDto.msg
                            Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        dismissProgressDialog()
                    }
                })


        }
    }


    /**
     * The caller sets mShownSearch and mCurrentPage before calling; this method changes neither.
     */
    private fun getProductSearch(produce: String) {
        val token = MyApplication.getInstance().getmToken()
        if (token != null) {
            showProgressDialog()
            val mCommnetServce = Retrofit2.create(DataServce::class.java)
            // Search uses the same page and page size as the list, plus mType and the key.
            mCommnetServce.productUserSearch(
                token,
                "$mCurrentPage", "5", mType, produce
            )
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val error1 = e as HttpException
                            val string = error1.response().errorBody().string()
                            val jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            val code = jsonObject.getString("code")
                            if ("2003" == code) {

                            }
                            Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(this@MyDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Same handling as the list request: a 2000 code puts the results in mData,
                    // replacing the list for the first page.
                    override fun onNext(mProductListDto: ProductListDto) {
                        if (mProductListDto.code == 2000) {
                            if (mCurrentPage == 1) mData.clear()
                            // With code 2000 but no data or products, page 1 ends as an empty list
                            // and a later page leaves mData unchanged, and the adapter is
                            // refreshed in both cases.
                            if (mProductListDto.data != null && mProductListDto.data.products != null) {
                                mData.addAll(mProductListDto.data.products)
                            }
                            mAdapter.notifyDataSetChanged()
                        } else {
                            val msg = mProductListDto.msg
                            Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        dismissProgressDialog()
                    }
                })


        }
    }


    /**
     * The row is removed locally only after the server replies that it deleted the product. The
     * list is not fetched again.
     */
    private fun delectProductUser(id: String, position: Int) {
        val token = MyApplication.getInstance().getmToken()
        // Without a token no delete is sent and the row stays.
        if (token != null) {
            showProgressDialog()
            val mCommnetServce = Retrofit2.create(DataServce::class.java)
            // The reply is read as ProductListDto only for its code and msg.
            mCommnetServce.getUserDelete(
                token,
                id
            )
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CommonSubscriber<ProductListDto>() {
                    override fun onCompleted() {
                        dismissProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        dismissProgressDialog()
                        try {
                            val error1 = e as HttpException
                            val string = error1.response().errorBody().string()
                            val jsonObject = JSONObject(string)
                            val msg = jsonObject.getString("msg")
                            val code = jsonObject.getString("code")
                            if ("2003" == code) {

                            }
                            Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(this@MyDeviceActivity, getString(R.string.toast_net_error), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onNext(mProductListDto: ProductListDto) {
                        val msg = mProductListDto.msg
                        // The server's msg is shown whether or not the delete succeeded.
                        Toast.makeText(this@MyDeviceActivity, msg, Toast.LENGTH_SHORT).show()
                        dismissProgressDialog()
                        // position was captured when the menu was clicked, so mData must not have
                        // changed since then or a different row is removed. Only code 2000 means
                        // the server deleted the product; any other code keeps the row.
                        if (mProductListDto.code == 2000) mData.removeAt(position)
                        // The whole list is rebound whether or not a row was removed.
                        mAdapter.notifyDataSetChanged()
                    }
                })


        }
    }

}
