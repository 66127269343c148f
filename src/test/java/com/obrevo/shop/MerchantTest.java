package com.obrevo.shop;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.obrevo.shop.activity.AnimActivity;
import com.obrevo.shop.activity.DataSelectActivity;
import com.obrevo.shop.activity.MineActivity;
import com.obrevo.shop.activity.MyInfoActivity;
import com.obrevo.shop.activity.NavigationActivity;
import com.obrevo.shop.activity.QrcodeDetailActivity;
import com.obrevo.shop.activity.QrcodeListActivity;
import com.obrevo.shop.activity.ScanLandingActivity;
import com.obrevo.shop.adapter.OrderAdapter;
import com.obrevo.shop.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.ServiceStandIn;

import static com.obrevo.shop.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The merchant's side: orders, filters, drawer, payment arrival, QR codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginMerchant(ServiceStandIn.MERCHANT_CODE_ID, ServiceStandIn.MERCHANT_PASSWORD);
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : ((OrderAdapter) list.getAdapter()).getData().size();
    }

    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " was not started", next);
        return next;
    }

    @Test
    public void orderListPagesRefreshesAndStartsItsServices() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(list) == 10);
        assertEquals("com.obrevo.shop.service.LCLocalService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.obrevo.shop.service.LCRemoteService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Scrolling to the end loads the second page: all 13 orders of the merchant's codes.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> rows(list) == 13);

        SwipeRefreshLayout swipe = orders.findViewById(R.id.app_bar_navigation_swipeLayout);
        orders.onRefresh();
        await(() -> !swipe.isRefreshing() && rows(list) == 10);
    }

    @Test
    public void dateAndPhoneFiltersOpenTheFilteredList() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) orders.getFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull(picker);
        orders.onDateSet(picker, 2025, 2, 1, 2025, 2, 6);
        DataSelectActivity byDate = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView dated = byDate.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(dated) == 4);
        assertEquals("共收到 534.50", ((TextView) byDate.findViewById(R.id.total)).getText().toString());

        orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_phone));
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("13900002222");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        DataSelectActivity byPhone = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView phoned = byPhone.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(phoned) == 2);

        orders.onDateSet(picker, 2024, 0, 1, 2024, 0, 31);
        DataSelectActivity none = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView empty = none.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> empty.getAdapter() != null && empty.getAdapter().getItemCount() == 1 && rows(empty) == 0);
    }

    @Test
    public void drawerShowsTheMerchantItsCodeTheServiceLineAndLogsOut() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_camera));
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, started(MyInfoActivity.class)).setup().get();
        assertEquals("悦来客栈", ((TextView) info.findViewById(R.id.act_my_info_tv_merchant_short_name)).getText().toString());
        assertEquals("悦来客栈（人民路店）", ((TextView) info.findViewById(R.id.act_my_info_tv_merchant_name)).getText().toString());

        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_gallery));
        QrcodeDetailActivity code = Robolectric.buildActivity(QrcodeDetailActivity.class, started(QrcodeDetailActivity.class)).setup().get();
        TextView name = code.findViewById(R.id.act_gen_qrcode_name);
        await(() -> "前台收款码".equals(name.getText().toString()));
        assertEquals("无折扣", ((TextView) code.findViewById(R.id.act_gen_qrcode_discount)).getText().toString());

        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_send));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_DIAL.equals(dial.getAction())) {
            dial = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(dial);
        assertEquals("tel:400-0000000", dial.getDataString());

        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        assertFalse(SPUtil.isLogin(app));
        assertTrue(orders.isFinishing());
        started(ScanLandingActivity.class);
    }

    @Test
    public void paymentArrivalPlaysTheAlertSpeaksAndCountsUpTheAmount() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(
                "android.resource://com.obrevo.shop/" + R.raw.warning)), new ShadowMediaPlayer.MediaInfo(300, 0));
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        controller.newIntent(new Intent(app, NavigationActivity.class).putExtra("result", "88.50"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AnimActivity anim = Robolectric.buildActivity(AnimActivity.class, started(AnimActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((TextView) anim.findViewById(R.id.text)).getText().toString().contains("88.5"));
    }

    @Test
    public void qrCodeListOpensEachCodesDetailAndMineLogsOut() {
        QrcodeListActivity list = Robolectric.buildActivity(QrcodeListActivity.class).setup().get();
        RecyclerView codes = list.findViewById(R.id.act_qrcode_list);
        await(() -> codes.getAdapter() != null && codes.getAdapter().getItemCount() >= 2);
        codes.findViewHolderForAdapterPosition(1).itemView.performClick();
        QrcodeDetailActivity detail = Robolectric.buildActivity(QrcodeDetailActivity.class, started(QrcodeDetailActivity.class)).setup().get();
        TextView name = detail.findViewById(R.id.act_gen_qrcode_name);
        await(() -> "餐厅收款码".equals(name.getText().toString()));

        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertTrue(((TextView) mine.findViewById(R.id.act_mine_tv_phone)).getText().toString().contains(ServiceStandIn.PHONE_ADMIN));
        mine.findViewById(R.id.act_mine_btn_logout).performClick();
        assertFalse(SPUtil.isNewLogin(app));
    }
}
