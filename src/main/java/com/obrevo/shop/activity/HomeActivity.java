package com.obrevo.shop.activity;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.MessageNotice;
import com.obrevo.shop.fragment.HomeFragment;
import com.obrevo.shop.fragment.InfoFragment;
import com.obrevo.shop.fragment.MyFragment;
import com.obrevo.shop.permission.LCPermissionUtils;
import com.obrevo.shop.view.TabView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Main screen after a supplier login (password, SMS code or one-key): the home, message and mine
 * tabs. All three fragments are added once and only the selected one is shown; the first tab is
 * selected at start.
 */
@ContentView(R.layout.activity_home)
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    private static final String[] TAGS = {"tab_home", "tab_info", "tab_my"};

    @ViewInject(R.id.act_home_tab_home)
    private TabView mTabHome;
    @ViewInject(R.id.act_home_tab_info)
    private TabView mTabInfo;
    @ViewInject(R.id.act_home_tab_my)
    private TabView mTabMy;

    private TabView[] mTabs;
    private Fragment[] mFragments;
    private int mSelected = -1;

    @Override
    protected void doInit() {
        mTabs = new TabView[]{mTabHome, mTabInfo, mTabMy};
        // The host's listener replaces TabView's own toggle, so only the host decides which tab
        // is selected.
        for (TabView tab : mTabs) {
            tab.setOnClickListener(this);
        }
        initFragments();
        select(0);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void doBusiness() {
    }

    /**
     * After a re-creation the fragment manager has restored the fragments already, so they are
     * looked up by tag instead of being added a second time.
     */
    private void initFragments() {
        FragmentManager fm = getSupportFragmentManager();
        mFragments = new Fragment[TAGS.length];
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAGS[i]);
            if (fragment == null) {
                fragment = newFragment(i);
                ft.add(R.id.act_home_fl_container, fragment, TAGS[i]);
            }
            ft.hide(fragment);
            mFragments[i] = fragment;
        }
        ft.commit();
    }

    private Fragment newFragment(int index) {
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new InfoFragment();
            default:
                return new MyFragment();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_home_tab_home:
                select(0);
                break;
            case R.id.act_home_tab_info:
                select(1);
                break;
            case R.id.act_home_tab_my:
                select(2);
                break;
        }
    }

    private void select(int index) {
        if (index == mSelected) {
            return;
        }
        mSelected = index;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) {
                ft.show(mFragments[i]);
            } else {
                ft.hide(mFragments[i]);
            }
            mTabs[i].setTabSelected(i == index);
        }
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The logout notice (2), posted when the one-key login opens after a logout, closes the home
     * screen as it closes MineActivity. Other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMessageNotice(MessageNotice messageNotice) {
        if (messageNotice.getType() == 2) {
            finish();
        }
    }

    /**
     * Requests made through LCPermissionUtils for this activity answer here; super hands a
     * fragment's own requests to that fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        LCPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
