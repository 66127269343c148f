package com.obrevo.shop.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.obrevo.shop.util.LogUtil;

/**
 * Remote half of the keep-alive pair; the manifest runs it in the ":remote" process. It binds
 * LCLocalService in the app process; when that process dies it starts and binds it again.
 */
public class LCRemoteService extends Service {

    private final IBinder mBinder = new Binder();
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("远程服务已连接本地服务");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The other process died; the binding stays and brings it back, startService keeps it
            // started once it is up again.
            LogUtil.e("本地服务被杀死，重新启动");
            startOther();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mBound) {
            mBound = bindService(new Intent(this, LCLocalService.class), mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        return START_STICKY;
    }

    private void startOther() {
        try {
            startService(new Intent(this, LCLocalService.class));
        } catch (Exception e) {
            // Background start limits (API 26+) may refuse; the binding still recreates it.
            LogUtil.e("重新启动本地服务失败：" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onDestroy();
    }
}
