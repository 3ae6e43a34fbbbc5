/*
 * Holds one view for a presenter: attachView stores it, and after detachView, getView returns
 * null.
 */
package com.weather.local.forecast.channel.base;

public abstract class BasePresenter<V extends MvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return this.view;
    }
}
