/*
 * RecyclerView holder base that stores the bound position and then calls bindData, so subclasses
 * see the new position while binding.
 */
package com.weather.local.forecast.channel.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        this.bindData();
    }

    protected abstract void bindData();
}
