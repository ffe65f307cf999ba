package com.welrinor.medical.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a CommonAdapter list; callers look views up in itemView.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
