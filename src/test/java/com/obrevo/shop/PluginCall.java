package com.obrevo.shop;

import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.zalrevio.mysoftlib.MysoftActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import standin.ServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the hybrid host (MysoftActivity with the your_mysoft_app_id bundle) and sends one plugin
 * call as cordova.js would: -Dservice, -Daction and -Dargs (a JSON array). Prints each answer the
 * plugin sends back within -Dseconds (default 5). -Dgrant names the permissions the user has
 * granted (comma separated, e.g. android.permission.WRITE_EXTERNAL_STORAGE). Not a test: run it as
 * the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginCall {

    @Test
    public void call() throws Exception {
        ServiceStandIn.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obrevo.shop.com.squareup.picasso");
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        }
        MysoftActivity host = TestSupport.openHost();
        String service = System.getProperty("service", "MicCore");
        String action = System.getProperty("action", "getWebPath");
        String args = System.getProperty("args", "[]");
        System.out.println("call: " + service + "." + action + " " + args);
        List<PluginResult> answers = Bridge.call(host, service, action, args);
        int printed = 0;
        long end = System.nanoTime() + Long.getLong("seconds", 5) * 1_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            for (; printed < answers.size(); printed++) {
                PluginResult answer = answers.get(printed);
                System.out.println("answer: status " + PluginResult.StatusMessages[answer.getStatus()]
                        + (answer.getKeepCallback() ? " (keeps the callback)" : "") + ": " + answer.getMessage());
            }
        }
    }
}
