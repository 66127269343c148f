/*
 * Routes Glide's URL image loads through an OkHttp client by registering an OkHttpUrlLoader
 * factory for GlideUrl-to-InputStream loading, while leaving Glide's builder options at their
 * defaults.
 */
package com.zalrevio.core.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class HttpsGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Uses the platform's default certificate validation
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        // From here on, Glide fetches each GlideUrl as an InputStream with this client.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
