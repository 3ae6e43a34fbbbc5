package com.weather.local.forecast.channel.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.TestSupport;
import com.weather.local.forecast.channel.database.ApplicationModules;
import com.weather.local.forecast.channel.database.Preference;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;
import com.weather.local.forecast.channel.widgets.hourly.WidgetProvider_4x4;
import com.weather.local.forecast.channel.widgets.transparent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetExploreTest {
    static String forecast() {
        long t = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("{\"timezone\":\"Europe/London\",\"offset\":0,\"currently\":{\"time\":" + t
                + ",\"summary\":\"Light Rain\",\"icon\":\"rain\",\"temperature\":50.2,\"humidity\":0.81,\"windSpeed\":10,"
                + "\"uvIndex\":5.8,\"precipProbability\":0.4,\"precipType\":\"rain\"},\"hourly\":{\"data\":[");
        for (int i = 0; i < 12; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 3600).append(",\"icon\":\"rain\",\"temperature\":").append(50 + i).append("}");
        }
        sb.append("]},\"daily\":{\"data\":[");
        for (int i = 0; i < 8; i++) {
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(t + i * 86400).append(",\"icon\":\"rain\",\"temperatureMin\":").append(40 + i)
                    .append(",\"temperatureMax\":").append(60 + i).append(",\"sunriseTime\":").append(t).append(",\"sunsetTime\":").append(t + 3600).append("}");
        }
        return sb.append("]}}").toString();
    }

    @Test
    public void explore2() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String[] c : new String[][]{{"London", "51.5074", "-0.1278"}, {"Paris", "48.8566", "2.3522"}}) {
            Address a = new Address();
            a.setFormatted_address(c[0]);
            a.setGeometry(new Geometry(new Location(Double.parseDouble(c[1]), Double.parseDouble(c[2]))));
            Preference.addDataBase(context, a);
        }
        WeatherEntity w = WeatherUtils.parseWeather(forecast());
        w.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, "51.5074,-0.1278", w);
        ShadowAppWidgetManager swm = shadowOf(AppWidgetManager.getInstance(context));
        int id = swm.createWidget(WidgetProvider_4x2.class, R.layout.view_widget_4x2);
        TestSupport.waitFor(() -> false, 1500);
        View v = swm.getViewFor(id);
        System.out.println("EXPLORE2 addr=" + ((TextView) v.findViewById(R.id.tv_widget_address_name)).getText() + " next vis=" + v.findViewById(R.id.iv_next_widget).getVisibility());
        System.out.println("EXPLORE2 ids=" + java.util.Arrays.toString(AppWidgetManager.getInstance(context).getAppWidgetIds(new android.content.ComponentName(context, WidgetProvider_4x2.class))));
        v.findViewById(R.id.iv_next_widget).performClick();
        TestSupport.waitFor(() -> false, 1500);
        v = swm.getViewFor(id);
        dump(v, "");
        System.out.println("EXPLORE2 after next addr=" + ((TextView) v.findViewById(R.id.tv_widget_address_name)).getText() + " temp=" + ((TextView) v.findViewById(R.id.tv_widget_temperature)).getText());
        v.findViewById(R.id.rl_widget).performClick();
        TestSupport.waitFor(() -> false, 500);
        android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("EXPLORE2 started=" + started + " extras=" + (started == null ? null : started.getExtras()));
        v.findViewById(R.id.iv_refresh_widget).performClick();
        TestSupport.waitFor(() -> false, 1500);
        v = swm.getViewFor(id);
        System.out.println("EXPLORE2 after refresh spinner=" + v.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        android.app.job.JobScheduler js = context.getSystemService(android.app.job.JobScheduler.class);
        System.out.println("EXPLORE2 jobs=" + js.getAllPendingJobs());
        context.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIME_TICK));
        TestSupport.waitFor(() -> false, 1000);
    }

    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "") + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Address a = new Address();
        a.setFormatted_address("London");
        a.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        Preference.addDataBase(context, a);
        WeatherEntity w = WeatherUtils.parseWeather(forecast());
        w.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, "51.5074,-0.1278", w);
        ShadowAppWidgetManager swm = shadowOf(AppWidgetManager.getInstance(context));
        Class[] classes = {WidgetProvider_4x2.class, WidgetProvider_5x1.class, WidgetProvider_5x2.class, WidgetProvider_4x3.class,
                WidgetProvider_5x3.class, WidgetProvider_4x4.class, WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_5x1.class,
                WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x4.class};
        int[] layouts = {R.layout.view_widget_4x2, R.layout.view_widget_5x1, R.layout.view_widget_5x2, R.layout.view_widget_4x3,
                R.layout.view_widget_5x3, R.layout.view_widget_4x4, R.layout.view_widget_transparent_4x1, R.layout.view_widget_transparent_5x1,
                R.layout.view_widget_transparent_4x4, R.layout.view_widget_transparent_5x4};
        for (int i = 0; i < classes.length; i++) {
            try {
                int id = swm.createWidget(classes[i], layouts[i]);
                TestSupport.waitFor(() -> false, 500);
                View v = swm.getViewFor(id);
                TextView temp = v.findViewById(R.id.tv_widget_temperature);
                TextView addr = v.findViewById(R.id.tv_widget_address_name);
                System.out.println("EXPLORE " + classes[i].getSimpleName() + " temp=" + (temp == null ? null : temp.getText())
                        + " addr=" + (addr == null ? null : addr.getText()));
            } catch (Throwable e) {
                System.out.println("EXPLORE " + classes[i].getSimpleName() + " FAIL");
                e.printStackTrace(System.out);
            }
        }
    }
}
