/*
 * Shows the shop's QR codes in a paged list fed by DataInterface.queryQrcode. initData fetches the
 * first ten rows at offset 0. The first successful reply builds the adapter, the layout manager
 * and the load-more and item-click listeners, and every later reply is appended to that adapter.
 * The paging state in mPageNum, mPageSize and mAllCount is shared between onSuccess and the
 * load-more callback. Tapping a row opens QrcodeDetailActivity with that code's id, name and
 * discount as String extras.
 */
package com.obrevo.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obrevo.shop.R;
import com.obrevo.shop.adapter.QrcodeAdapter;
import com.obrevo.shop.entity.QrcodeEntity;
import com.obrevo.shop.http.DataInterface;
import com.obrevo.shop.http.HttpCenter;
import com.obrevo.shop.util.JsonParserUtil;
import com.obrevo.shop.util.LogUtil;

public class QrcodeListActivity extends AppCompatActivity implements HttpCenter.XCallBack {


    private RecyclerView mRVQrcodeList;
    private QrcodeAdapter qrcodeAdapter;
    /**
     * Index of the last page requested; the first page at offset 0 counts as page 0, so the first
     * load-more asks for offset 10.
     */
    private int mPageNum = 0;
    private int mPageSize = 10;
    /**
     * Total number of codes given by the count in the latest reply; the load-more callback
     * compares it with the offset already fetched.
     */
    private int mAllCount;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_list);
        init();
    }
    private void init() {
        initComponent();
        initData();
    }
    private void initComponent() {
        mRVQrcodeList = findViewById(R.id.act_qrcode_list);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("二维码列表");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    private void initData() {
        // Offset 0 and size 10 match the starting values of mPageNum and mPageSize, so the
        // load-more arithmetic carries on from this first page.
        DataInterface.queryQrcode(this, 0, 10);
    }

    @Override
    public void onSuccess(String result, int requestCode) {
        if (requestCode == DataInterface.request_shop_query_qrcode_info_mark) {
            try {
                QrcodeEntity entity = JsonParserUtil.getSingleBean(result, QrcodeEntity.class);
                if (entity != null&&entity.getList()!=null) {
                    mAllCount = entity.getCount();
                    // A null adapter means this is the first reply, so the list UI is built only
                    // once; every later reply takes the else branch and is appended.
                    if (qrcodeAdapter == null) {
                        qrcodeAdapter = new QrcodeAdapter(R.layout.qrcode_item, entity.getList());
                        mRVQrcodeList.setAdapter(qrcodeAdapter);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        mRVQrcodeList.setLayoutManager(layoutManager);
                        qrcodeAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                            @Override
                            public void onLoadMoreRequested() {
                                // The check and request run 500 ms later on the list's handler,
                                // not at once.
                                mRVQrcodeList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.e("上拉加载测试");
                                        // Tests the offset already fetched, not the next one. With
                                        // mAllCount 25, page 0 gives 0<=25 and requests offset 10,
                                        // page 1 requests 20 and page 2 requests 30; at page 3,
                                        // 30<=25 fails and the footer ends. An empty reply also
                                        // ends it, in onSuccess.
                                        if (mPageNum * mPageSize <= mAllCount) {
                                            ++mPageNum;
                                            DataInterface.queryQrcode(QrcodeListActivity.this, mPageNum * mPageSize, mPageSize);
                                        } else {
                                            qrcodeAdapter.loadMoreEnd();
                                        }
                                    }
                                }, 500);
                            }
                        }, mRVQrcodeList);

                        qrcodeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                                Intent intent = new Intent(QrcodeListActivity.this, QrcodeDetailActivity.class);
                                // The id and the discount are joined to an empty string, so all
                                // three extras are Strings.
                                intent.putExtra("codeId",""+qrcodeAdapter.getItem(position).getId());
                                intent.putExtra("qrcodeName",qrcodeAdapter.getItem(position).getName());
                                intent.putExtra("qrcodeDiscount",""+qrcodeAdapter.getItem(position).getDiscount());
                                startActivity(intent);
                            }
                        });
                    } else {
                        // An empty page puts the footer into its end state; otherwise the rows are
                        // appended and loadMoreComplete resets the footer for the next pull.
                        if (entity.getList().size() > 0) {
                            qrcodeAdapter.addData(entity.getList());
                            qrcodeAdapter.notifyDataSetChanged();
                            qrcodeAdapter.loadMoreComplete();
                        } else {
                            qrcodeAdapter.loadMoreEnd();
                        }
                    }

                }else {
                    // A reply that parses to null or has no list shows a long toast and opens
                    // ScanLandingActivity; this screen is not finished and stays underneath.
                    Toast.makeText(this,"登录过期,请重新登录",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this,ScanLandingActivity.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                // A page that cannot be read is offered again by the load-more footer.
                e.printStackTrace();
                // On the first page no adapter exists yet, so there is no footer to mark as failed
                // and only the stack trace is printed.
                if (qrcodeAdapter != null) {
                    qrcodeAdapter.loadMoreFail();
                }
            }
        }
    }

    @Override
    public void onError(Throwable ex, int requestCode) {

    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
