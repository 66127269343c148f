package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.mysoftlib.MysoftActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The hybrid host open on the web app, and calls of its UtilsPlugin. */
abstract class UtilsPluginBase {
    Application app;
    MysoftActivity host;
    File dir;

    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        host = TestSupport.openHost();
        dir = new File(app.getFilesDir(), "utils");
        dir.mkdirs();
    }

    List<PluginResult> send(String action, Object... args) throws Exception {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        return Bridge.call(host, "UtilsPlugin", action, array.toString());
    }

    /** Calls the plugin and waits for its first answer. */
    PluginResult call(String action, Object... args) throws Exception {
        List<PluginResult> answers = send(action, args);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** The value of an OK answer, as text (a string answer comes quoted in the message). */
    static String ok(PluginResult answer) throws Exception {
        assertEquals(answer.getMessage(), PluginResult.Status.OK.ordinal(), answer.getStatus());
        return answer.getMessage() == null || answer.getMessage().isEmpty() ? ""
                : new JSONTokener(answer.getMessage()).nextValue().toString();
    }

    /** The {"code","message"} of an error answer. */
    static JSONObject error(PluginResult answer) throws Exception {
        assertEquals(answer.getMessage(), PluginResult.Status.ERROR.ordinal(), answer.getStatus());
        return new JSONObject(answer.getMessage());
    }
}
