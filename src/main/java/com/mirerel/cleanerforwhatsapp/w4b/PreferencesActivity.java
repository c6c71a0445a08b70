/*
 * Settings screen for the app, built from header entries and shown with two panes only on
 * extra-large screens. Its two fragments are the ones that isValidFragment accepts besides the
 * base class: general settings (sort, language and an about dialog) and auto-clean settings. In
 * each fragment, every value change goes through its onPreferenceChange, which updates the summary
 * text and applies any side effects. bindPreferenceSummaryToValue registers the fragment as
 * listener and then calls onPreferenceChange once with the stored value, so summaries and visible
 * categories are correct as soon as the fragment is created. When the auto-clean fragment
 * detaches, it reschedules the clean and notification alarms through TaskReceiver if needed. A
 * select-content analytics event is logged on every resume.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.cleanerforwhatsapp.media.shared.AutoCleanService;
import com.mirerel.cleanerforwhatsapp.media.shared.NotificationService;
import com.mirerel.cleanerforwhatsapp.media.shared.TaskReceiver;

import java.util.List;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////
//Full Preference Activity

public class PreferencesActivity extends AppCompatPreferenceActivity {
    /**
     * Assigned in onCreate and read in onResume, which the activity lifecycle always runs after
     * onCreate.
     */
    private FirebaseAnalytics analytics;


    /**
     * Returns true if the device has an extra-large screen, in which case
     * the two-pane settings UI is shown.
     */
    private static boolean isLargeScreen(Context context) {
        // The screen size bits are masked out of screenLayout and compared as an ordered constant.
        // For example, a LARGE screen is below XLARGE, so the result is false and headers and
        // content are shown one at a time.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that the delegate has been set up before the support action
        // bar is requested.
        setupActionBar();
        Log.v("kml_header", "create");
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("kml_header", "resume");
        // Logged on every resume, not just once, so returning to this screen from another activity
        // counts again.
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Settings");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // Home is always consumed here. NavUtils.navigateUpFromSameTask(this) runs only when the base class did not handle it.
        if (id == android.R.id.home) {
            // Navigate up when the Home/Up button isn't handled otherwise.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only when isLargeScreen reports an extra-large screen; all other
        // sizes get a single pane.
        return isLargeScreen(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // The header list comes entirely from this XML resource; each header names the fragment
        // that isValidFragment must then accept.
        loadHeadersFromResource(R.xml.pref_headers, target);
        Log.v("kml_header", "header");
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Exact class-name comparison: only these three fragment classes may be instantiated by
        // the activity, and any other name yields false.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || AutoCleanPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows the auto-clean preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AutoCleanPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * These categories are kept as fields because onPreferenceChange removes one from the
         * screen and adds the other back, and a removed category could no longer be looked up from
         * the screen.
         */
        PreferenceCategory intervalCategory, storageCategory;
        /**
         * Set by onPreferenceChange when a list preference gets a value different from its stored
         * one, and read once in onDetach to force rescheduling.
         */
        boolean settingsChanged = false;

        @Override
        public void onDetach() {
            super.onDetach();

            SharedPreferences task = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With FLAG_NO_CREATE, getService returns null when no matching pending intent exists,
            // so this tests whether an auto-clean alarm intent is registered without creating one.
            boolean alarmWorking = (PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), AutoCleanService.class), PendingIntent.FLAG_NO_CREATE) != null);
            // Read only for the log line below; it does not affect which schedules are made.
            long trigger = task.getLong("trigger", 0);
            Log.v("kml_taskkk", "alarm is" + (alarmWorking ? "" : " not") + " working..." + trigger);

            // Nothing is rescheduled when an alarm is pending and no list value changed.
            // Otherwise, with perform_clean on, both the notification and the auto-clean are
            // scheduled; with it off, only the notification is scheduled, and only if its own
            // pending intent is missing.
            if (!alarmWorking || settingsChanged) {
                if (task.getBoolean("perform_clean", false)) {
                    TaskReceiver.scheduleNotification(getActivity());
                    TaskReceiver.scheduleAutoClean(getActivity(), true);
                } else {
                    boolean notifWorking = (PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), NotificationService.class), PendingIntent.FLAG_NO_CREATE) != null);
                    Log.v("kml_taskkk", "notif is" + (notifWorking ? "" : " not") + " working..." + trigger);
                    if (!notifWorking) {
                        TaskReceiver.scheduleNotification(getActivity());
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Categories are looked up right after the XML is inflated, while both are still on
            // the screen, before the clean_method binding removes one of them.
            addPreferencesFromResource(R.xml.pref_auto_clean);
            setHasOptionsMenu(true);
            intervalCategory = (PreferenceCategory) findPreference("interval_method");
            storageCategory = (PreferenceCategory) findPreference("storage_method");
            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.

            bindPreferenceSummaryToValue(findPreference("perform_clean"));
            // Binding clean_method calls onPreferenceChange right away, which picks the interval
            // or storage category from the stored value's index.
            bindPreferenceSummaryToValue(findPreference("clean_method"));
            bindPreferenceSummaryToValue(findPreference("media_type"));
            bindPreferenceSummaryToValue(findPreference("interval"));
            bindPreferenceSummaryToValue(findPreference("media_type_storage"));
            bindPreferenceSummaryToValue(findPreference("storage_limit"));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new PreferencesActivity instead of returning through the back stack.
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For a MultiSelectListPreference the value is a Set, so this string has the bracketed
            // form of a collection, for example "[a, b]".
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // A value with no matching entry gives index -1, which clears the summary.
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                Log.v("kml_prefff", listPreference.getValue() + " changed " + value);
                // The listener runs before the new value is saved, so getValue still holds the old
                // one. During binding the stored value is passed in, so the two match and no
                // change is recorded.
                if (!listPreference.getValue().equals(value)) {
                    settingsChanged = true;
                }
                if (preference.getKey().equals("clean_method")) {
                    // Index 0 shows the interval category; any other index, including -1 for an
                    // unknown value, shows the storage category. Each newly shown category's
                    // preferences are bound after it is added, so findPreference can reach them.
                    if (prefIndex == 0) {
                        getPreferenceScreen().removePreference(storageCategory);
                        getPreferenceScreen().addPreference(intervalCategory);
                        bindPreferenceSummaryToValue(findPreference("media_type"));
                        bindPreferenceSummaryToValue(findPreference("interval"));
                    } else {
                        getPreferenceScreen().addPreference(storageCategory);
                        getPreferenceScreen().removePreference(intervalCategory);
                        bindPreferenceSummaryToValue(findPreference("media_type_storage"));
                        bindPreferenceSummaryToValue(findPreference("storage_limit"));
                    }
                }
            } else if (preference instanceof MultiSelectListPreference) {
                String sep = ", ";
                String summary = "";
                // Example: "[a, b]" splits into "[a" and " b]", which become "a" and "b" once the
                // brackets and spaces are removed, giving "A, B, " with the entry labels. An empty
                // set "[]" yields one empty item with no match, giving ", ".
                for (String item : value.toString().split(",")) {
                    item = item.replace("[", "").replace("]", "").replace(" ", "");
                    int prefIndex = ((MultiSelectListPreference) preference).findIndexOfValue(item);
                    summary += (prefIndex >= 0 ? ((MultiSelectListPreference) preference).getEntries()[prefIndex] : "") + sep;
                }

                // split always returns at least one element, so at least one separator was
                // appended and removing the last two characters cannot underflow. For the empty
                // set, ", " becomes "", which falls back to the media string.
                summary = summary.substring(0, summary.length() - 2);
                summary = summary.length() == 0 ? getResources().getString(R.string.media) : summary;
                preference.setSummary(summary);
            } else if (preference instanceof EditTextPreference) {
                // The entered number is shown with "MB" appended as is; the text is not checked or
                // converted.
                preference.setSummary(stringValue + "MB");
            } else if (preference instanceof SwitchPreference) {
                boolean isChecked = (Boolean) value;
                Log.v("kml_task", "old:" + ((SwitchPreference) preference).isChecked() + " - new:" + isChecked);
                // A notification is scheduled only when the switch goes from on to off. During
                // binding the stored value equals isChecked(), so this never fires then.
                if (!isChecked && ((SwitchPreference) preference).isChecked()) {
                    TaskReceiver.scheduleNotification(getActivity());
                }

            }

            // Returning true in every branch lets the framework save the new value.
            return true;
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         *
         * @see #onPreferenceChange
         */
        private void bindPreferenceSummaryToValue(Preference preference) {
            // Set the listener to watch for value changes.
            if (preference instanceof ListPreference) {
                // Each branch reads the stored value with the type its preference keeps: string,
                // string set, string and boolean, with defaults "", null, "" and false. A null
                // from findPreference matches no branch, so nothing is bound.
                ListPreference lpp = (ListPreference) preference;
                if (lpp != null) {
                    lpp.setOnPreferenceChangeListener(this);

                    // Trigger the listener immediately with the preference's
                    // current value.
                    onPreferenceChange(lpp,
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            lpp.getContext())
                                    .getString(lpp.getKey(), ""));
                }
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference mlpp = (MultiSelectListPreference) preference;
                if (mlpp != null) {
                    mlpp.setOnPreferenceChangeListener(this);

                    // Trigger the listener immediately with the preference's
                    // current value.
                    onPreferenceChange(mlpp,
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            mlpp.getContext())
                                    .getStringSet(mlpp.getKey(), null));
                }
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference etp = (EditTextPreference) preference;
                if (etp != null) {
                    etp.setOnPreferenceChangeListener(this);

                    // Trigger the listener immediately with the preference's
                    // current value.
                    onPreferenceChange(etp,
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            etp.getContext())
                                    .getString(etp.getKey(), ""));
                }
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference sp = (SwitchPreference) preference;
                if (sp != null) {
                    sp.setOnPreferenceChangeListener(this);

                    // The boolean read here matches the Boolean cast in onPreferenceChange's
                    // switch branch.
                    onPreferenceChange(sp,
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            sp.getContext())
                                    .getBoolean(sp.getKey(), false));
                }
            }
        }

    }

    /**
     * This fragment shows the general preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * Kept only to attach the click listener that opens the about dialog.
         */
        Preference aboutPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            aboutPreference = findPreference("aboutus");

            aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showAboutDialog();
                    // Returning false lets the preference's default click handling run after the
                    // dialog is shown.
                    return false;
                }
            });

            // Bind the summaries of the list preferences to their values.
            // When their values change, their summaries are updated to
            // reflect the new value.

            bindPreferenceSummaryToValue(findPreference("sort"));
            // Binding language runs onPreferenceChange with the stored code, so the summary may
            // show the device language instead; see the system_language check there.
            bindPreferenceSummaryToValue(findPreference("language"));
        }

        private void showAboutDialog() {
            // Stays empty if the package lookup fails, so the title is formatted with an empty
            // version.
            String versionName = "";
            //get version name
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.app_name_version, versionName));

            LinearLayout externalParent = new LinearLayout(getActivity());
            externalParent.setOrientation(LinearLayout.VERTICAL);
            // The padding is in raw pixels, not dp, so it looks smaller on denser screens.
            externalParent.setPadding(25, 25, 25, 25);
            TextView tx = new TextView(getActivity());
            // LinkMovementMethod lets links in the about text be tapped.
            tx.setMovementMethod(LinkMovementMethod.getInstance());
            tx.setText(R.string.aboutus_dialog);
            tx.setTextSize(16);

            externalParent.addView(tx);
            builder.setView(externalParent);
            builder.create();
            builder.show();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         *
         * @see #onPreferenceChange
         */
        private void bindPreferenceSummaryToValue(Preference preference) {
            // Set the listener to watch for value changes.
            if (preference instanceof ListPreference) {
                ListPreference lpp = (ListPreference) preference;
                if (lpp != null) {
                    lpp.setOnPreferenceChangeListener(this);

                    // Trigger the listener immediately with the preference's
                    // current value.
                    onPreferenceChange(lpp,
                            PreferenceManager
                                    .getDefaultSharedPreferences(
                                            lpp.getContext())
                                    .getString(lpp.getKey(), ""));
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // system_language defaults to true, so until a language is picked the summary
                // follows the device locale. For example, on a device set to "fr", the entry for
                // "fr" is shown whatever value is stored.
                boolean systemLanguage = sharedPrefs.getBoolean("system_language", true);

                if (listPreference.getKey().equals("language")) {
                    // When the code has no entry, the first entry is shown instead of clearing the
                    // summary.
                    int prefIndex = listPreference.findIndexOfValue(systemLanguage ? Locale.getDefault().getLanguage() : stringValue);

                    if (prefIndex >= 0) {
                        Log.v("kml_lang", "systemLanguage: " + systemLanguage + " -- languageToLoad: " + listPreference.getEntries()[prefIndex]);
                        preference.setSummary(listPreference.getEntries()[prefIndex]);
                    } else {
                        preference.setSummary(listPreference.getEntries()[0]);
                    }

                    // getValue is still the old saved value here, so this block runs only on a
                    // real user change. The binding call passes the stored value, which normally
                    // matches.
                    if (!listPreference.getValue().equals(value)) {
                        Log.v("kml_lang", "modified");
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("language", stringValue);
                        // Clearing system_language means later summaries follow the chosen value
                        // instead of the device locale.
                        editor.putBoolean("system_language", false);
                        editor.apply();

                        Locale locale = new Locale(stringValue);
                        Locale.setDefault(locale);
                        Configuration config = new Configuration();
                        config.locale = locale;
                        // The new locale is applied to the process default and to the base
                        // context's resources before the restart, so relaunched screens load
                        // strings in that language.
                        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());

                        Intent intent = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                        // The launch intent is started with CLEAR_TOP so the app reopens from its
                        // launcher activity with the new configuration.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    int prefIndex = listPreference.findIndexOfValue(stringValue);

                    // Other list preferences, such as sort, show the matching entry label, or no
                    // summary when the value is unknown.
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                }
            }

            return true;
        }


    }
}
