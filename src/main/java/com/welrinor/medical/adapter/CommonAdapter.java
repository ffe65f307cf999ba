package com.welrinor.medical.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrinor.medical.R;

import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * A list adapter with one row layout: setData binds each item, item clicks report the position, and the load-more
 * action runs when the user scrolls to the end of the list.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    private final Context mContext;
    private final int mLayoutId;
    private final List<T> mData;
    private Action1<Integer> mOnItemClick;
    private boolean mAdd;

    public CommonAdapter(Context context, @LayoutRes int layoutId, List<T> data) {
        mContext = context;
        mLayoutId = layoutId;
        mData = data;
    }

    public abstract void setData(ViewHolder holder, T item, int position);

    /** With add on, the last item is the "add" row: it shows only its layout_device part, the others hide it. */
    public void setAdd(boolean add) {
        mAdd = add;
    }

    public void setOnItemClickListener(Action1<Integer> onItemClick) {
        mOnItemClick = onItemClick;
    }

    public void setLoadMoreAction(RecyclerView recyclerView, final Action0 loadMore) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!view.canScrollVertically(1)) { // also after a layout (dy 0) that shows the list's end
                    loadMore.call();
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (mAdd && holder.itemView instanceof ViewGroup) {
            boolean addRow = position == mData.size() - 1;
            ViewGroup row = (ViewGroup) holder.itemView;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                child.setVisibility((child.getId() == R.id.layout_device) == addRow ? View.VISIBLE : View.GONE);
            }
        }
        setData(holder, mData.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClick != null) {
                    mOnItemClick.call(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
