package com.obrevo.shop.service;

import android.app.Service;

/**
 * Remote half of the keep-alive pair (the manifest runs it in the ":remote" process); see KeepAliveService.
 */
public class LCRemoteService extends KeepAliveService {

    @Override
    protected Class<? extends Service> other() {
        return LCLocalService.class;
    }
}
