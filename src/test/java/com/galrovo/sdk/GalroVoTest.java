/*
 * Robolectric tests that run GalroVo's real HTTP calls against a MockWebServer listening on the
 * port of ApiClient's Retrofit base URL, so every request meets a response the test queued
 * beforehand. setUp clears GalroVo's static state and rebuilds the Retrofit instance so its
 * callbacks are posted to the main looper. await then sleeps and idles that looper until a
 * condition holds, which lets callbacks delivered on OkHttp's threads run. init queues one answer,
 * calls GalroVo.init and returns the form body it sent. logged searches captured log lines under
 * the tag "GalroVo".
 */
package com.galrovo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.analytics.exception.NotInitializedException;

import com.galrovo.sdk.rest.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalroVoTest
{
    /**
     * Target type for loadConfig; the tests expect the JSON keys name and count to land in these
     * package-private fields.
     */
    public static class Cfg
    {
        String name;
        int count;
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Every config handed to a listener, in order; tests wait on its size to know how many
     * callbacks have arrived.
     */
    private final List<Cfg> loaded = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // GalroVo keeps this state in statics that survive between tests in one JVM; without the
        // reset, a test that ran earlier would leave init suppressed or keys set.
        GalroVo.initialized = false;
        GalroVo.config = null;
        GalroVo.appContext = null;
        GalroVo.apiKey = null;
        GalroVo.appKey = null;
        // On a device Retrofit hands callbacks to the main thread; the JVM it sees here would not.
        ApiClient.retrofit = null;
        Handler main = new Handler(Looper.getMainLooper());
        // main::post queues each callback on the main looper, where it runs only when await calls
        // idle().
        ApiClient.retrofit = ApiClient.getRetrofit().newBuilder().callbackExecutor(main::post).build();
        // Binds the mock server to the same port the SDK builds its URLs from, so the SDK's
        // requests reach it.
        server.start(ApiClient.getRetrofit().baseUrl().port());
        // get() skips the lifecycle callbacks; the instance only serves as the Context for init
        // and for SharedPreferences.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted
     * callbacks can run, and then fails if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        for(int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Queues the answer before calling init, because the server replies to requests in queue
     * order; takeRequest waits up to 5 s for the analytics request.
     */
    private String init(MockResponse answer) throws InterruptedException
    {
        server.enqueue(answer);
        GalroVo.init(activity, "ak", "pk");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/analytics.php", request.getPath());
        return request.getBody().readUtf8();
    }

    private static MockResponse json(String body)
    {
        return new MockResponse().setBody(body);
    }

    /**
     * Needs an exact match of both priority and message among lines logged under the tag
     * "GalroVo".
     */
    private static boolean logged(int priority, String message)
    {
        return ShadowLog.getLogsForTag("GalroVo").stream().anyMatch(l -> l.type == priority && l.msg.equals(message));
    }

    @Test
    public void initReportsFirstOpeningsThenALaterStartTheSameDay() throws Exception
    {
        String fields = init(json("{\"success\":true,\"message\":\"Welcome\"}"));
        // On a first run both flags are true and the fields come in this fixed order; the success
        // message is then logged at INFO.
        assertTrue(fields, fields.startsWith("apiKey=ak&appKey=pk&apiVersion=1.0.5&firstOpening=true&firstOpeningOfDay=true&"));
        await(() -> logged(Log.INFO, "Welcome"));

        // Clearing only the flag lets init run again with everything else kept, so the second call
        // reports false/false: not the first opening, and the same day.
        GalroVo.initialized = false;
        fields = init(json("{\"success\":true,\"message\":\"Again\"}"));
        assertTrue(fields, fields.contains("&firstOpening=false&firstOpeningOfDay=false&"));
    }

    @Test
    public void secondInitInOneProcessSendsNothing() throws Exception
    {
        init(json("{\"success\":true,\"message\":\"Welcome\"}"));
        // The flag is left set, so this call must send nothing; takeRequest gives null after 300
        // ms.
        GalroVo.init(activity, "ak", "pk");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void analyticsLogsAFailureAndANullBody() throws Exception
    {
        init(json("{\"success\":false,\"message\":\"Wrong keys\"}"));
        // success=false is logged at ERROR with the server's message; a 500 reply is logged as a
        // connection failure instead.
        await(() -> logged(Log.ERROR, "Error while initializing: Wrong keys"));

        GalroVo.initialized = false;
        init(new MockResponse().setResponseCode(500));
        await(() -> logged(Log.ERROR, "Error while initializing: Connection failure"));
    }

    @Test
    public void loadConfigParsesKeepsAndSavesTheConfig() throws Exception
    {
        init(json("{\"success\":true,\"message\":\"Welcome\"}"));
        String body = "{\"name\":\"demo\",\"count\":3}";
        server.enqueue(json(body));
        GalroVo.loadConfig("de", Cfg.class, loaded::add);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/getDetails.php", request.getPath());
        // Form fields go in this order, with the language as hl.
        assertEquals("apiKey=ak&appKey=pk&hl=de", request.getBody().readUtf8());
        await(() -> loaded.size() == 1);
        assertEquals("demo", loaded.get(0).name);
        assertEquals(3, loaded.get(0).count);
        // getConfig returns the very object given to the listener, and the raw body is saved as
        // text.
        assertSame(loaded.get(0), GalroVo.getConfig());
        assertEquals(body, GalroVo.loadSavedData());

        // Without the force flag, the cached object is handed over before the call returns, even
        // for another language; the request count stays at 2 (analytics plus one getDetails).
        GalroVo.loadConfig("fr", Cfg.class, loaded::add);
        assertEquals(2, loaded.size());
        assertSame(loaded.get(0), loaded.get(1));
        assertEquals(2, server.getRequestCount());

        server.enqueue(json("{\"name\":\"fresh\"}"));
        // The fourth argument set to true fetches again despite the cache.
        GalroVo.loadConfig("de", Cfg.class, loaded::add, true);
        await(() -> loaded.size() == 3);
        assertEquals("fresh", loaded.get(2).name);
    }

    @Test
    public void failuresFallBackToTheSavedCopy() throws Exception
    {
        init(json("{\"success\":true,\"message\":\"Welcome\"}"));
        // With a 500 reply and nothing saved, the listener still gets an object, but one whose
        // name is null.
        server.enqueue(new MockResponse().setResponseCode(500));
        GalroVo.loadConfig("en", Cfg.class, loaded::add);
        await(() -> loaded.size() == 1);
        assertNull(loaded.get(0).name);

        // Writes the saved copy where loadSavedData reads it; commit() finishes the write before
        // the next call.
        activity.getSharedPreferences("GalroVo", Context.MODE_PRIVATE).edit().putString("data", "{\"name\":\"saved\"}").commit();
        // A missing page, an empty body (wrong keys) and a body that is not JSON.
        for(MockResponse answer : new MockResponse[] { new MockResponse().setResponseCode(404), json(""), json("not json") })
        {
            // Copied into a local for the lambda; each round expects exactly one more callback.
            int count = loaded.size() + 1;
            server.enqueue(answer);
            GalroVo.loadConfig("en", Cfg.class, loaded::add, true);
            await(() -> loaded.size() == count);
            assertEquals("saved", loaded.get(count - 1).name);
        }
        // The empty body is the case logged as wrong keys, and the failures leave the saved copy
        // as it was.
        assertTrue(logged(Log.ERROR, "Error while initializing: Wrong Api/App key"));
        assertEquals("{\"name\":\"saved\"}", GalroVo.loadSavedData());

        // With the server down, the call fails to connect and still falls back: callback 5 is 1 +
        // 3 + 1.
        server.shutdown();
        GalroVo.loadConfig("en", Cfg.class, loaded::add, true);
        await(() -> loaded.size() == 5);
        assertEquals("saved", loaded.get(4).name);
    }

    @Test
    public void loadConfigBeforeInitThrows()
    {
        // setUp cleared initialized, so the overload without a language throws before any request.
        assertThrows(NotInitializedException.class, () -> GalroVo.loadConfig(Cfg.class, loaded::add));
    }
}
