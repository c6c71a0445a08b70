/*
 * Robolectric tests of PreferencesActivity, a header list whose General and Auto clean screens
 * each show as a platform PreferenceFragment. open builds the activity and clicks a header,
 * fragment reads the shown screen, click taps a preference's list row, and nextAlarm reads which
 * service the next alarm starts. Tests seed SharedPreferences first, then check summaries,
 * dialogs, stored values, the relaunch after a language change and the alarms scheduled when the
 * screen is destroyed.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerel.cleanerforwhatsapp.media.shared.AutoCleanService;
import com.mirerel.cleanerforwhatsapp.media.shared.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PreferencesActivityTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Header 0 is General and 1 Auto clean; the click shows that screen's fragment, and the idle
     * lets it settle.
     */
    private static ActivityController<PreferencesActivity> open(int header) {
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        screen.get().getListView().performItemClick(null, header, header);
        TestFiles.idle();
        return screen;
    }

    private static PreferenceFragment fragment(Activity activity) {
        // Uses the platform FragmentManager, not the support one, and takes its first fragment as
        // the opened screen.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static CharSequence summary(PreferenceFragment f, String key) {
        return f.findPreference(key).getSummary();
    }

    private static void click(PreferenceFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        // Matches rows by identity against the Preference object and clicks each match; a key with
        // no row in the list clicks nothing, so the asserts that follow fail.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == f.findPreference(key)) list.performItemClick(null, i, i);
        }
        TestFiles.idle();
    }

    private static String nextAlarm() {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Takes the next alarm's PendingIntent and returns the class its saved intent targets;
        // with no alarm scheduled this throws.
        return shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent()
                .getComponent().getClassName();
    }

    /** Headers, General summaries and switch, about dialog, and a language pick that relaunches the app in French. */
    @Test
    public void generalSettings() {
        // Stored sort 3 must show as Smallest first, the same value the gallery's sort dialog
        // reads.
        prefs().edit().putString("sort", "3").commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListAdapter list = activity.getListAdapter();
        // Exactly two headers, General first.
        assertEquals(2, list.getCount());
        assertEquals("General", ((Header) list.getItem(0)).getTitle(activity.getResources()));
        assertEquals("Auto clean", ((Header) list.getItem(1)).getTitle(activity.getResources()));
        activity.getListView().performItemClick(null, 0, 0);
        TestFiles.idle();
        PreferenceFragment f = fragment(activity);
        assertEquals("Smallest first", summary(f, "sort"));
        assertEquals("English", summary(f, "language"));
        assertTrue(f.findPreference("notification") instanceof SwitchPreference);
        click(f, "aboutus");
        // The about dialog is an AppCompat one, so its title is found by the appcompat alertTitle
        // id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Media Cleaner 1.0", title.getText().toString());

        click(f, "language");
        // Item 1 of the language list is French: it stores fr, turns system_language off and
        // relaunches MainActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestFiles.idle();
        assertEquals("fr", prefs().getString("language", null));
        assertFalse(prefs().getBoolean("system_language", true));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The main screen built from the relaunch intent must show French labels.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        TestFiles.idle();
        assertEquals("Vidéos: Vide", MainActivityTest.row(main, 1));
        assertEquals("Nettoyer", main.clearButton.getText().toString());
    }

    /** Auto clean summaries; leaving schedules the reminder while off and auto clean once switched on. */
    @Test
    public void autoCleanSettingsScheduleOnLeaving() {
        // Interval 1 shows as Daily, and the media set's summary must name both stored types.
        prefs().edit().putString("interval", "1")
                .putStringSet("media_type", new HashSet<>(Arrays.asList("10", "1"))).commit();
        ActivityController<PreferencesActivity> screen = open(1);
        PreferenceFragment f = fragment(screen.get());
        assertEquals("Time based", summary(f, "clean_method"));
        assertEquals("Daily", summary(f, "interval"));
        assertEquals("Sent images, Received images", summary(f, "media_type"));
        // Destroying the screen while perform_clean is off schedules an alarm for
        // NotificationService.
        screen.pause().stop().destroy();
        assertEquals(NotificationService.class.getName(), nextAlarm());

        screen = open(1);
        // The switch turns perform_clean on, so the next destroy schedules AutoCleanService
        // instead.
        click(fragment(screen.get()), "perform_clean");
        assertTrue(prefs().getBoolean("perform_clean", false));
        screen.pause().stop().destroy();
        assertEquals(AutoCleanService.class.getName(), nextAlarm());
    }

    /** Space method swaps the categories; no media shows "No media selected", chosen ones their names. */
    @Test
    public void cleanMethodSwapsCategoryAndMediaSummary() {
        // With nothing stored the method is time based, so only the interval category is present.
        PreferenceFragment f = fragment(open(1).get());
        assertNotNull(f.findPreference("interval_method"));
        assertNull(f.findPreference("storage_method"));

        click(f, "clean_method");
        // Item 1 is Space based: the interval category goes away, and with no storage media stored
        // the summary reads No media selected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestFiles.idle();
        assertEquals("Space based", summary(f, "clean_method"));
        assertNull(f.findPreference("interval_method"));
        assertEquals("No media selected", summary(f, "media_type_storage"));

        click(f, "media_type_storage");
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Items 2 and 3 are ticked and the positive button confirms; the summary then names both
        // video types.
        shadowOf(types).clickOnItem(2);
        shadowOf(types).clickOnItem(3);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestFiles.idle();
        assertEquals("Sent videos, Received videos", summary(f, "media_type_storage"));
    }
}
