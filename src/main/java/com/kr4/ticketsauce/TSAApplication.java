package com.kr4.ticketsauce;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. Keeps its own context so classes without one (stores, settings, the
 * keystore helper) can reach preferences and assets.
 */
public class TSAApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
