/*
 * Shared base for the app's activities. It hides the soft keyboard when a touch ends outside a
 * focused text field, keeps a static reference to the latest created or resumed activity, and
 * forwards activity results to every attached fragment. The back key goes through finishOnce,
 * whose flag blocks repeat finish calls until the activity stops. The weather and Volley callbacks
 * are empty, so subclasses override only the ones they need.
 */
package com.weather.local.forecast.channel.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weather.local.forecast.channel.network.RequestType;
import com.weather.local.forecast.channel.network.WeatherCallback;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherCallback {

    /**
     * Set in onCreate and onResume and never cleared, so it points to the last activity that
     * reached either step.
     */
    private static BaseActivity currentInstance;
    private boolean finishRequested = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch so that a touch which moves focus away from a text field
        // is still checked.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the view's parent coordinates so it can be compared
            // with getLeft/getRight. For example, a view drawn at screen x 100 with left 20,
            // touched at raw x 50, gives x = -30, which is outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            // hide the keyboard when a touch ends outside the focused text field
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                try {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {
                }

            }
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state goes to super as null, so no fragments or view state from an earlier
        // instance are restored.
        super.onCreate(null);
        currentInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f != null) {
                    // Each non-null fragment sees the result before the activity's own handling;
                    // an exception from any fragment stops the loop and is ignored.
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishRequested = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key keeps its default handling.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }

        // KeyEvent.KEYCODE_BACK consumed to finish the activity
        finishOnce();

        return false;
    }

    public static BaseActivity getCurrentInstance() {
        return currentInstance;
    }

    /**
     * The synchronized check-and-set lets repeat calls before onStop reach finish() only once.
     */
    protected synchronized void finishOnce() {
        if (finishRequested) {
            return;
        }

        finishRequested = true;
        super.finish();
    }

    public Context getActivityContext() {
        return BaseActivity.this;
    }

    @Override
    public void onWeatherResult(RequestType requestType, String response, String tag) {
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
