package com.tellario.moboff;

import android.app.Application;

import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.events.Events;

/**
 * Runs the app-wide start-up once, before any activity uses the events or the packages manager.
 */
public class MobOffApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Events.init(this);
        PackagesManager.init(this);
    }
}
