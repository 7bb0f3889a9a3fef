/*
 * Exercises the phone's settings screen through MainActivity. setUp registers the calendar
 * provider and a data listener that records, by path, each DataMap the app publishes for the
 * watch. Most tests open the app through TestData.openPhoneApp as a free or paid user, click a
 * view or preference and call settle. They then check view visibility, toasts, stored preferences,
 * data items in sent, intents of other apps in host.otherActivities, and activities in
 * host.activities.
 */
package com.qualario.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.calendar.WSplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import calendarprovider.CalendarStandInProvider;

/** Phone side: the settings screen, billing, share, rate, calendar lists, settings to the watch, launch. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {
    private StartHost host;
    /** Data items the watch was told of, by path (last one wins). */
    private final Map<String, DataMap> sent = new HashMap<>();

    @Before
    public void setUp() {
        host = new StartHost(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(CalendarStandInProvider.class, "com.android.calendar");
        // The listener is added before any test opens the app, so the first premium item is
        // caught. A later item on the same path replaces the earlier one.
        Wearable.getDataClient(host.app).addListener(events -> {
            for (DataEvent e : events) {
                sent.put(e.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the static paid flag so a purchase test does not turn the next test into a paid
        // user.
        BillingClient.setPaidForTests(false);
    }

    @Test
    public void screenShowsProgressThenPreferencesWhenPermissionHeld() {
        // Built here with create() only, not through StartHost.launch. That lets the progress
        // dialog be checked before start and resume run.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(host.app, MainActivity.class)).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        c.start().resume().visible();
        host.settle();
        // The progress dialog is already gone after settle, before the permission answer.
        assertFalse(progress.isShowing());
        // Granting hides the permission panel and puts the preference fragment, with key_theme,
        // into settingsLayout.
        host.answerPermissions(c.get(), true);
        host.settle();
        assertEquals(View.GONE, vis(c.get(), R.id.permissionsLayout));
        assertNotNull(fmt(c.get()).findPreference("key_theme"));
    }

    @Test
    public void deniedPermissionShowsPanelAndButtonAsksAgain() {
        MainActivity a = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        host.settle();
        // The first request is kept so the button's new request can be told apart by identity.
        PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // After a denial, with no settle, the panel is already visible and settingsLayout holds no
        // fragment.
        host.answerPermissions(a, false);
        assertEquals(View.VISIBLE, vis(a, R.id.permissionsLayout));
        assertNull(fmt(a));

        a.findViewById(R.id.permissionBtn).performClick();
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());
        // The second answer grants, and after settle the panel hides and the fragment appears.
        host.answerPermissions(a, true);
        host.settle();
        assertEquals(View.GONE, vis(a, R.id.permissionsLayout));
        assertNotNull(fmt(a));
    }

    @Test
    public void freeUserGetsUpgradeButtonAndWatchIsToldFree() {
        MainActivity a = TestData.openPhoneApp(host, false);
        assertEquals(View.VISIBLE, vis(a, R.id.premiumBtn));
        assertEquals(View.GONE, vis(a, R.id.marketLayout));
        // The default true makes the check fail if pref_premium was never written, not just when
        // it is true.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("pref_premium", true));
        assertFalse(sent.get("/calendar-pref/premium").getBoolean("pref_premium", true));
    }

    @Test
    public void paidUserGetsMarketPanelAndWatchIsToldPremium() {
        MainActivity a = TestData.openPhoneApp(host, true);
        assertEquals(View.VISIBLE, vis(a, R.id.marketLayout));
        assertEquals(View.GONE, vis(a, R.id.premiumBtn));
        // The default false fails the check when the premium item carries no key.
        assertTrue(sent.get("/calendar-pref/premium").getBoolean("pref_premium", false));
    }

    @Test
    public void failedPurchaseShowsErrorToast() {
        MainActivity a = TestData.openPhoneApp(host, false);
        a.findViewById(R.id.premiumBtn).performClick();
        host.settle();
        // A failed purchase shows a toast whose text begins with "[6]", and the market panel stays
        // hidden.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[6]"));
        assertEquals(View.GONE, vis(a, R.id.marketLayout));
    }

    @Test
    public void successfulPurchaseThanksAndTellsTheWatch() {
        MainActivity a = TestData.openPhoneApp(host, false);
        // Set after opening as free, so the screen starts with the upgrade button and the click
        // makes the purchase succeed.
        BillingClient.setPaidForTests(true);
        a.findViewById(R.id.premiumBtn).performClick();
        host.settle();
        assertEquals(a.getString(R.string.msg_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, vis(a, R.id.marketLayout));
        assertEquals(View.GONE, vis(a, R.id.premiumBtn));
        assertTrue(sent.get("/calendar-pref/premium").getBoolean("pref_premium", false));
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        MainActivity a = TestData.openPhoneApp(host, false);
        a.findViewById(R.id.shareBtn).performClick();
        host.settle();
        Intent chooser = last(Intent.ACTION_CHOOSER);
        // The chooser wraps the SEND intent, whose text ends with the store details link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.qualario.calendarwear"));
    }

    @Test
    public void rateOkOpensStorePage() {
        MainActivity a = TestData.openPhoneApp(host, false);
        a.findViewById(R.id.rateBtn).performClick();
        // The positive button of the latest alert dialog opens the store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("market://details?id=com.qualario.calendarwear", last(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void rateCancelThanks() {
        MainActivity a = TestData.openPhoneApp(host, false);
        a.findViewById(R.id.rateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(a.getString(R.string.msg_thanks), ShadowToast.getTextOfLatestToast());
        // Cancelling starts no view intent, so last() finds none.
        assertNull(last(Intent.ACTION_VIEW));
    }

    @Test
    public void visibleCalendarsFillBothLists() {
        long work = TestData.insertCalendar(host, "Work", true, 0xff3366cc);
        // Inserted with visible false, this calendar is left out of both lists. The other two
        // appear in insertion order, with their row ids as entry values.
        TestData.insertCalendar(host, "Hidden", false, 0xff000000);
        long hol = TestData.insertCalendar(host, "Holidays", true, 0xffcc0000);
        PreferenceFragmentCompat f = fmt(TestData.openPhoneApp(host, false));
        for (String key : new String[]{"key_selected_calendar", "key_selected_holiday"}) {
            MultiSelectListPreference list = f.findPreference(key);
            assertEquals(Arrays.asList("Work", "Holidays"), strings(list.getEntries()));
            assertEquals(Arrays.asList(String.valueOf(work), String.valueOf(hol)), strings(list.getEntryValues()));
        }
    }

    @Test
    public void showAllDisablesCalendarsAndMarkHolidayEnablesHolidays() {
        PreferenceFragmentCompat f = fmt(TestData.openPhoneApp(host, false));
        SwitchPreferenceCompat showAll = f.findPreference("key_show_all");
        SwitchPreferenceCompat markHoliday = f.findPreference("key_mark_holiday");
        // Show-all on disables the calendar list; holiday marking off disables the holiday list.
        // The reverse settings below enable both.
        showAll.setChecked(true);
        markHoliday.setChecked(false);
        assertFalse(f.findPreference("key_selected_calendar").isEnabled());
        assertFalse(f.findPreference("key_selected_holiday").isEnabled());
        showAll.setChecked(false);
        markHoliday.setChecked(true);
        assertTrue(f.findPreference("key_selected_calendar").isEnabled());
        assertTrue(f.findPreference("key_selected_holiday").isEnabled());
    }

    @Test
    public void selectedCalendarsAreSentJoinedWithTrailingCommas() {
        PreferenceFragmentCompat f = fmt(TestData.openPhoneApp(host, false));
        ((MultiSelectListPreference) f.findPreference("key_selected_calendar")).setValues(new HashSet<>(Arrays.asList("3", "7")));
        // Idling the main looper delivers the data item to the listener before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The data-map stand-in has no getString, so the value is read from its text form.
        String text = sent.get("/calendar-pref/selected-calendar").toString();
        // A set has no fixed order, so both joinings are accepted. Each id is followed by a comma,
        // the last one included.
        assertTrue(text, text.equals("{key_selected_calendar=3,7,}") || text.equals("{key_selected_calendar=7,3,}"));
    }

    /** Each setting that the watch reads goes out under its own path with its own key and value. */
    @Test
    public void everyChangedSettingReachesTheWatch() {
        PreferenceFragmentCompat f = fmt(TestData.openPhoneApp(host, false));
        ((ListPreference) f.findPreference("key_theme")).setValue("1");
        ((ListPreference) f.findPreference("key_color")).setValue("2");
        ((ListPreference) f.findPreference("key_start_day")).setValue("1");
        String[][] switches = {{"key_date_picker", "date-picker"}, {"key_keep_screen_on", "keep-screen-on"},
                {"key_mark_sun", "mark-sun"}, {"key_mark_sat", "mark-sat"}, {"key_mark_holiday", "mark-holiday"},
                {"key_show_all", "show-all"}};
        for (String[] s : switches) {
            SwitchPreferenceCompat sw = f.findPreference(s[0]);
            // Flipping each switch ensures a change whatever its starting value, so every switch
            // sends an item.
            sw.setChecked(!sw.isChecked());
        }
        ((MultiSelectListPreference) f.findPreference("key_selected_holiday")).setValues(new HashSet<>(Arrays.asList("5")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.get("/calendar-pref/theme").getInt("key_theme", -1));
        assertEquals(2, sent.get("/calendar-pref/color").getInt("key_color", -1));
        assertEquals(1, sent.get("/calendar-pref/start-day").getInt("key_start_day", -1));
        for (String[] s : switches) {
            boolean now = ((SwitchPreferenceCompat) f.findPreference(s[0])).isChecked();
            DataMap m = sent.get("/calendar-pref/" + s[1]);
            assertNotNull(s[1], m);
            // The default !now makes a missing key fail the check.
            assertEquals(s[0], now, m.getBoolean(s[0], !now));
        }
        // One selected holiday id is sent with its trailing comma.
        assertEquals("{key_selected_holiday=5,}", sent.get("/calendar-pref/selected-holiday").toString());
    }

    @Test
    public void launchWithoutWatchShowsNoDeviceToast() {
        MainActivity a = TestData.openPhoneApp(host, false);
        // No node is paired in this test, so the launch preference reports that no device is
        // connected.
        fmt(a).findPreference("key_launch_wear_app").performClick();
        host.settle();
        assertEquals(a.getString(R.string.err_no_connected_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchOnWatchWithoutAppOpensItsStorePage() {
        // The paired watch is marked without the app. The phone then opens the store page, and no
        // splash activity is built.
        Wearable.pairNode(host.app, "watch", "Watch", false);
        MainActivity a = TestData.openPhoneApp(host, false);
        fmt(a).findPreference("key_launch_wear_app").performClick();
        host.settle();
        assertEquals("market://details?id=com.qualario.calendarwear", last(Intent.ACTION_VIEW).getDataString());
        assertFalse(host.activities.stream().anyMatch(x -> x instanceof WSplashActivity));
    }

    @Test
    public void launchOnWatchWithAppOpensItsStartScreen() {
        // This time the paired watch has the app, so no store page opens and the watch's start
        // screen, WSplashActivity, is among the built activities.
        Wearable.pairNode(host.app, "watch", "Watch", true);
        MainActivity a = TestData.openPhoneApp(host, false);
        fmt(a).findPreference("key_launch_wear_app").performClick();
        host.settle();
        assertTrue(host.activities.stream().anyMatch(x -> x instanceof WSplashActivity));
        assertNull(last(Intent.ACTION_VIEW));
    }

    /** The last activity of another app started with this action, or null. */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : host.otherActivities) {
            // Keeps overwriting, so the last matching intent wins; with no match the result stays
            // null.
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    private static PreferenceFragmentCompat fmt(MainActivity a) {
        // The settings fragment lives in settingsLayout and is null while the permission is
        // denied.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settingsLayout);
    }

    private static int vis(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static List<String> strings(CharSequence[] values) {
        List<String> out = new ArrayList<>();
        for (CharSequence v : values) {
            // Converts CharSequence to String so the lists compare equal to string lists.
            out.add(v.toString());
        }
        return out;
    }
}
