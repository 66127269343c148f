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
 * One half of the keep-alive pair LCLocalService / LCRemoteService (the manifest runs the remote
 * one in the ":remote" process): it binds the other half, and when the other's process dies it
 * starts and binds it again.
 */
abstract class KeepAliveService extends Service {

    /** The other half of the pair. */
    protected abstract Class<? extends Service> other();

    private final IBinder mBinder = new Binder();
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(KeepAliveService.this.getClass().getSimpleName() + " 已连接 " + other().getSimpleName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The other process died; the binding stays and brings it back, startService keeps it
            // started once it is up again.
            LogUtil.e(other().getSimpleName() + " 被杀死，重新启动");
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
            mBound = bindService(new Intent(this, other()), mConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        return START_STICKY;
    }

    private void startOther() {
        try {
            startService(new Intent(this, other()));
        } catch (Exception e) {
            // Background start limits (API 26+) may refuse; the binding still recreates it.
            LogUtil.e("重新启动 " + other().getSimpleName() + " 失败：" + e.getMessage());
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
