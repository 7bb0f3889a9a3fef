package com.qualario.wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the starts and the tests: Robolectric only records the activities and
 * services that the app starts, so this builds those of this app, runs the main looper, destroys
 * finished activities and waits for the app's background work until nothing more happens.
 */
public class StartHost {
    public final Application app;
    /** Activities of this app that were built, in order. */
    public final List<Activity> activities = new ArrayList<>();
    /** Started activities that belong to other apps (store, calendar, chooser). */
    public final List<Intent> otherActivities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mOpen = new ArrayList<>();

    public StartHost(Application app) {
        this.app = app;
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller.get());
        mOpen.add(controller);
        return controller.get();
    }

    /**
     * Answers the activity's last permission request as a user would, through the activity's own
     * result path as Android delivers it, which also ends Android's pending request.
     */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Runs until ten rounds in a row start nothing new and no started service is still working,
     * waiting at most five seconds in all for such a service.
     */
    public void settle() {
        long serviceDeadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        int quiet = 0;
        while (quiet < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = startRecorded()
                    || (!mServices.isEmpty() && System.nanoTime() < serviceDeadline);
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startRecorded() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            ServiceController<? extends Service> service =
                    Robolectric.buildService((Class<? extends Service>) ownClass(intent), intent);
            service.create().startCommand(0, 1);
            mServices.add(service);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            Class<?> cls = ownClass(intent);
            if (cls == null) {
                otherActivities.add(intent);
            } else {
                launch((Class<? extends Activity>) cls, intent);
            }
        }
        // A service that stopped itself is destroyed, which also ends an IntentService's thread.
        for (java.util.Iterator<ServiceController<? extends Service>> it = mServices.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        // Android destroys a finished activity.
        for (java.util.Iterator<ActivityController<? extends Activity>> it = mOpen.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> activity = it.next();
            if (activity.get().isFinishing()) {
                activity.close();
                it.remove();
            }
        }
        return busy;
    }

    private Class<?> ownClass(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last built activity that is still open. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Prints the visible texts of the activity's window and writes a PNG of it under target/. */
    public void show(Activity activity, String pngName) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", pngName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
