package com.obrevo.shop.service;

import android.app.Service;

/**
 * Local half of the keep-alive pair (runs in the app process); see KeepAliveService.
 */
public class LCLocalService extends KeepAliveService {

    @Override
    protected Class<? extends Service> other() {
        return LCRemoteService.class;
    }
}
