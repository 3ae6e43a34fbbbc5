/*
 * Keeps the app's cached data in two stores. Typed SharedPreferences entries, read through
 * PreferenceHelper and Preference, hold the current place, the saved addresses and the famous
 * cities. A private SQLite file of three key/data tables holds daily weather, hourly weather and
 * past search answers. The weather methods, saveAddressSearched and findSearched are synchronized
 * on the one instance from getInstants, and every SQLite access goes through database(), which
 * builds the open helper lazily from the application context. searchLocal merges cached search
 * answers with matching famous cities, drops names already seen, and posts the merged list to the
 * main thread.
 */
package com.weather.local.forecast.channel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weather.local.forecast.channel.helper.WeatherUtils;
import com.weather.local.forecast.channel.models.FamousCity;
import com.weather.local.forecast.channel.models.Location.Address;
import com.weather.local.forecast.channel.models.Location.Geometry;
import com.weather.local.forecast.channel.models.Location.Location;
import com.weather.local.forecast.channel.models.search.SearchAddress;
import com.weather.local.forecast.channel.models.search.SearchAddressEntity;
import com.weather.local.forecast.channel.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's data store: the address list (current place first, then the saved ones), the
 * famous cities, the searched addresses and the weather caches. The caches and the searched
 * addresses are kept in SQLite as Gson JSON; weather is keyed by "lat,lng", hourly weather by
 * the requested time.
 */
public class ApplicationModules {
    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Hourly rows older than this are
     * deleted by clearOldDataOfHourlyWeather.
     */
    private static final long HOURLY_DATA_MAX_AGE = 24 * 60 * 60 * 1000L;

    /**
     * Created lazily by getInstants; being static, every caller shares one Gson and one
     * DatabaseHelper.
     */
    private static ApplicationModules instance;

    private final Gson gson = new Gson();
    /**
     * Rebuilt by database() whenever it is null or was made for a different application context.
     */
    private DatabaseHelper databaseHelper;

    /**
     * The key handed back is the query text as passed to searchLocal, not its normalized key, so a
     * caller can tell which of several queries a list answers.
     */
    public interface OnSearchListener {
        void onResult(String key, List<Address> list);
    }

    /**
     * Locked on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current place first when KEY_CURRENT_LOCATION is on (an entry without geometry
     * while none is known), then the saved addresses. A fresh list on every call.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        // Through getBooleanSPR the setting defaults to false, so while it is unset the list holds
        // only the saved addresses.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
                // The placeholder has no geometry, so getAddressById never matches it, but it
                // still keeps the first slot for the current place.
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        // Preference returns null when nothing was ever saved, hence the check.
        ArrayList<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * The detected place saved under KEY_OBJECT_ADDRESS, or null when none is saved.
     */
    public static Address getCurrentAddress(Context context) {
        // Unreadable JSON also yields null here, because getObjectSPR turns parse errors into
        // null.
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
        if (address != null) {
            // The flag is set on every read rather than taken from storage, so a returned detected
            // place is always marked as current.
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * Returns null when no row has this key or the row's JSON can't be parsed.
     */
    public synchronized WeatherEntity getWeatherData(Context context, String key) {
        return readWeather(context, "weather_data", key);
    }

    /**
     * Replaces any earlier row with the same key and stamps saved_time with the current time in
     * milliseconds.
     */
    public synchronized void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        writeWeather(context, "weather_data", key, weatherEntity);
    }

    /**
     * Same lookup as getWeatherData, against the hourly table.
     */
    public synchronized WeatherEntity getHourlyWeatherData(Context context, String key) {
        return readWeather(context, "hourly_weather_data", key);
    }

    /**
     * Same write as saveWeatherData, into the hourly table, whose saved_time drives
     * clearOldDataOfHourlyWeather.
     */
    public synchronized void saveHourlyWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        writeWeather(context, "hourly_weather_data", key, weatherEntity);
    }

    /**
     * Drops the hourly weather saved more than a day ago.
     */
    public synchronized void clearOldDataOfHourlyWeather(Context context) {
        // The comparison is strict. E.g. at now = 100,000,000 ms the cutoff is 13,600,000, so a
        // row saved at 13,600,000 or later stays and one saved at 13,599,999 is deleted.
        database(context).delete("hourly_weather_data", "saved_time < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - HOURLY_DATA_MAX_AGE)});
    }

    /**
     * The famous cities that GeoPlaceStore.saveCities stored (as JSON under KEY_FAMOUS_CITIES);
     * empty when none are stored.
     */
    public List<FamousCity> getFamousCities(Context context) {
        // The cast is unchecked; the TypeToken makes Gson build an ArrayList<FamousCity>.
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR("KEY_FAMOUS_CITIES",
                new TypeToken<ArrayList<FamousCity>>() {
                }.getType(), context);
        // Returns an empty list rather than null, so searchLocal can iterate without a check.
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }

    /**
     * Stores a server search answer under its key, replacing an earlier one.
     */
    public synchronized void saveAddressSearched(Context context, SearchAddress searchAddress) {
        // The JSON holds the whole SearchAddress, its key included; findSearched parses it back.
        ContentValues values = new ContentValues();
        values.put("key", searchAddress.key);
        values.put("data", gson.toJson(searchAddress));
        // The key column is the primary key, so CONFLICT_REPLACE keeps one row per search key.
        database(context).insertWithOnConflict("address_searched", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Finds the earlier server answers whose search key starts with the query's key, then the
     * famous cities whose name contains it, and hands them to the listener on the main thread
     * with the query as given.
     */
    public void searchLocal(Context context, final String query, final OnSearchListener listener) {
        final List<Address> results = new ArrayList<>();
        // Normalized the same way GeoPlaceStore.saveCities builds search_name. E.g. "Hà Nội " and
        // "ha noi" both give "ha noi".
        String key = WeatherUtils.toKey(query);
        // A null or blank query gives an empty key; the listener then still receives an empty
        // list.
        if (!key.isEmpty()) {
            // Prefix matching: the key "par" finds rows stored under "paris" and "parma", in key
            // order.
            for (SearchAddress searched : findSearched(context, key)) {
                if (searched.results == null) {
                    continue;
                }
                for (SearchAddressEntity entity : searched.results) {
                    addResult(results, entity.address_name, entity.country_name, "",
                            entity.latitude, entity.longitude);
                }
            }
            // Cities come after the cached answers, so when both share a name addResult keeps the
            // cached entry, whose city is empty.
            for (FamousCity city : getFamousCities(context)) {
                // toKey turns a null search_name into an empty key, which never contains a
                // non-empty key, so address_name still gives such a city a chance to match.
                if (WeatherUtils.toKey(city.search_name).contains(key)
                        || WeatherUtils.toKey(city.address_name).contains(key)) {
                    addResult(results, city.address_name, city.country_name, city.city_name,
                            city.latitude, city.longitude);
                }
            }
        }
        // Posted even when already on the main thread, so the callback runs after searchLocal
        // returns, never inside it.
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(query, results));
    }

    private synchronized List<SearchAddress> findSearched(Context context, String key) {
        List<SearchAddress> found = new ArrayList<>();
        // substr(key, 1, n) = key compares the first n characters, n being the length of the query
        // key. E.g. "par" gives substr(key, 1, 3) = 'par'.
        Cursor cursor = database(context).rawQuery(
                "SELECT data FROM address_searched WHERE substr(key, 1, ?) = ? ORDER BY key",
                new String[]{String.valueOf(key.length()), key});
        try {
            while (cursor.moveToNext()) {
                // Rows whose JSON can't be parsed are skipped instead of failing the whole search.
                SearchAddress searchAddress = fromJson(cursor.getString(0), SearchAddress.class);
                if (searchAddress != null) {
                    found.add(searchAddress);
                }
            }
        } finally {
            // Closed in finally, so an exception while reading doesn't leave the cursor open.
            cursor.close();
        }
        return found;
    }

    private static void addResult(List<Address> results, String name, String country, String city,
                                  double latitude, double longitude) {
        // Linear scan, ignoring case: the first entry with a name wins and later ones with the
        // same name are dropped.
        for (Address address : results) {
            if (address.getFormatted_address().equalsIgnoreCase(name)) {
                return;
            }
        }
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        address.country = country;
        address.city = city;
        results.add(address);
    }

    private WeatherEntity readWeather(Context context, String table, String key) {
        // Only the key is bound as a parameter, because SQL can't bind a table name; the table is
        // one of the two literals passed by the getters.
        Cursor cursor = database(context).rawQuery("SELECT data FROM " + table + " WHERE key = ?",
                new String[]{key});
        try {
            // The key is the primary key, so at most one row matches and only the first is read.
            return cursor.moveToFirst() ? fromJson(cursor.getString(0), WeatherEntity.class) : null;
        } finally {
            cursor.close();
        }
    }

    private void writeWeather(Context context, String table, String key, WeatherEntity weatherEntity) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", gson.toJson(weatherEntity));
        // Epoch milliseconds of the save, the value clearOldDataOfHourlyWeather compares against.
        values.put("saved_time", System.currentTimeMillis());
        database(context).insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Gson throws unchecked exceptions on malformed JSON; catching RuntimeException turns any of
     * them into null for the callers.
     */
    private <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private SQLiteDatabase database(Context context) {
        // The application context outlives activities, so the helper never holds on to an
        // activity.
        Context appContext = context.getApplicationContext();
        // A reference comparison: a helper built for another application context is replaced.
        if (databaseHelper == null || databaseHelper.context != appContext) {
            databaseHelper = new DatabaseHelper(appContext);
        }
        // SQLiteOpenHelper keeps the opened database, so repeated calls reuse it, and the first
        // open creates the tables.
        return databaseHelper.getWritableDatabase();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            // onCreate runs only when weather_data.db doesn't exist yet; a schema change reaches
            // existing installs only through a higher version number and onUpgrade.
            super(context, "weather_data.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table keys rows by a TEXT primary key, which is what lets the writers replace
            // rows on conflict.
            db.execSQL("CREATE TABLE weather_data (key TEXT PRIMARY KEY, data TEXT, saved_time INTEGER)");
            db.execSQL("CREATE TABLE hourly_weather_data (key TEXT PRIMARY KEY, data TEXT, saved_time INTEGER)");
            // This table has no saved_time, so the hourly cleanup never ages out search answers.
            db.execSQL("CREATE TABLE address_searched (key TEXT PRIMARY KEY, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
