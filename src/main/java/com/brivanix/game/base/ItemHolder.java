/*
 * Row holder that keeps its last bound item in data and listens for clicks on its row; subclasses
 * override onClick and setData, calling super in setData.
 */
package com.brivanix.game.base;

import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
    public T data;

    public ItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @CallSuper
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        // nop
    }
}
