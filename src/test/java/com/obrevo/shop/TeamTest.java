/*
 * Drives the team screens against the ServiceStandIn servers with a supplier session. The company
 * picker swaps the listed members. A user in no company gets an alert that closes the screen, and
 * an expired token gets a re-login prompt. An admin removes a member and hands over the role. A
 * phone change goes through the captcha dialog and then the SMS code. Before each test, setUp
 * restarts the servers and clears the statics, and each test logs in before building
 * MyTeamActivity, because the screen loads its data with the stored session. Replies come on other
 * threads, so checks that depend on one go through TestSupport.await, which runs the main looper
 * until the condition holds or 15 seconds pass.
 */
package com.obrevo.shop;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obrevo.shop.activity.ModifyPhoneActivity;
import com.obrevo.shop.activity.MyTeamActivity;
import com.obrevo.shop.activity.PersonInfoActivity;
import com.obrevo.shop.adapter.SupplierMemberInfoAdapter;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.ServiceStandIn;

import static com.obrevo.shop.TestSupport.await;
import static com.obrevo.shop.TestSupport.tap;
import static com.obrevo.shop.TestSupport.toastText;
import static com.obrevo.shop.TestSupport.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team management from the Mine tab: companies, members, removal, admin handover, phone change. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamTest {
    /**
     * Its shadow sees the intents started by any of the activities, which is how openMember and
     * the phone test pick up the next screen.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the member list from the adapter's data rather than from the rows on screen, so
     * entries scrolled out of view are included.
     */
    private static List<SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean> members(MyTeamActivity team) {
        return ((SupplierMemberInfoAdapter) ((RecyclerView) team.findViewById(R.id.act_my_team_rv_list)).getAdapter()).getData();
    }

    /**
     * Returns false instead of failing while the list is still empty, so await can poll it until
     * the members arrive.
     */
    private static boolean lists(MyTeamActivity team, String phone) {
        for (SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean m : members(team)) {
            if (phone.equals(m.getPhone())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Casts the newest dialog, so callers use it only right after a click that shows a material
     * dialog; any other dialog would fail the cast.
     */
    private static MaterialDialog latestMaterialDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the member with that phone from the team list, as a tap on its row does. */
    private PersonInfoActivity openMember(MyTeamActivity team, String phone) {
        RecyclerView list = team.findViewById(R.id.act_my_team_rv_list);
        for (int i = 0; i < members(team).size(); i++) {
            if (phone.equals(members(team).get(i).getPhone())) {
                // findViewHolderForAdapterPosition only returns a holder for a row that is laid
                // out, so the row is scrolled into place and the looper idled before the click.
                list.scrollToPosition(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                Intent intent = shadowOf(app).getNextStartedActivity();
                // The tap must have started the detail screen; that same intent builds it, so the
                // screen gets the member's extras.
                assertEquals(PersonInfoActivity.class.getName(), intent.getComponent().getClassName());
                return Robolectric.buildActivity(PersonInfoActivity.class, intent).setup().get();
            }
        }
        // Reached when no row carries the phone, so the failure names the phone that was sought.
        throw new AssertionError(phone + " is not listed");
    }

    @Test
    public void companyPopupSwitchesTheCompanyAndItsMembers() {
        // loginSupplier waits for the password login reply and stores the session, so the team
        // screen built next loads with it.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
        MyTeamActivity team = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        // Once the first company's member is listed, the company name beside it has settled and
        // can be read as the starting value.
        await(() -> lists(team, ServiceStandIn.PHONE_MEMBER));
        TextView company = team.findViewById(R.id.act_my_team_tv_company);
        String first = company.getText().toString();

        tap(company);
        RecyclerView companies = team.findViewById(R.id.frag_company_rv_list);
        // The list this account gets holds two companies; clicking position 1 picks the second,
        // whose admin is then listed in place of the first company's member, and the popup closes.
        await(() -> companies.getAdapter().getItemCount() == 2);
        assertTrue(companies.isShown());
        companies.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> lists(team, ServiceStandIn.PHONE_OTHER_ADMIN));
        assertNotEquals(first, company.getText().toString());
        assertFalse(lists(team, ServiceStandIn.PHONE_MEMBER));
        assertFalse(companies.isShown());
    }

    @Test
    public void userInNoCompanyIsToldAndAnExpiredSessionLogsOut() {
        // This account belongs to no supplier, so the team load answers with an alert instead of
        // members, and its positive button finishes the screen.
        TestSupport.loginSupplier(ServiceStandIn.PHONE_NO_SUPPLIER, ServiceStandIn.PASSWORD_NO_SUPPLIER);
        ActivityController<MyTeamActivity> controller = Robolectric.buildActivity(MyTeamActivity.class).setup();
        MaterialDialog alert = TestSupport.dialogSaying("您当前不是任何供应商团队的成员");
        assertEquals("我知道了", alert.getActionButton(DialogAction.POSITIVE).getText().toString());
        alert.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(controller.get().isFinishing());
        // The system destroys a finished screen, which leaves the event bus.
        controller.pause().stop().destroy();

        // The token is overwritten in the static field, so the next request carries a value the
        // server refuses.
        com.obrevo.shop.app.MyApplication.token = "expired";
        // A prompt whose screen went away before it was confirmed does not keep later ones away.
        ActivityController<MyTeamActivity> left = Robolectric.buildActivity(MyTeamActivity.class).setup();
        TestSupport.dialogSaying("登录信息失效，请重新登录！");
        left.pause().stop().destroy();
        MyTeamActivity expired = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        // Both prompts carry the same text, so the match also requires the dialog's context to
        // wrap this third screen; the prompt of the destroyed screen is not taken instead.
        TestSupport.shownDialog(d -> ((android.content.ContextWrapper) d.getContext()).getBaseContext() == expired
                && "登录信息失效，请重新登录！".equals(d.getContentView().getText().toString()))
                .getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the prompt finishes the screen where the expired session was seen.
        assertTrue(expired.isFinishing());
    }

    @Test
    public void adminRemovesAMemberAndHandsOverAdmin() {
        TestSupport.loginSupplier(ServiceStandIn.PHONE_OTHER_ADMIN, ServiceStandIn.PASSWORD_OTHER_ADMIN);
        // A team that fails to load shows the error state, whose tap loads it again.
        ServiceStandIn.down(true);
        MyTeamActivity team = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        // findText returns only shown views, so this also waits for the error view to become
        // visible.
        await(() -> TestSupport.findText(team.getWindow().getDecorView(), "加载失败，点击重试") != null);
        ServiceStandIn.down(false);
        // tap climbs from the text to its clickable parent, which is the view that handles the
        // retry.
        tap(TestSupport.findText(team.getWindow().getDecorView(), "加载失败，点击重试"));
        await(() -> lists(team, ServiceStandIn.PHONE_BOTH));

        PersonInfoActivity member = openMember(team, ServiceStandIn.PHONE_BOTH);
        // The delete button is pressed only after the member's phone has been filled in from its
        // own request.
        await(() -> ServiceStandIn.PHONE_BOTH.equals(((TextView) member.findViewById(R.id.act_person_info_tv_phone)).getText().toString()));
        member.findViewById(R.id.act_person_info_btn_delete_user).performClick();
        // Checking the content confirms the newest dialog is the removal confirmation and not an
        // earlier one.
        assertEquals("确定要移除该用户？", latestMaterialDialog().getContentView().getText().toString());
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The removal reply finishes the detail screen.
        await(() -> member.isFinishing());
        // The removal notice makes the team screen load its members again.
        await(() -> !lists(team, ServiceStandIn.PHONE_BOTH));

        // The logged-in admin opens the PHONE_ADMIN member and hands the admin role to him;
        // confirming finishes the detail screen.
        PersonInfoActivity next = openMember(team, ServiceStandIn.PHONE_ADMIN);
        next.findViewById(R.id.act_person_info_btn_change_admin).performClick();
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> next.isFinishing());
        // The old admin is a plain member now: the admin buttons no longer show for him.
        MyTeamActivity again = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        await(() -> lists(again, ServiceStandIn.PHONE_ADMIN));
        PersonInfoActivity view = openMember(again, ServiceStandIn.PHONE_ADMIN);
        // isShown is false when the button or any of its parents is hidden.
        assertFalse(view.findViewById(R.id.act_person_info_btn_delete_user).isShown());
    }

    @Test
    public void phoneChangeNeedsTheCaptchaAndTheSmsCode() throws InterruptedException {
        TestSupport.loginSupplier(ServiceStandIn.PHONE_ADMIN, ServiceStandIn.PASSWORD_ADMIN);
        MyTeamActivity team = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        await(() -> lists(team, ServiceStandIn.PHONE_MEMBER));
        PersonInfoActivity member = openMember(team, ServiceStandIn.PHONE_MEMBER);
        // The modify control sits on the member's detail screen; the intent it starts is used to
        // build the phone screen, so that screen gets the member's extras.
        member.findViewById(R.id.act_modify_phone_tv_modify).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ModifyPhoneActivity modify = Robolectric.buildActivity(ModifyPhoneActivity.class, intent).setup().get();

        EditText phone = modify.findViewById(R.id.act_modify_phone_cet_phone);
        EditText code = modify.findViewById(R.id.act_modify_phone_cet_code);
        View send = modify.findViewById(R.id.act_modify_phone_cdbv_send);
        View confirm = modify.findViewById(R.id.act_modify_phone_btn_confirm);
        String newPhone = "13900000077";
        phone.setText(newPhone);
        // With a phone typed but no SMS code, confirm stays disabled.
        assertFalse(confirm.isEnabled());

        // A wrong captcha is refused and sends nothing.
        send.performClick();
        MaterialDialog first = TestSupport.shownDialog(d -> d.getCustomView() != null
                && d.getCustomView().findViewById(R.id.act_input_code_ve_code) != null);
        String captcha = ServiceStandIn.lastCaptcha();
        typeCode((ViewGroup) first.getCustomView().findViewById(R.id.act_input_code_ve_code),
                captcha.equals("0000") ? "1111" : "0000");
        await(() -> "图形验证码错误".equals(toastText()));
        // No SMS code was recorded for the new phone, which shows the refused captcha sent
        // nothing.
        assertTrue(ServiceStandIn.lastCode(newPhone) == null);

        // After the three-second guard against double taps, a new captcha, typed right, sends the code.
        Thread.sleep(3100);
        send.performClick();
        // Excluding the first dialog keeps the refused one, which may still be listed as shown,
        // from matching again.
        MaterialDialog second = TestSupport.shownDialog(d -> d != first && d.getCustomView() != null
                && d.getCustomView().findViewById(R.id.act_input_code_ve_code) != null);
        // Waits until the server has issued a new captcha for this dialog, so the value typed next
        // is the current one.
        await(() -> !captcha.equals(ServiceStandIn.lastCaptcha()));
        typeCode((ViewGroup) second.getCustomView().findViewById(R.id.act_input_code_ve_code), ServiceStandIn.lastCaptcha());
        await(() -> ServiceStandIn.lastCode(newPhone) != null);
        code.setText(ServiceStandIn.lastCode(newPhone));
        // Typing the SMS code enables confirm.
        assertTrue(confirm.isEnabled());
        // A second wait clears the same guard before confirm is tapped.
        Thread.sleep(3100);
        confirm.performClick();
        // The confirmation dialog names the new phone; its positive button completes the change
        // and finishes the screen.
        TestSupport.shownDialog(d -> d.getContentView() != null && d.getContentView().getText().toString().contains(newPhone))
                .getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(modify.isFinishing());
    }
}
