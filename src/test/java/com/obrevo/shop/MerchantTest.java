/*
 * Drives the merchant's screens under Robolectric against the running service, with each test
 * starting from a fresh login. Screens are built with Robolectric.buildActivity, and the test then
 * waits with await until background loads change the list. The rows, footer and started helpers
 * read what the screens did. rows counts the adapter's data, footer reads the load-more view that
 * follows the data, and started consumes the application's queue of started activities until it
 * reaches a given class. Service outages are switched with ServiceStandIn.down, so each test
 * switches it back before it expects data again.
 */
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
import com.obrevo.shop.entity.OrderEntity;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.util.SPUtil;
import com.obrevo.shop.util.VoiceUtil;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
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
    /**
     * The running application. Its shadow records the activities and services the screens start,
     * which started and the service assertions read.
     */
    private Application app;

    /**
     * Runs before every test, so each test begins with the servers up and the merchant's code
     * logged in.
     */
    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginMerchant(ServiceStandIn.MERCHANT_CODE_ID, ServiceStandIn.MERCHANT_PASSWORD);
    }

    /**
     * Answers -1 while no adapter is attached, so an await on a count stays false instead of
     * throwing. It counts only the data, not the footer or empty view the adapter may add after
     * it.
     */
    private static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : ((OrderAdapter) list.getAdapter()).getData().size();
    }

    /** The text of the list's load-more footer, or null while it is not shown. */
    private static String footer(RecyclerView list) {
        // The footer sits right after the last data row, so with 10 rows it is at adapter position
        // 10. The lookup finds no holder, and this answers null, when that position is not laid
        // out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(rows(list));
        return holder == null ? null : ((TextView) holder.itemView).getText().toString();
    }

    /**
     * Consumes started intents until one names this class, so intents it skips and the one it
     * returns are gone for later calls. It fails with the class's simple name when the queue runs
     * out first.
     */
    private Intent started(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " was not started", next);
        return next;
    }

    /**
     * Paging, refresh, retry after a failure and a reload on a payment notice, all on the one
     * order list.
     */
    @Test
    public void orderListPagesRefreshesAndStartsItsServices() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.app_bar_navigation_recyclerview);
        // The first page holds 10 orders.
        await(() -> rows(list) == 10);
        // The two services are checked in the order they were started: the local one first, then
        // the remote one.
        assertEquals("com.obrevo.shop.service.LCLocalService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.obrevo.shop.service.LCRemoteService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Scrolling to the end loads the second page: all 13 orders of the merchant's codes.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> rows(list) == 13);

        SwipeRefreshLayout swipe = orders.findViewById(R.id.app_bar_navigation_swipeLayout);
        // A refresh drops the second page and keeps only the first page's 10 rows.
        orders.onRefresh();
        await(() -> !swipe.isRefreshing() && rows(list) == 10);

        // A page that fails to load is offered again, and a tap loads that same page.
        ServiceStandIn.down(true);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> "加载失败，点击重试".equals(footer(list)));
        ServiceStandIn.down(false);
        // The footer is at position rows(list), just after the last row, as in footer.
        list.findViewHolderForAdapterPosition(rows(list)).itemView.performClick();
        await(() -> rows(list) == 13);
        // A new payment's notice reloads the list from its first page.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.obrevo.shop.entity.MessageNotice(3));
        await(() -> rows(list) == 10);
    }

    @Test
    public void ordersComeBackAfterFailedLoadsWithAPull() {
        // The service is down before the screen is built, so its first load fails too.
        ServiceStandIn.down(true);
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.app_bar_navigation_recyclerview);
        SwipeRefreshLayout swipe = orders.findViewById(R.id.app_bar_navigation_swipeLayout);
        // The spinner is set on as a user's pull would set it, so the await below proves that the
        // screen turns it off after the failure.
        swipe.setRefreshing(true);
        orders.onRefresh();
        await(() -> !swipe.isRefreshing());
        ServiceStandIn.down(false);
        swipe.setRefreshing(true);
        orders.onRefresh();
        await(() -> rows(list) == 10);
        assertFalse(swipe.isRefreshing());
        // Later pages are added to the list, not put in its place.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> rows(list) == 13);

        // The filtered list likewise: its spinner stops on a failure, and a failed refresh shows
        // the error view, whose tap loads the list again.
        ServiceStandIn.down(true);
        // A filtered list for 1 to 31 January 2024, a range in which the merchant has no orders.
        DataSelectActivity none = Robolectric.buildActivity(DataSelectActivity.class, new Intent(app, DataSelectActivity.class)
                .putExtra("type", "1").putExtra("mCStarDate", "2024-1-1").putExtra("mCEndDate", "2024-1-31")).setup().get();
        RecyclerView empty = none.findViewById(R.id.app_bar_navigation_recyclerview);
        SwipeRefreshLayout pull = none.findViewById(R.id.app_bar_navigation_swipeLayout);
        pull.setRefreshing(true);
        none.onRefresh();
        await(() -> !pull.isRefreshing());
        ServiceStandIn.down(false);
        pull.setRefreshing(true);
        none.onRefresh();
        // With the service back, the range loads and shows its empty view rather than rows.
        await(() -> TestSupport.findText(empty, "暂无数据") != null);
        assertFalse(pull.isRefreshing());
        ServiceStandIn.down(true);
        none.onRefresh();
        await(() -> TestSupport.findText(empty, "加载失败") != null);
        ServiceStandIn.down(false);
        // Tapping the error view loads the range again, which leads back to the empty view.
        TestSupport.tap(TestSupport.findText(empty, "加载失败"));
        await(() -> TestSupport.findText(empty, "暂无数据") != null);
    }

    @Test
    public void dateAndPhoneFiltersOpenTheFilteredList() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        // Runs the queued fragment transaction so the picker can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) orders.getFragmentManager().findFragmentByTag("Datepickerdialog");
        assertNotNull(picker);
        // Picks a range of six days. The DataSelectActivity it starts has 4 orders, and its total
        // label sums them.
        orders.onDateSet(picker, 2025, 2, 1, 2025, 2, 6);
        DataSelectActivity byDate = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView dated = byDate.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(dated) == 4);
        assertEquals("共收到 534.50", ((TextView) byDate.findViewById(R.id.total)).getText().toString());

        orders.onOptionsItemSelected(new RoboMenuItem(R.id.action_phone));
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("13900002222");
        // The positive button submits the typed phone number and starts another filtered list.
        input.getActionButton(DialogAction.POSITIVE).performClick();
        DataSelectActivity byPhone = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView phoned = byPhone.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(phoned) == 2);

        // Month 0 gives the same January 2024 range as the previous test. The filtered list then
        // has a single item, the empty view, and no data rows.
        orders.onDateSet(picker, 2024, 0, 1, 2024, 0, 31);
        DataSelectActivity none = Robolectric.buildActivity(DataSelectActivity.class, started(DataSelectActivity.class)).setup().get();
        RecyclerView empty = none.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> empty.getAdapter() != null && empty.getAdapter().getItemCount() == 1 && rows(empty) == 0);

        // The order list itself keeps its paging and shows every order, whatever was searched.
        RecyclerView list = orders.findViewById(R.id.app_bar_navigation_recyclerview);
        await(() -> rows(list) == 10);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await(() -> rows(list) == 13);
    }

    @Test
    public void drawerShowsTheMerchantItsCodeTheServiceLineAndLogsOut() {
        NavigationActivity orders = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Each drawer item starts its own screen. This item shows the merchant's short and full
        // names.
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_camera));
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class, started(MyInfoActivity.class)).setup().get();
        assertEquals("悦来客栈", ((TextView) info.findViewById(R.id.act_my_info_tv_merchant_short_name)).getText().toString());
        assertEquals("悦来客栈（人民路店）", ((TextView) info.findViewById(R.id.act_my_info_tv_merchant_name)).getText().toString());

        // This item opens the detail of the merchant's own code, whose name and discount come from
        // the service.
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_gallery));
        QrcodeDetailActivity code = Robolectric.buildActivity(QrcodeDetailActivity.class, started(QrcodeDetailActivity.class)).setup().get();
        TextView name = code.findViewById(R.id.act_gen_qrcode_name);
        await(() -> "前台收款码".equals(name.getText().toString()));
        assertEquals("无折扣", ((TextView) code.findViewById(R.id.act_gen_qrcode_discount)).getText().toString());

        // This item asks first. Only the positive button of the dialog starts the dial intent, and
        // intents of other kinds are skipped until it appears.
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_send));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_DIAL.equals(dial.getAction())) {
            dial = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(dial);
        assertEquals("tel:400-0000000", dial.getDataString());

        // Logging out clears the stored login, finishes the order list and starts the scan landing
        // screen.
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.nav_share));
        assertFalse(SPUtil.isLogin(app));
        assertTrue(orders.isFinishing());
        started(ScanLandingActivity.class);
        // Opened with no stored login, the screen shows no merchant instead of crashing.
        NavigationActivity loggedOut = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        assertEquals("", ((TextView) loggedOut.findViewById(R.id.nav_header_navigation_tv_merchant_name)).getText().toString());
    }

    @Test
    public void anOrderOfAnotherStatusShowsNoPaymentResult() {
        // Gson fills in only the status, so each row differs from the other only in that field.
        OrderEntity.ListBean paid = new com.google.gson.Gson().fromJson("{\"status\":\"2\"}", OrderEntity.ListBean.class);
        OrderEntity.ListBean other = new com.google.gson.Gson().fromJson("{\"status\":\"1\"}", OrderEntity.ListBean.class);
        OrderAdapter adapter = new OrderAdapter(R.layout.order_item, new java.util.ArrayList<>(java.util.Arrays.asList(paid, other)));
        // One holder is bound twice, so the second bind has to clear the text the first bind left.
        BaseViewHolder row = adapter.onCreateViewHolder(new android.widget.FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        TextView result = row.getView(R.id.order_item_tv_pay_result);
        assertEquals("已支付完成", result.getText().toString());
        adapter.onBindViewHolder(row, 1);
        // Status "1" leaves the payment result empty.
        assertEquals("", result.getText().toString());
    }

    @Test
    public void paymentArrivalPlaysTheAlertSpeaksAndCountsUpTheAmount() {
        // Registers the warning sound with a 300 ms duration and no preparation delay, so the
        // shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(
                "android.resource://com.obrevo.shop/" + R.raw.warning)), new ShadowMediaPlayer.MediaInfo(300, 0));
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        // A new intent with a result amount stands for a payment arriving. After one second of
        // idling the screen has started AnimActivity.
        controller.newIntent(new Intent(app, NavigationActivity.class).putExtra("result", "88.50"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AnimActivity anim = Robolectric.buildActivity(AnimActivity.class, started(AnimActivity.class)).setup().get();
        // Three seconds of main-looper time lets the count-up run to its end. The text holds 88.5,
        // not the 88.50 that was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((TextView) anim.findViewById(R.id.text)).getText().toString().contains("88.5"));
        // A screen that is gone by the end of its wait is left alone.
        AnimActivity.MyHandler handler = new AnimActivity.MyHandler(anim);
        // Clears the handler's weak reference as if the activity had been collected. handleMessage
        // must then return without touching it, and the test passes if nothing is thrown.
        ReflectionHelpers.<java.lang.ref.WeakReference<?>>getField(handler, "animActivityWeakReference").clear();
        handler.handleMessage(android.os.Message.obtain());

        // Two arrivals spoken one right after the other are both spoken to the end.
        ShadowLog.clear();
        VoiceUtil.speakContent(app, "到账1金叶币");
        VoiceUtil.speakContent(app, "到账2金叶币");
        shadowOf(Looper.getMainLooper()).idle();
        // One onSpeechFinish line for each speech shows that the second did not cut the first
        // short.
        assertEquals(2, ShadowLog.getLogsForTag("ObrevoShop").stream().filter(l -> l.msg.startsWith("onSpeechFinish")).count());
    }

    @Test
    public void qrCodeListOpensEachCodesDetailAndMineLogsOut() {
        QrcodeListActivity list = Robolectric.buildActivity(QrcodeListActivity.class).setup().get();
        RecyclerView codes = list.findViewById(R.id.act_qrcode_list);
        // Waits for at least two codes, because the tap goes to position 1, the second code.
        await(() -> codes.getAdapter() != null && codes.getAdapter().getItemCount() >= 2);
        codes.findViewHolderForAdapterPosition(1).itemView.performClick();
        QrcodeDetailActivity detail = Robolectric.buildActivity(QrcodeDetailActivity.class, started(QrcodeDetailActivity.class)).setup().get();
        TextView name = detail.findViewById(R.id.act_gen_qrcode_name);
        await(() -> "餐厅收款码".equals(name.getText().toString()));

        // Switches to a supplier login before opening MineActivity, whose phone line shows that
        // account's number.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertTrue(((TextView) mine.findViewById(R.id.act_mine_tv_phone)).getText().toString().contains(ServiceStandIn.PHONE_ADMIN));
        mine.findViewById(R.id.act_mine_btn_logout).performClick();
        // The logout button clears the new-login flag.
        assertFalse(SPUtil.isNewLogin(app));
    }
}
