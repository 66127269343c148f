/*
 * Runs the app's login flows end to end under Robolectric, building activities directly while the
 * servers started by TestSupport answer network calls. Each test fills an entry activity's views,
 * clicks, and then polls with await until the asynchronous result appears. That result is a saved
 * SharedPreferences flag, a toast or a finishing activity. Hops between screens are followed by
 * taking the next started Intent from the application's shadow and building its target with open.
 * The test then checks where the flow ended and what it stored.
 */
package com.obrevo.shop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity;
import com.obrevo.shop.activity.ForgetPasswordActivity;
import com.obrevo.shop.activity.HomeActivity;
import com.obrevo.shop.activity.InputCodeActivity;
import com.obrevo.shop.activity.LoginActivity;
import com.obrevo.shop.activity.NavigationActivity;
import com.obrevo.shop.activity.ScanLandingActivity;
import com.obrevo.shop.activity.SecondLoginActivity;
import com.obrevo.shop.activity.SplashActivity;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.util.DensityUtil;
import com.obrevo.shop.util.LogOutUtil;
import com.obrevo.shop.util.LoginUtils;
import com.obrevo.shop.util.SPUtil;
import com.xys.libzxing.zxing.activity.NewCaptureActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.ServiceStandIn;

import static com.obrevo.shop.TestSupport.await;
import static com.obrevo.shop.TestSupport.findText;
import static com.obrevo.shop.TestSupport.toastText;
import static com.obrevo.shop.TestSupport.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every way to log in, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    /**
     * The Robolectric application, so every test reads preferences and started intents from the
     * same context.
     */
    private Application app;

    /**
     * Runs before each test so each login flow finds the servers up. Clearing the first-run flag
     * keeps activities that read it off their first-run path.
     */
    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        SPUtil.saveIsFirstRun(app, false);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next one. The awaits below use peekNextStartedActivity instead, which leaves the intent in
     * place for this call.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fails with "nothing was started" on a null intent and rejects an intent aimed at another
     * class. It then builds the activity from that intent so its extras arrive, and runs it
     * through setup to the resumed state.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void oneKeyLoginStoresTheSessionAndOpensHome() {
        // Sets the device's line number to the admin phone, which the test later expects as the
        // logged-in phone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number(ServiceStandIn.PHONE_ADMIN);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the next screen asynchronously, so the test polls with peek and only
        // takes the intent in open.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ShanYanOneKeyActivity auth = open(ShanYanOneKeyActivity.class, nextStarted());
        assertTrue(splash.isFinishing());
        View root = auth.getWindow().getDecorView();
        assertNotNull(findText(root, "更换账号"));
        assertNotNull(findText(root, "扫码登录"));
        // The scan login entry stands 120dp above the bottom of the page's body.
        View lower = (View) auth.findViewById(R.id.swipe_login_rl_button).getParent();
        // The lower block's bottom edge must sit exactly 120dp above its parent's bottom. For
        // example, if the parent is 1000px high and 120dp converts to 360px, the bottom must equal
        // 640.
        assertEquals(((View) lower.getParent()).getHeight() - DensityUtil.dp2px(app, 120), lower.getBottom());

        findText(root, "本号一键登录").performClick();
        // The login reply arrives off the click's call stack, so the saved login flag is polled
        // rather than read at once.
        await(() -> SPUtil.isNewLogin(app));
        assertEquals(ServiceStandIn.PHONE_ADMIN, MyApplication.phone);
        assertEquals(ServiceStandIn.PHONE_ADMIN, SPUtil.getNewLoginInfo(app).getData().getPhone());
        assertEquals(1, SPUtil.getFunctionType(app));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void smsCodeLoginChecksTheCodeTheServerSent() {
        SecondLoginActivity login = Robolectric.buildActivity(SecondLoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.act_second_login_ect_phone);
        View getCode = login.findViewById(R.id.act_second_login_tv_get_code);
        // Seven digits fail the phone format check, so the rejection toast appears at once, before
        // any request is made.
        phone.setText("1380000");
        getCode.performClick();
        assertEquals("手机号码格式不正确", toastText());

        phone.setText(ServiceStandIn.PHONE_MEMBER);
        getCode.performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        InputCodeActivity input = open(InputCodeActivity.class, nextStarted());
        ViewGroup cells = input.findViewById(R.id.act_input_code_ve_code);
        // An input method deleting the character after the cursor deletes it.
        EditText first = (EditText) cells.getChildAt(0);
        first.setText("5");
        first.setSelection(0);
        // With the cursor at 0, the "5" lies after it, so deleting zero characters before and one
        // after must empty the cell.
        first.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(0, 1);
        assertEquals("", first.getText().toString());
        // lastCode returns the code the server recorded for this phone. The wrong code is picked
        // to differ from it: if the real code is "0000", "1111" is typed; otherwise "0000".
        String code = ServiceStandIn.lastCode(ServiceStandIn.PHONE_MEMBER);
        String wrong = code.equals("0000") ? "1111" : "0000";

        typeCode(cells, wrong);
        // The send-success toast is already showing, so the test waits for a different toast. That
        // marks the wrong code's rejection.
        await(() -> toastText() != null && !SPUtil.isNewLogin(app)
                && !"验证码发送成功".equals(toastText()));
        assertFalse(SPUtil.isNewLogin(app));

        typeCode(cells, code);
        await(() -> SPUtil.isNewLogin(app));
        assertEquals(ServiceStandIn.PHONE_MEMBER, MyApplication.phone);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A successful code login finishes both the code screen and the phone-entry screen behind
        // it.
        assertTrue(input.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordAndAcceptsTheRightOne() {
        SecondLoginActivity login = Robolectric.buildActivity(SecondLoginActivity.class).setup().get();
        // Switches the same activity to its password form; the phone, password and submit views
        // used below belong to that form.
        login.findViewById(R.id.act_second_login_tv_choice_password_login).performClick();
        EditText phone = login.findViewById(R.id.act_second_login_ect_password_phone);
        EditText password = login.findViewById(R.id.act_second_login_password_pet_password);
        View submit = login.findViewById(R.id.act_second_login_password_tv_login);
        phone.setText(ServiceStandIn.PHONE_ADMIN);
        submit.performClick();
        // An empty password is rejected locally with an immediate toast.
        assertEquals("密码不能为空", toastText());

        password.setText("wrong-password");
        submit.performClick();
        // The test waits for the submit button to be enabled again, which it takes as the end of
        // the wrong-password request. After that the login flag must still be false.
        await(() -> submit.isEnabled());
        assertFalse(SPUtil.isNewLogin(app));

        password.setText(ServiceStandIn.PASSWORD_ADMIN);
        submit.performClick();
        await(() -> SPUtil.isNewLogin(app));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        SecondLoginActivity login = Robolectric.buildActivity(SecondLoginActivity.class).setup().get();
        login.findViewById(R.id.act_second_login_tv_choice_password_login).performClick();
        login.findViewById(R.id.act_second_login_tv_password_forget_password).performClick();
        ForgetPasswordActivity reset = open(ForgetPasswordActivity.class, nextStarted());
        ((EditText) reset.findViewById(R.id.act_forget_password_cet_phone)).setText(ServiceStandIn.PHONE_MEMBER);
        reset.findViewById(R.id.act_forget_password_cdtv_get_code).performClick();
        // Waiting for both a recorded code and a toast makes sure the code typed next is the one
        // sent for this reset.
        await(() -> ServiceStandIn.lastCode(ServiceStandIn.PHONE_MEMBER) != null
                && toastText() != null);
        ((EditText) reset.findViewById(R.id.act_forget_password_cet_code))
                .setText(ServiceStandIn.lastCode(ServiceStandIn.PHONE_MEMBER));
        ((EditText) reset.findViewById(R.id.act_forget_password_pet_password)).setText("new-secret-1");
        reset.findViewById(R.id.act_forget_password_tv_confirm).performClick();
        // The reset screen finishing is the sign that the server accepted the code and new
        // password.
        await(() -> reset.isFinishing());

        // The test logs in again on the original activity with the new password, which only
        // succeeds if the server stored the reset.
        login.findViewById(R.id.act_second_login_tv_choice_password_login).performClick();
        ((EditText) login.findViewById(R.id.act_second_login_ect_password_phone)).setText(ServiceStandIn.PHONE_MEMBER);
        ((EditText) login.findViewById(R.id.act_second_login_password_pet_password)).setText("new-secret-1");
        login.findViewById(R.id.act_second_login_password_tv_login).performClick();
        await(() -> SPUtil.isNewLogin(app));
    }

    @Test
    public void merchantScanLoginOpensTheOrderList() throws Exception {
        // Granting the camera permission first lets the scan button start the scanner rather than
        // ask for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanLandingActivity landing = Robolectric.buildActivity(ScanLandingActivity.class).setup().get();
        landing.findViewById(R.id.bt_scan).performClick();
        // The scanner is started for a result; its request intent is kept so the answer can be
        // delivered against it.
        Intent scan = shadowOf(landing).getNextStartedActivityForResult().intent;
        assertEquals(NewCaptureActivity.class.getName(), scan.getComponent().getClassName());

        // The camera is a device: the scanner reads the frame from a picture of the merchant's code.
        Bitmap frame = EncodingUtils.createQRCode(ServiceStandIn.MERCHANT_CODE_ID, 400, 400, null);
        // The QR picture is written as a PNG to the cache directory, and its file Uri is passed to
        // the scanner as intent data.
        File picture = new File(app.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NewCaptureActivity scanner = Robolectric.buildActivity(NewCaptureActivity.class,
                new Intent(scan).setData(Uri.fromFile(picture))).setup().get();
        // Decoding the picture must leave the scanner finished with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner and landing were built separately, so the scanner's result intent is handed
        // to the landing by hand.
        shadowOf(landing).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        await(() -> landing.isFinishing());
        LoginActivity login = open(LoginActivity.class, nextStarted());
        View submit = login.findViewById(R.id.act_login_tv_login);
        ((EditText) login.findViewById(R.id.act_login_pet_password)).setText("wrong");
        submit.performClick();
        // A wrong merchant password produces a toast and leaves the merchant login flag unset.
        await(() -> toastText() != null);
        assertFalse(SPUtil.isLogin(app));

        ((EditText) login.findViewById(R.id.act_login_pet_password)).setText(ServiceStandIn.MERCHANT_PASSWORD);
        submit.performClick();
        await(() -> login.isFinishing());
        assertTrue(SPUtil.isLogin(app));
        // The code id stored under "codeId" must equal the scanned code, so the scanned value
        // carries through to the saved merchant login.
        assertEquals(ServiceStandIn.MERCHANT_CODE_ID, SPUtil.getCodeId(app, "codeId"));
        assertEquals(NavigationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void expiredSessionDialogClearsTheLoginAndGoesBackToLogin() {
        // Marks the SIM absent and then runs the application's onCreate again, so startup runs
        // under that device state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ((MyApplication) app).onCreate();
        // Saving the session JSON directly, with the token "stale", sets the login flag without
        // any server login.
        SPUtil.saveNewLoginInfo(app, "{\"code\":0,\"data\":{\"phone\":\"" + ServiceStandIn.PHONE_ADMIN
                + "\",\"token\":\"stale\",\"merchId\":\"1\"}}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LogOutUtil.logOut(home);
        MaterialDialog dialog = TestSupport.dialogSaying("登录信息失效，请重新登录！");
        // Confirming the dialog clears the saved session and the static token, finishes the
        // current screen and opens SecondLoginActivity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(SPUtil.isNewLogin(app));
        assertNull(MyApplication.token);
        assertTrue(home.isFinishing());
        assertEquals(SecondLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
