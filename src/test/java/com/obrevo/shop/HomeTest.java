/*
 * Exercises HomeActivity after a supplier login with ServiceStandIn accounts: the home tab's
 * banners and notices, the paged message list with a failed page retried, logout into one-key
 * login, a PC portal login confirmed by scanning a QR image, and the update dialog leading to a
 * download and an install intent. Each test builds activities with Robolectric, taps views, and
 * reads the intents the app started from the shadow application in start order. Screens reached
 * this way are then built from those same intents to check what they show. Waits go through
 * TestSupport.await because data arrives asynchronously.
 */
package com.obrevo.shop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity;
import com.obrevo.shop.activity.HomeActivity;
import com.obrevo.shop.adapter.InfoAdapter;
import com.obrevo.shop.entity.InfoEntity;
import com.obrevo.shop.activity.NoticeDetailActivity;
import com.obrevo.shop.activity.PcScanLoginActivity;
import com.obrevo.shop.activity.WebViewActivity;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.util.SPUtil;
import com.valravel.updatelibrary.service.DownLoadService;
import com.xys.libzxing.zxing.activity.NewCaptureActivity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;
import com.youth.banner.Banner;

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
import static com.obrevo.shop.TestSupport.tap;
import static com.obrevo.shop.TestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The supplier home: its three tabs, the PC portal login and the version update. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * Robolectric's application, used to grant permissions, to read started intents and as the
     * context for saved settings.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the admin account logged in.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
    }

    private HomeActivity openHome() {
        // setup runs create, start and resume, so views exist and their first loads have begun.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static int count(RecyclerView list) {
        // A list with no adapter yet counts as empty, so await can poll it before data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private Intent nextStarted() {
        // Takes the intent off the queue, so successive calls walk through started activities in
        // order; gives null when none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void homeTabShowsBannersAndNoticesAndOpensThem() {
        HomeActivity home = openHome();
        RecyclerView notices = home.findViewById(R.id.frag_home_rv_notice);
        // Three notices are expected from the server's data.
        await(() -> count(notices) == 3);
        Banner banner = home.findViewById(R.id.frag_home_banner);
        // The banner's first child is taken as its ViewPager; two banner pages are expected.
        ViewPager pages = (ViewPager) banner.getChildAt(0);
        assertEquals(2, pages.getAdapter().getCount());

        // The first banner links to a page.
        pages.setCurrentItem(0);
        // Idles the main looper so the page change and layout settle before the click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pages.getChildAt(0).performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/page/promo.html"));

        // Opens the second notice; its title is read from the row so the detail screen can be
        // compared with it.
        notices.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = nextStarted();
        assertEquals(NoticeDetailActivity.class.getName(), detail.getComponent().getClassName());
        String title = ((TextView) notices.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_notice_list_tv_title)).getText().toString();
        // The detail screen is built from the exact intent the click produced, so it receives the
        // same extras.
        NoticeDetailActivity notice = Robolectric.buildActivity(NoticeDetailActivity.class, detail).setup().get();
        assertEquals(title, ((TextView) notice.findViewById(R.id.act_notice_detail_tv_title)).getText().toString());
    }

    @Test
    public void messagesTabLoadsMorePagesAndShowsAnEmptyList() {
        HomeActivity home = openHome();
        // Tabs are switched by tapping their label text.
        tap(findText(home.getWindow().getDecorView(), "消息"));
        RecyclerView messages = home.findViewById(R.id.frag_info_rv_list);
        // More than 10 rows means the first page has loaded.
        await(() -> count(messages) > 10);
        // Scrolling to the end asks for the next page, which holds the two oldest messages. When
        // that fails, the footer offers it again.
        ServiceStandIn.down(true);
        // The service is set to fail before the scroll, so the next-page request fails.
        messages.scrollToPosition(count(messages) - 1);
        await(() -> findText(messages, "加载失败，点击重试") != null);
        ServiceStandIn.down(false);
        tap(findText(messages, "加载失败，点击重试"));
        // At least 13 adapter rows against 12 data items: the extra row is the list footer.
        await(() -> count(messages) >= 13);
        // Position 11 is the twelfth and last item, the oldest message.
        InfoEntity.DataBean last = ((InfoAdapter) messages.getAdapter()).getItem(11);
        assertEquals("经营简报", last.getTitle());
        assertEquals(12, ((InfoAdapter) messages.getAdapter()).getData().size());

        // An account with no supplier gets an empty message list.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_NO_SUPPLIER, ServiceStandIn.PASSWORD_NO_SUPPLIER);
        HomeActivity other = openHome();
        tap(findText(other.getWindow().getDecorView(), "消息"));
        await(() -> findText(other.getWindow().getDecorView(), "暂无数据") != null);
    }

    @Test
    public void mineTabShowsThePhoneAndLogsOut() {
        SPUtil.saveIsCanUseOnekeyLogin(app, 1022); // one-key login is ready, as the app's start found
        HomeActivity home = openHome();
        tap(findText(home.getWindow().getDecorView(), "我的"));
        TextView phone = home.findViewById(R.id.frag_mine_tv_phone);
        assertTrue(phone.getText().toString().contains(ServiceStandIn.PHONE_ADMIN));
        home.findViewById(R.id.frag_mine_btn_logout).performClick();
        // Logout clears the new-login flag.
        assertFalse(SPUtil.isNewLogin(app));
        Intent next = nextStarted();
        // Other activities may start before the login page, so intents are skipped until
        // ShanYanOneKeyActivity turns up; next ends as null if it never does.
        while (next != null && !next.getComponent().getClassName().equals(ShanYanOneKeyActivity.class.getName())) {
            next = nextStarted();
        }
        assertNotNull("login was not opened", next);
        // home is checked only after the login page has been built.
        Robolectric.buildActivity(ShanYanOneKeyActivity.class, next).setup();
        assertTrue("the logged-out home stays under the login page", home.isFinishing());
    }

    @Test
    public void pcPortalLoginIsConfirmedFromTheScanAndAWrongCodeIsRefused() throws Exception {
        // Camera permission is granted so the swipe icon goes straight to the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = openHome();
        home.findViewById(R.id.frag_home_iv_swipe).performClick();
        // Started for a result, so it is taken from the activity's own queue, not the
        // application's.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(NewCaptureActivity.class.getName(), scan.getComponent().getClassName());
        File picture = new File(app.getCacheDir(), "pc.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Encodes a fresh PC login code as a QR image in a PNG, which the scanner reads
            // through the intent's data URI instead of the camera.
            EncodingUtils.createQRCode(ServiceStandIn.newPcLoginQr(), 600, 600, null)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NewCaptureActivity scanner = Robolectric.buildActivity(NewCaptureActivity.class,
                new Intent(scan).setData(Uri.fromFile(picture))).setup().get();
        // The scanner's result is handed back to home as if it had returned, which starts the
        // confirm screen.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent confirm = nextStarted();
        assertEquals(PcScanLoginActivity.class.getName(), confirm.getComponent().getClassName());

        PcScanLoginActivity pc = Robolectric.buildActivity(PcScanLoginActivity.class, confirm).setup().get();
        pc.findViewById(R.id.act_login_btn).performClick();
        // Confirming finishes the screen once the login goes through.
        await(() -> pc.isFinishing());
        assertEquals("pc端登录成功", toastText());

        // A code that is not a portal code hides the confirm button and shows an error tip.
        PcScanLoginActivity wrong = Robolectric.buildActivity(PcScanLoginActivity.class,
                new Intent(app, PcScanLoginActivity.class).putExtra("qCode", "not-a-portal-code")).setup().get();
        assertFalse(wrong.findViewById(R.id.act_login_btn).isShown());
        assertTrue(wrong.findViewById(R.id.act_tv_login_error_tip).isShown());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() {
        // Storage permission is granted so the download can write the package.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHome();
        // Waits for a showing dialog that is not a MaterialDialog, which is taken as the update
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(dialog, "发现新版本 " + ServiceStandIn.LATEST_VERSION_NAME));
        dialog.findViewById(R.id.update_dialog_btn_update).performClick();

        // Tapping update starts DownLoadService; Robolectric only records started services, so the
        // test creates and runs it itself.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownLoadService.class, download).create().startCommand(0, 1);
        // peek leaves the queue untouched until an ACTION_VIEW intent is at its head, which is
        // then consumed.
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        Intent install = nextStarted();
        // The data is handed over with the Android package MIME type, which routes it to the
        // installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith(".apk"));
    }
}
