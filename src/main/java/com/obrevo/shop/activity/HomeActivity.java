package com.obrevo.shop.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obrevo.shop.R;

/**
 * Main screen after a supplier login (password, SMS code or one-key). For now a plain host;
 * the home, message and mine tabs are added later.
 */
public class HomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
