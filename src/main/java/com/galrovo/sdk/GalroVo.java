/*
 * Process-wide static client state. On its first call only, init stores the context and keys and
 * posts one analytics report of device, version and opening flags. loadConfig then fetches a
 * config JSON for those keys, parses it with Gson into the caller's class and hands it to an
 * OnLoadListener. The parsed object is cached in config and reused by later loads until a reload
 * clears it. When the server returns a body, the JSON actually parsed is written to the "GalroVo"
 * preferences under "data". Every failure path reads that copy back through loadSavedData, which
 * falls back to "{}" when nothing is stored.
 */
package com.galrovo.sdk;

import app.analytics.AnalyticsCallback;
import app.analytics.exception.NotInitializedException;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.analytics.model.AnalyticsResponse;
import app.analytics.rest.ApiService;

import com.galrovo.sdk.interfaces.OnLoadListener;
import com.galrovo.sdk.rest.ApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalroVo
{
    /**
     * Set true at the end of every init call that completes, so only the first such call in a
     * process sends analytics; nothing here resets it.
     */
    public static boolean initialized = false;

    /**
     * loadSavedData and the save step after a load skip preferences while this is null, that is,
     * before init.
     */
    public static Context appContext;
    /**
     * Last parsed config, shared by all loadConfig calls regardless of language or class; null
     * means the next load goes to the server.
     */
    public static Object config;

    public static String apiKey;
    public static String appKey;

    /**
     * The context and keys are overwritten on every call, even after the first, so a later init
     * with other keys changes what loadConfig sends. The report is enqueued asynchronously and its
     * result is only logged.
     */
    public static void init(Activity activity, String _apiKey, String _appKey)
    {
        appContext = activity.getApplicationContext();
        apiKey = _apiKey;
        appKey = _appKey;

        if(!initialized)
        {
            String appVersion;
            try {
                // Any exception here, such as the package not being found, reports the version as
                // "unknown".
                appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch(Exception e) {
                appVersion = "unknown";
            }

            String deviceBrand = Build.BRAND;
            String deviceModel = Build.MODEL;
            // Language code of the default locale, e.g. "en"; country below is instead the display
            // name, e.g. "United States" under an English locale.
            String language = Locale.getDefault().getLanguage();
            String osVersion = Build.VERSION.RELEASE;

            boolean firstOpening = false;
            boolean firstOpeningOfDay = false;

            try {
                SharedPreferences settings = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                // A missing key defaults to true. The default last_opening date differs from any
                // current date, so a first opening is also reported as the first of the day.
                firstOpening = settings.getBoolean("first_opening", true);
                String lastOpen = settings.getString("last_opening", "01.02.1970");

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                // Days are counted in a fixed GMT+03:00 zone, not the device zone: at 22:30 UTC
                // the formatted date is already the next day (01:30), so that opening counts as
                // the first of a new day.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
                String currentDate = sdf.format(new Date());

                try {
                    // An exact string comparison of dd.MM.yyyy dates, so any stored date that
                    // differs, earlier or later, sets the flag.
                    firstOpeningOfDay = !lastOpen.equals(currentDate);
                } catch(Exception e) {
                    firstOpeningOfDay = true;
                }

                SharedPreferences.Editor editor = settings.edit();
                // Stored before the request is sent and whatever its outcome, so a report that
                // fails still uses up the first opening; apply writes asynchronously.
                editor.putBoolean("first_opening", false);
                editor.putString("last_opening", currentDate);
                editor.apply();
            } catch(Exception e) {
                // Any failure while reading or storing the opening state reports neither flag
                firstOpening = false;
                firstOpeningOfDay = false;
            }
            String country = Locale.getDefault().getDisplayCountry();

            // apiVersion is sent as the constant "1.0.5". ApiClient builds Retrofit on first use;
            // an exception thrown there escapes init before initialized is set, so a later call
            // tries again.
            Call<AnalyticsResponse> call = ApiClient.getRetrofit().create(ApiService.class).sendAnalytics(apiKey, appKey, "1.0.5", firstOpening, firstOpeningOfDay, appVersion, deviceBrand, deviceModel, language, osVersion, country);
            call.enqueue(new AnalyticsCallback());
        }

        initialized = true;
    }

    /**
     * Precondition: both keys are set, otherwise NotInitializedException is thrown. With a cached
     * config the listener runs synchronously on the caller's thread; otherwise it runs later from
     * the Retrofit callback, or synchronously if creating or enqueuing the call throws.
     */
    public static <T> void loadConfig(String language, Class<T> type, final OnLoadListener<T> listener)
    {
        if(apiKey != null && appKey != null)
        {
            if(config == null)
            {
                try
                {
                    Call<ResponseBody> call = ApiClient
                            .getRetrofit()
                            .create(ApiService.class)
                            .getDetails(apiKey, appKey, language);
                    call.enqueue(new Callback<ResponseBody>()
                    {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
                        {
                            // Retrofit gives a null body for non-2xx statuses; the else branch
                            // then uses saved data and does not save again.
                            if(response.body() != null)
                            {
                                String data;

                                try
                                {
                                    // string() reads the whole body and consumes it, so it can be
                                    // read only once; a read error falls back to the saved data.
                                    data = response.body().string();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    data = loadSavedData();
                                }

                                // Only an empty body counts as a wrong key. Like a body that cannot
                                // be read or is not valid JSON, it falls back to the saved data.
                                if(data.isEmpty()) { Log.e("GalroVo", "Error while initializing: Wrong Api/App key"); data = loadSavedData(); }

                                Gson gson = new Gson();
                                try {
                                    // A non-empty body that is not valid JSON for type throws
                                    // JsonParseException; the saved copy then replaces both config
                                    // and the data that is stored below.
                                    config = gson.fromJson(data, type);
                                } catch(JsonParseException e) {
                                    Log.e("GalroVo", "Invalid config: Fetching from previous data, " + e.toString());
                                    data = loadSavedData();
                                    config = gson.fromJson(data, type);
                                }

                                // The listener is called before saving, with whichever JSON was
                                // parsed.
                                listener.onLoaded(type.cast(config));

                                if(appContext != null)
                                {
                                    try {
                                        SharedPreferences.Editor editor = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE).edit();
                                        // Overwrites the saved copy with the JSON just parsed, so
                                        // a fallback rewrites the same saved text and a fresh body
                                        // becomes the next fallback.
                                        editor.putString("data", data);
                                        editor.apply();
                                    } catch(Exception e) {
                                        Log.e("GalroVo", "saveData: " + e.toString());
                                    }
                                }
                            }
                            else
                            {
                                Log.i("GalroVo", "Null body: Fetching from previous data.");
                                String data = loadSavedData();
                                Gson gson = new Gson();

                                config = gson.fromJson(data, type);
                                listener.onLoaded(type.cast(config));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t)
                        {
                            Log.i("GalroVo", "Failure: Fetching from previous data.");
                            String data = loadSavedData();
                            Gson gson = new Gson();
                            // Network failures and failures to build the request land here; the
                            // listener still gets a config built from saved data, or from "{}",
                            // which leaves every field at its Gson default.
                            config = gson.fromJson(data, type);
                            listener.onLoaded(type.cast(config));
                        }
                    });
                }
                catch(Exception e)
                {
                    // Reached only for exceptions thrown while creating or enqueuing the call,
                    // e.g. from ApiClient; here the listener runs before loadConfig returns.
                    Log.i("GalroVo", "Error: Fetching from previous data, " + e.toString());
                    String data = loadSavedData();
                    Gson gson = new Gson();

                    config = gson.fromJson(data, type);
                    listener.onLoaded(type.cast(config));
                }
            }
            else
            {
                // The cached object is reused whatever language is asked for; type.cast throws
                // ClassCastException if it was parsed into another class.
                listener.onLoaded(type.cast(config));
            }
        }
        else
        {
            throw new NotInitializedException("Error while loading: Before calling loadManagement method, you should call init method!");
        }
    }

    /**
     * With reload the cache is cleared first, so the server is asked again even when a config is
     * already loaded.
     */
    public static <T> void loadConfig(String language, Class<T> type, final OnLoadListener<T> listener, boolean reload)
    {
        if(reload)
        {
            config = null;
        }

        loadConfig(language, type, listener);
    }

    /**
     * Sends the default locale's language code, such as "en", as the hl field.
     */
    public static <T> void loadConfig(Class<T> type, final OnLoadListener<T> listener)
    {
        loadConfig(Locale.getDefault().getLanguage(), type, listener);
    }

    public static <T> void loadConfig(Class<T> type, final OnLoadListener<T> listener, boolean reload)
    {
        loadConfig(Locale.getDefault().getLanguage(), type, listener, reload);
    }

    /**
     * Untyped cache; null before the first load completes and right after a reload.
     */
    public static Object getConfig()
    {
        return config;
    }

    /**
     * Never returns null: it yields "{}" when appContext is null, when nothing is stored under
     * "data", or when reading preferences throws.
     */
    public static String loadSavedData()
    {
        String data = "{}";

        if(appContext != null)
        {
            try
            {
                SharedPreferences sharedPreferences = appContext.getSharedPreferences("GalroVo", Context.MODE_PRIVATE);
                data = sharedPreferences.getString("data", "{}");
            } catch(Exception e) {
                Log.e("GalroVo", "saveData: "+e.toString());
            }
        }

        return data;
    }
}
