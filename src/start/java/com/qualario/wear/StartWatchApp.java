package com.qualario.wear;

import android.content.Intent;

import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.WSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import calendarprovider.CalendarStandInProvider;

/**
 * Starts the watch app as Android would on a round watch: `mvn -q test -Dtest=StartWatchApp`. A
 * phone with the app is paired, the splash opens the month screen, which is printed and pictured
 * in target/watch-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWatchApp {
    @Test
    public void start() throws Exception {
        StartHost host = new StartHost(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        Wearable.pairNode(host.app, "phone", "Phone", true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, WSplashActivity.class);
        host.launch(WSplashActivity.class, launcher);
        host.settle();

        host.show(host.top(), "watch-start.png");
    }
}
