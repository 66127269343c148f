/*
 * Runs the app's start path under Robolectric. On a first launch the splash screen shows a
 * material consent dialog, and its positive button ends the first run and opens the one-key login
 * screen. On a later launch with no SIM, no dialog shows, and once the main looper's clock has
 * moved 500 ms the splash opens the SMS-code login screen. The first test relies on fresh
 * preferences; the second writes the first-run flag and SIM state itself before building the
 * splash. A third test hosts the splash fragment in a bare activity and checks that a tap fades it
 * out and calls its listener.
 */
package com.obrevo.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity;
import com.obrevo.shop.activity.SecondLoginActivity;
import com.obrevo.shop.activity.SplashActivity;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.fragment.SplashFragment;
import com.obrevo.shop.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the application, the privacy dialog of the first run, and the routing after it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunAsksForConsentThenRoutesToOneKeyLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the manifest's application class and runs its startup before the test
        // body, so the one-key flag read next was set during that startup.
        assertTrue(app instanceof MyApplication);
        // The device has a ready SIM, so the one-key login SDK reported it can be used.
        assertTrue(SPUtil.isCanUseOnekeyLogin(app));

        // setup() drives the activity through create, start, resume and visible, so a dialog shown
        // anywhere in that lifecycle is already recorded by ShadowDialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        MaterialDialog consent = (MaterialDialog) dialog;
        assertEquals("用户隐私保护政策", consent.getTitleView().getText().toString());
        assertEquals("同意", consent.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("不同意，退出", consent.getActionButton(DialogAction.NEGATIVE).getText().toString());
        TextView content = consent.getCustomView().findViewById(R.id.user_private_protocol_tv_content);
        assertTrue(content.getText().toString().contains("《盛商通用户协议》"));

        consent.getActionButton(DialogAction.POSITIVE).performClick();
        // The button's handler may post work; idling the main looper runs it before the dialog
        // state, the stored flag and the started intent are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isShowing());
        assertFalse(SPUtil.getIsFirstRun(app));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ShanYanOneKeyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterRunWithoutSimShowsNoDialogAndRoutesToSmsLoginAfterTheDelay() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // onCreate is run again after the SIM state changes so that the application works out the
        // one-key flag anew; otherwise the value from its first startup would stand.
        app.onCreate();
        assertFalse(SPUtil.isCanUseOnekeyLogin(app));
        // With the first run marked done, the splash skips the consent dialog and goes straight to
        // its timed routing.
        SPUtil.saveIsFirstRun(app, false);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // Right after setup no intent has been started, which shows the routing waits on the
        // looper's clock rather than running inside the lifecycle.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // The routing has to be due within 500 ms of looper time for the next intent to be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SecondLoginActivity.class.getName(), next.getComponent().getClassName());

        SecondLoginActivity login = Robolectric.buildActivity(SecondLoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.act_second_login_tv_get_code));
        assertTrue(login.findViewById(R.id.second_login_quick_content).isShown());
    }

    @Test
    public void theSplashFragmentEndsOnATap() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SplashFragment splash = new SplashFragment();
        boolean[] dismissed = {false};
        // A one-element array lets the lambda set a flag, since a captured local must be
        // effectively final.
        splash.setSplashListener(() -> dismissed[0] = true);
        // commitNow adds the fragment at once, so its view exists before the tap.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, splash).commitNow();
        splash.getView().performClick();
        // 800 ms of looper time lets the fade run to its end; an alpha of 0 within 0.01 shows it
        // finished rather than stopped partway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(dismissed[0]);
        assertEquals(0f, splash.getView().getAlpha(), 0.01f);
    }
}
