package com.qualario.wear;

import android.content.Intent;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import calendarprovider.CalendarStandInProvider;

/**
 * Starts the phone app as Android would: `mvn -q test -Dtest=StartPhoneApp`. A watch with the app
 * is paired, the launcher activity opens, the calendar permission is granted when asked, and the
 * settings screen is printed and pictured in target/phone-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPhoneApp {
    @Test
    public void start() throws Exception {
        StartHost host = new StartHost(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        Wearable.pairNode(host.app, "watch", "Watch", true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, MainActivity.class);
        MainActivity activity = host.launch(MainActivity.class, launcher);
        host.settle();
        host.answerPermissions(activity, true);
        host.settle();

        host.show(host.top(), "phone-start.png");
    }
}
