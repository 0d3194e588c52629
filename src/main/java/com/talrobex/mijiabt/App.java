package com.talrobex.mijiabt;

import android.app.Application;

public class App extends Application {
    public static App instance;
    public static App app;

    public static App getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        app = this;
    }
}
