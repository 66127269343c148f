/*
 * Shows one notice's title, content and publish date, which arrive as a sticky EventBus event
 * rather than as Intent extras. doBusiness registers with the default bus, so EventBus can hand
 * over the latest sticky NoticeListBean on the main thread. onDestroy unregisters, and the back
 * icon simply finishes.
 */
package com.obrevo.shop.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrevo.shop.R;
import com.obrevo.shop.entity.HomeDataEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_notice_detail)
public class NoticeDetailActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.act_notice_detail_iv_back)
    private ImageView mIVBack;

    @ViewInject(R.id.act_notice_detail_tv_title)
    private TextView mTVTitle;

    @ViewInject(R.id.act_notice_detail_tv_content)
    private TextView mTVContent;

    @ViewInject(R.id.act_notice_detail_tv_date)
    private TextView mTVDate;

    @Override
    protected void doInit() {

        initListener();

    }

    @Override
    protected void doBusiness() {

        // Registering triggers immediate delivery of any sticky NoticeListBean already posted, so
        // onReceiveMessage can fill the views during this call.
        EventBus.getDefault().register(this);//注册

    }

    private void initListener() {
        mIVBack.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from keeping this activity or calling
        // into its views after it is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_notice_detail_iv_back:
                finish();
                break;
        }
    }

    /**
     * 接收详细内容的通知
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(HomeDataEntity.DataBean.NoticeListBean noticeListBean){
        // A null event leaves all three text views as the layout defined them.
        if(noticeListBean != null){
            mTVTitle.setText(noticeListBean.getNoticeTitle());
            mTVContent.setText(noticeListBean.getNoticeContent());
            mTVDate.setText(noticeListBean.getPublishDate());
        }
    }

}
