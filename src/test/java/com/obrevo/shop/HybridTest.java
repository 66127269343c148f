/*
 * Exercises the path from HomeActivity's supplier entry into MysoftActivity, the Cordova host of
 * the bundled web app. enterSupplierApp taps the entry and returns the intent that starts the
 * host. Tests then check that intent's extras, build a host from it and check that the web app
 * files are unpacked and loaded, or ask the MicCore plugin for getSdkConfig through Bridge.call.
 * The test object registers on the default EventBus to collect the CoreEvent a running host posts
 * on a new intent. Other cases cover a host with no identifier or an unknown one, and an expired
 * token.
 */
package com.obrevo.shop;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrevo.shop.activity.HomeActivity;
import com.obrevo.shop.util.SPUtil;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.mysoftlib.MysoftActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.ServiceStandIn;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering the supplier web app from the home tab: its token, the bundle, the new-intent event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HybridTest {
    private Application app;
    /**
     * Filled by onCoreEvent once the test has registered on the bus, in arrival order.
     */
    private final List<CoreEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
    }

    /**
     * EventBus calls this only after register(this); nothing is collected before that.
     */
    @Subscribe
    public void onCoreEvent(CoreEvent event) {
        events.add(event);
    }

    /** Taps 供应商入口 on a new home screen and answers the intent it starts. */
    private Intent enterSupplierApp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.frag_home_tv_enter).performClick();
        // The host may be started after asynchronous work, so the queue is peeked until a
        // MysoftActivity intent is at its head, which is then taken.
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && MysoftActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The page's getSdkConfig answer in the host that the intent opens. */
    private JSONObject sdkConfig(Intent open) throws Exception {
        MysoftActivity host = Robolectric.buildActivity(MysoftActivity.class, open).setup().get();
        // getSdkConfig takes no arguments; its first answer's message is a JSON object.
        return new JSONObject(Bridge.call(host, "MicCore", "getSdkConfig", "[]").get(0).getMessage());
    }

    @Test
    public void supplierEntryOpensTheBundledWebAppWithItsToken() throws Exception {
        Intent open = enterSupplierApp();
        assertEquals("your_mysoft_app_id", open.getStringExtra("identifier"));
        assertEquals(ServiceStandIn.PHONE_ADMIN, new JSONObject(open.getStringExtra("sdk_args")).getString("phone"));

        ActivityController<MysoftActivity> controller = Robolectric.buildActivity(MysoftActivity.class, open).setup();
        // The bundle is unpacked into files/www/ under a folder named after the identifier extra.
        File index = new File(app.getFilesDir(), "www/your_mysoft_app_id/index.html");
        WebView web = TestSupport.webView(controller.get());
        // Unpacking and loading are asynchronous, so the wait needs both the index file and a
        // loaded URL.
        await(() -> index.exists() && shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(new File(index.getParentFile(), "cordova.js").exists());
        assertEquals("file://" + index.getPath(), shadowOf(web).getLastLoadedUrl());
        TestSupport.pageLoaded(controller.get());

        // Registered only now, so nothing posted while the host started is collected.
        EventBus.getDefault().register(this);
        // A new intent to the running host posts one CoreEvent with code 110, whose first argument
        // is the parsed sdk_args object.
        controller.newIntent(new Intent(app, MysoftActivity.class).putExtra("sdk_args", "{\"page\":\"orders\"}"));
        assertEquals(1, events.size());
        assertEquals(110, events.get(0).code);
        assertEquals("orders", ((JSONObject) events.get(0).args[0]).getString("page"));
    }

    @Test
    public void aHostWithoutItsWebAppClosesItself() {
        // With no identifier extra, the host closes during setup.
        MysoftActivity none = Robolectric.buildActivity(MysoftActivity.class, new Intent(app, MysoftActivity.class)).setup().get();
        assertTrue(none.isFinishing());
        // Cordova's own start ran, as Android requires of every onCreate.
        assertNotNull(ReflectionHelpers.getField(none, "preferences"));
        // A web app the app does not hold is told and closed, on the app's own Cordova settings.
        MysoftActivity unknown = Robolectric.buildActivity(MysoftActivity.class,
                new Intent(app, MysoftActivity.class).putExtra("identifier", "no_such_app").putExtra("sdk_args", "{}")).setup().get();
        await(unknown::isFinishing);
        assertEquals("页面不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWebAppGetsTheLoggedInUsersSession() throws Exception {
        JSONObject config = sdkConfig(enterSupplierApp());
        assertTrue(config.getBoolean("isSdk"));
        assertEquals("1.0.0", config.getString("sdkVersionCode"));
        JSONObject args = config.getJSONObject("sdkArgs");
        assertEquals(ServiceStandIn.PHONE_ADMIN, args.getString("phone"));
        assertTrue(args.getString("token").length() > 0);
        assertTrue(args.getString("userId").length() > 0);

        // A second login must give the web app that user's session, not the first user's.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_OTHER_ADMIN, ServiceStandIn.PASSWORD_OTHER_ADMIN);
        JSONObject other = sdkConfig(enterSupplierApp()).getJSONObject("sdkArgs");
        assertEquals(ServiceStandIn.PHONE_OTHER_ADMIN, other.getString("phone"));
        assertFalse(args.getString("token").equals(other.getString("token")));
        assertFalse(args.getString("userId").equals(other.getString("userId")));
    }


    @Test
    public void expiredTokenAsksToLogInAgain() {
        // Saves a login whose token is "expired", so entering the web app leads to a prompt to log
        // in again.
        SPUtil.saveNewLoginInfo(app, "{\"code\":0,\"data\":{\"phone\":\"" + ServiceStandIn.PHONE_ADMIN
                + "\",\"token\":\"expired\",\"merchId\":\"1001\"}}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.frag_home_tv_enter).performClick();
        TestSupport.dialogSaying("您的登录信息已过期，请重新登陆！");
    }
}
