/*
 * Shows an app's use of the SDK. onCreate initializes GalroVo with keys from system properties or
 * demo defaults, then requests the config, with or without a language, through a listener that
 * prints it and stores it in MainActivity.loaded. The test creates the activity and polls that
 * field until a config arrives.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.galrovo.sdk.GalroVo;
import com.galrovo.sdk.interfaces.OnLoadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's example: an app's part only. With stubs/BackEnd.java started, run
 * mvn -q test -Dtest=ExampleApp [-DapiKey=...] [-DappKey=...] [-Dhl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
    public static class AppConfig
    {
        String welcome;
        int maxLevel;
        boolean showAds;
        double speed;

        @Override public String toString()
        {
            return "AppConfig{welcome='" + welcome + "', maxLevel=" + maxLevel + ", showAds=" + showAds + ", speed=" + speed + '}';
        }
    }

    public static class MainActivity extends Activity
    {
        /**
         * Written by the listener and read by run()'s polling loop on the test thread; volatile
         * makes the write visible there.
         */
        static volatile AppConfig loaded;

        @Override protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            GalroVo.init(this, System.getProperty("apiKey", "demo-api-key"), System.getProperty("appKey", "demo-app-key"));

            OnLoadListener<AppConfig> listener = config -> {
                System.out.println("Config loaded: " + config);
                loaded = config;
            };
            String language = System.getProperty("hl");
            // Without -Dhl, the overload that takes no language is used.
            if(language == null) GalroVo.loadConfig(AppConfig.class, listener);
            else GalroVo.loadConfig(language, AppConfig.class, listener);
        }
    }

    @Test
    public void run() throws InterruptedException
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        // 100 rounds of 50 ms bound the wait at the 5 seconds the message names.
        for(int i = 0; i < 100 && MainActivity.loaded == null; i++) Thread.sleep(50);
        if(MainActivity.loaded == null) System.out.println("No config came within 5 seconds (no back end?)");
    }
}
