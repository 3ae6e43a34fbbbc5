/*
 * Base for the app's screens. It hides the soft keyboard when a touch ends outside a focused text
 * field, passes activity results on to its fragments, and builds a MaterialDialog on creation. It
 * also joins the temperature-unit and wind-speed-unit observer lists in onCreate and leaves them
 * in onDestroy. Subclasses inherit the BaseView, HourlyDataListener and LocationDataListener types
 * from here.
 */
package com.weather.local.forecast.channel.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.weather.ObserverRegistry;
import com.weather.local.forecast.channel.weather.listener.hourly.HourlyDataListener;
import com.weather.local.forecast.channel.weather.listener.location.LocationDataListener;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, HourlyDataListener, LocationDataListener {
    private ProgressDialog progressDialog;
    private MaterialDialog materialDialog;

    public BaseActivity() {
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch to decide whether to check at all; the bounds test then
        // uses the view focused after super has handled the touch.
        View v = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if(v instanceof EditText) {
            View w = this.getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are shifted into the parent's frame so they compare with
            // getLeft/getRight/getTop/getBottom. For example, a field with left 20 drawn at screen
            // x 100 and touched at raw x 90 gives x = 90 + 20 - 100 = 10, which is left of 20 and
            // so outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            // The keyboard hides only when the finger lifts outside the
            // focused field's bounds.
            if(ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                // Any exception while hiding the keyboard is ignored; the touch has already been
                // dispatched by then.
                try {
                    ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    ;
                }
            }
        }

        // The normal dispatch result is returned unchanged, so hiding the keyboard never consumes
        // the touch.
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For a subclass this runs inside its super.onCreate call, so the dialog and both
        // registrations exist before the subclass's own onCreate code continues.
        this.createDialog();
        ObserverRegistry.TemperatureUnitObservers.register(this);
        ObserverRegistry.WindSpeedUnitObservers.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each non-null fragment from the support fragment manager gets the result before the
        // activity's own handling in super.
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if(null != fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createDialog(){
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    public void dismissProgressDialog() {
        if(this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }

    public void dismissMaterialDialog() {
        if (this.materialDialog != null && this.materialDialog.isShowing()) {
            try {
                this.materialDialog.dismiss();
            } catch (Exception e) {}

        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their fields are nulled, and both observer lists are left
        // before super.onDestroy.
        this.dismissProgressDialog();
        this.dismissMaterialDialog();
        this.materialDialog = null;
        this.progressDialog = null;
        ObserverRegistry.TemperatureUnitObservers.unregister(this);
        ObserverRegistry.WindSpeedUnitObservers.unregister(this);
        super.onDestroy();
    }

    /**
     * Empty hook; BaseLayout calls it when it is constructed with this activity as its context.
     */
    public void onBaseInit() {
    }
}
