/*
 * Shows one family of chat media folders from external storage as a three-column grid and lets the
 * user select files, then delete, move or share them. The launching intent's "type" extra picks
 * the folders and whether the pager has one page or three (received, sent, duplicates), and its
 * "name" extra titles the toolbar. Each page is a GalleryFragment: it loads its list on a
 * background AsyncTask, sorts it by the stored "sort" preference and hands it to a MediaAdapter.
 * The duplicates page groups files by length, then by content hash. After a delete or move, that
 * page clears the activity's loaded flags for the other pages, and those pages reload when next
 * selected; selection mode swaps the activity's two toolbars. A banner ad, an interstitial ad and
 * analytics events are layered on top.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.cleanerforwhatsapp.w4b.adapter.MediaAdapter;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanItem;
import com.mirerel.cleanerforwhatsapp.media.shared.FileHasher;
import com.mirerel.cleanerforwhatsapp.media.shared.FileUtils;
import com.mirerel.cleanerforwhatsapp.media.shared.FolderInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the pager and the shared UI that pages reach through getActivity(): the two toolbars, the
 * select-all box, the interstitial and the loaded flags. onCreate builds the pager and ads,
 * onResume requests a banner while none is shown, onStop stops running loads, and back leaves
 * selection mode before it leaves the screen.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Only one of the two toolbars is visible at a time, and the visible one is also the support
     * action bar. Fragments switch them through setSelectionMode, and onCreateOptionsMenu picks
     * the menu by checking which toolbar is visible.
     */
    public Toolbar toolbar, selectionToolbar;
    /**
     * Checking or unchecking this box selects or clears every item on the current page, through
     * the listener set in onCreate.
     */
    public CheckBox selectAllBox;
    /**
     * Created without a request in onCreate. A request is sent each time a page enters selection
     * mode, and a finished delete or move shows the ad if it has loaded by then.
     */
    public InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Kept so fragments can read the "type" extra in queryMedia and in the move dialog; queryMedia
     * returns an empty list while this is null.
     */
    public Intent launchIntent;
    /**
     * Indexed by pager position (0 received, 1 sent, 2 duplicates). false means the page must
     * reload when it is selected. A delete or move on one page sets its own flag true and the
     * other two false, and reloadSection sets the flag back to true.
     */
    public boolean receivedLoaded = true, sentLoaded = true, duplicatedLoaded = true;
    SectionsPagerAdapter sectionsAdapter;
    ViewPager viewPager;
    private FirebaseAnalytics analytics;

    /**
     * Cancels any running load on each page, so no scan keeps running while the screen is hidden;
     * GalleryFragment.onStart restarts the cancelled loads.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Positions are looked up by the tag that FragmentPagerAdapter gives its fragments, built
        // from the container id and the position. On one-page types, positions 1 and 2 find
        // nothing, and the null check skips them.
        for (int i = 0; i < 3; i++) {
            GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.container + ":" + i
            );
            if (fragment != null) fragment.cancelLoad();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The three ad ids come from the default shared preferences, and each falls back to "1"
        // when its key is missing.
        SharedPreferences adPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String bannerUnitId = adPreference.getString("ami", "1");
        String interstitialUnitId = adPreference.getString("yok", "1");
        String appId = adPreference.getString("sam", "1");

        Log.v("kml_ad", appId + "****" + bannerUnitId + "****" + interstitialUnitId);

        // The SDK is initialised with the app id before the interstitial and the banner are
        // created below.
        MobileAds.initialize(this, appId);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialUnitId);

        launchIntent = getIntent();

        selectAllBox = (CheckBox) findViewById(R.id.selectAll);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is whatever the launcher passed as "name"; the same string is logged to
        // analytics further down.
        toolbar.setTitle(launchIntent.getStringExtra("name"));
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectionToolbar = (Toolbar) findViewById(R.id.toolbarSelection);

        // Create the adapter that will return a fragment for each section of the activity.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), launchIntent.getIntExtra("type", 0));

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        // The adapter receives the "type" extra (0 when absent) and derives the page count and tab
        // titles from it, so the pager and the tab visibility below must agree on which types have
        // one page.
        viewPager.setAdapter(sectionsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // && binds tighter than ||, so each position is tested only against its own flag.
                // Example: selecting position 1 while sentLoaded is false reloads the sent page,
                // while selecting position 0 with receivedLoaded true does nothing.
                if (position == 0 && !receivedLoaded || position == 1 && !sentLoaded || position == 2 && !duplicatedLoaded) {
                    // On a FragmentPagerAdapter, instantiateItem returns the fragment already
                    // attached for that position, so the page on screen reloads rather than a new
                    // copy.
                    GalleryFragment fragment = (GalleryFragment) sectionsAdapter.instantiateItem(viewPager, position);
                    if (fragment != null) fragment.reloadSection(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs on every scroll state change, so starting a swipe leaves selection mode on
                // the current page; a selection never carries across to another page.
                GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.container + ":" + viewPager.getCurrentItem()
                );
                fragment.setSelectionMode(false);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Types 4, 7 and 8 show a single folder. getCount returns 1 for the same three types, so
        // tabs would add nothing and are hidden.
        if (launchIntent.getIntExtra("type", 0) == 4 || launchIntent.getIntExtra("type", 0) == 7 || launchIntent.getIntExtra("type", 0) == 8) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
        }

        // Forwards the box to whichever page is current, found by the same pager tag as in onStop.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.container + ":" + viewPager.getCurrentItem()
                );
                fragment.selectAllItems(isChecked);
            }
        });

        //Firebase events
        analytics = FirebaseAnalytics.getInstance(this);
        // One event per creation of this screen, carrying the section name from the intent.
        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, launchIntent.getStringExtra("name"));
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle);

        //ads
        RelativeLayout mainContainer = (RelativeLayout) findViewById(R.id.main_cnt);
        // The banner is built in code and starts hidden; onResume requests an ad, and only
        // onAdLoaded makes it visible.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(bannerUnitId);
        adView.setBackgroundColor(getResources().getColor(R.color.Black));
        adView.setVisibility(View.GONE);
        // Add the banner at the bottom of the layout; it stays hidden until an ad is loaded.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Pinned to the bottom centre of the root RelativeLayout, over the pager until the pager
        // gets a bottom margin in onAdLoaded.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

        mainContainer.addView(adView, params);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new request is sent only while the banner is still hidden; once an ad is showing,
        // later resumes keep it.
        if (adView.getVisibility() == View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            adView.setVisibility(View.GONE);

            // The listener replaces the pager's layout params wholesale on both outcomes: the
            // pager fills the parent, with a bottom margin equal to the banner height on success
            // and none on failure.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    adView.setVisibility(View.VISIBLE);

                    // The smart banner height depends on the device screen, so it is measured here
                    // instead of being fixed.
                    int height = AdSize.SMART_BANNER.getHeightInPixels(getBaseContext());

                    ViewPager pager = (ViewPager) findViewById(R.id.container);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // Example: with a banner 150 px tall, the pager ends 150 px above the bottom
                    // edge, so the last grid row is not hidden under the ad.
                    params.setMargins(0, 0, 0, height);
                    pager.setLayoutParams(params);

                    Bundle eventBundle = new Bundle();
                    eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "banner loaded");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    adView.setVisibility(View.GONE);

                    ViewPager pager = (ViewPager) findViewById(R.id.container);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // On failure the banner stays hidden and the pager again reaches the bottom
                    // edge.
                    params.setMargins(0, 0, 0, 0);
                    pager.setLayoutParams(params);

                    Bundle eventBundle = new Bundle();
                    eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "banner failed");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only restores the normal toolbar and clears selection mode on
        // the current page; a second back press leaves the screen.
        if (selectionToolbar.getVisibility() == View.VISIBLE) {
            selectionToolbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            GalleryFragment fragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.container + ":" + viewPager.getCurrentItem()
            );
            fragment.setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fragment listing the media files of one section.
     */
    public static class GalleryFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Null until onCreateView runs; the select actions test for null, and the other actions
         * assume the view exists.
         */
        public MediaAdapter adapter;
        /**
         * Replaced by MediaLoadTask on its worker thread and read in onPostExecute on the main
         * thread. It outlives the view, so a recreated view shows the last loaded list at once.
         */
        ArrayList<CleanItem> items;
        TextView emptyView;
        ProgressBar loadingView;
        RecyclerView recyclerView;
        /**
         * Non-null while a load is running. onPostExecute and onCancelled clear it, and
         * onCreateView and reloadSection start a load only while it is null.
         */
        AsyncTask loadTask;
        /**
         * Set by cancelLoad so that onStart knows to start the interrupted load again.
         */
        boolean loadCancelled;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static GalleryFragment newInstance(int sectionNumber) {
            GalleryFragment fragment = new GalleryFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

            emptyView = (TextView) rootView.findViewById(R.id.nothing);
            loadingView = (ProgressBar) rootView.findViewById(R.id.loadingView);

            // The list is created only on first use and kept across view recreation, so an empty
            // list here means nothing has loaded yet.
            if (items == null) items = new ArrayList<>();

            recyclerView = (RecyclerView) rootView.findViewById(R.id.galleryGrid);
            // Three columns per row.
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);

            // An empty list shows the spinner, not the empty text; the empty text appears only
            // after a finished load finds no files.
            if (items.size() == 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }

            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(mLayoutManager);

            // A new adapter wraps the current list each time the view is created, and
            // onPostExecute later hands it the loaded list.
            adapter = new MediaAdapter(items, getActivity());
            recyclerView.setAdapter(adapter);

            // Guards against a second load when the view is recreated while the first load is
            // still running.
            if (loadTask == null) loadTask = new MediaLoadTask().execute();

            setHasOptionsMenu(true);

            return rootView;
        }

        /**
         * Takes the pager position (0 to 2), not the section number. The flag for that position is
         * set to true even when a load is already running and no new one starts.
         */
        public void reloadSection(int position) {
            if (loadTask == null) {
                loadTask = new MediaLoadTask().execute();
                // The adapter is refreshed right away with the current list, and onPostExecute
                // refreshes it again once the new list is ready.
                adapter.notifyDataSetChanged();
            }

            if (position == 0)
                ((GalleryActivity) getActivity()).receivedLoaded = true;
            else if (position == 1)
                ((GalleryActivity) getActivity()).sentLoaded = true;
            else if (position == 2)
                ((GalleryActivity) getActivity()).duplicatedLoaded = true;
        }

        public void clearLoadTask() {
            loadTask = null;
        }

        /**
         * cancel(true) may interrupt the worker; the scans in collectFiles and findDuplicates
         * check isCancelled and stop early. The cancelled load starts again in onStart.
         */
        public void cancelLoad() {
            // Only a running load is cancelled and marked; with no load running, onStart has
            // nothing to restart.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadCancelled = true;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The flag is cleared before the restart, so each cancellation leads to at most one
            // new load.
            if (loadCancelled) {
                loadCancelled = false;
                loadTask = new MediaLoadTask().execute();
            }
        }

        /**
         * With recursive false every visible, non-empty entry of path is listed. Each visible
         * subfolder is then scanned with recursive true, which applies the audio extension filter
         * to files and folders alike, so deeper folders are entered only if their name ends in one
         * of those extensions.
         */
        public ArrayList<CleanItem> scanDirectory(String path, boolean recursive) {
            ArrayList<CleanItem> result = new ArrayList<>();
            File dir = new File(path);
            File[] fileList = null;

            if (recursive) {
                fileList = dir.listFiles(new FileFilter() {
                    private final List<String> validExtensions = Arrays.asList(
                            "aac", "m4a", "amr", "mp3", "opus", "3gp"
                    );

                    @Override
                    public boolean accept(File file) {
                        String filePath = file.getPath();
                        // The extension is the text after the last dot, and the test is
                        // case-sensitive. Example: "note.opus" gives "opus" and passes,
                        // "NOTE.OPUS" gives "OPUS" and fails, and a name without a dot yields the
                        // whole path, which never matches.
                        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                        return validExtensions.contains(fileExtension);
                    }
                });
            } else {
                fileList = dir.listFiles();
            }

            if (fileList != null && fileList.length > 0) {
                for (File file : fileList) {
                    if (file.isDirectory() && !file.isHidden()) {
                        result.addAll(scanDirectory(file.getPath(), true));
                    } else {
                        // Hidden files and zero-length files never become items.
                        if (!file.isHidden() && file.length() > 0) {
                            CleanItem item = new CleanItem();
                            item.setTitle(file.getName());
                            item.setPath(file.getAbsolutePath());
                            item.setSize(file.length());
                            item.setModified(file.lastModified());
                            item.setSelected(false);
                            result.add(item);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The menu depends on which toolbar is visible when the menu is built: the normal menu
            // outside selection mode, the selection menu inside it.
            if (((GalleryActivity) getActivity()).toolbar.getVisibility() == View.VISIBLE) {
                inflater.inflate(R.menu.menu_gallery, menu);
            } else {
                inflater.inflate(R.menu.menu_selection, menu);
                // On the duplicates page the selection menu offers only delete, so a group of
                // identical files can't be moved or shared.
                if (getArguments().getInt(ARG_SECTION_NUMBER) == 3) {
                    menu.findItem(R.id.action_move).setVisible(false);
                    menu.findItem(R.id.action_share).setVisible(false);
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Entering selection mode needs the adapter; before the view exists, a toast is shown
            // instead.
            if (id == R.id.action_select) {
                if (adapter != null) {
                    setSelectionMode(true);
                } else {
                    Toast.makeText(getActivity(), R.string.nothing_to_select, Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (id == R.id.action_selectall) {
                if (adapter != null) {
                    // setSelectionMode(true) has just unchecked the box, so setChecked(true)
                    // changes its state and fires its listener, which calls selectAllItems(true)
                    // on the current page a second time.
                    setSelectionMode(true);
                    selectAllItems(true);
                    ((GalleryActivity) getActivity()).selectAllBox.setChecked(true);
                } else {
                    Toast.makeText(getActivity(), R.string.nothing_to_select, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.action_sort) {
                final String[] sort_options = getResources().getStringArray(R.array.media_sort);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.sort_media);

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The preference is stored as a string from "1" to "4", and the checked row is its
                // value minus one. Example: stored "3" checks row index 2.
                int sortValue = Integer.parseInt(preferences.getString("sort", "1"));

                builder.setSingleChoiceItems(sort_options, sortValue - 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Row index 0 is stored as "1", keeping the stored value one-based for the
                        // switch in onPostExecute.
                        editor.putString("sort", "" + (which + 1));
                        editor.apply();
                        // Section numbers start at 1, tab positions at 0.
                        reloadSection(getArguments().getInt(ARG_SECTION_NUMBER) - 1);
                        dialog.dismiss();
                    }
                });

                builder.create().show();

            } else if (id == R.id.action_move) {
                // The selected items are captured when the dialog opens, and that same list is
                // later handed to MoveTask.
                final ArrayList<CleanItem> selected = adapter.getSelectedItems();
                if (selected.size() > 0) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.move_to);
                    TextView msgTxt = (TextView) dialog.findViewById(R.id.msgTxt);
                    // Types 3 and 4 get the audio wording, type 5 the documents wording, and every
                    // other type the general one.
                    if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 3 || ((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 4) {
                        msgTxt.setText(R.string.sure_move_audio);
                    } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 5) {
                        msgTxt.setText(R.string.sure_move_docs);
                    } else {
                        msgTxt.setText(R.string.sure_move);
                    }

                    Button moveYesBtn = (Button) dialog.findViewById(R.id.move_yes);
                    Button deleteYesBtn = (Button) dialog.findViewById(R.id.delete_yes);
                    final CheckBox keepOne = (CheckBox) dialog.findViewById(R.id.cb_keepone);
                    deleteYesBtn.setVisibility(View.GONE);
                    moveYesBtn.setVisibility(View.VISIBLE);
                    // Moving never offers the keep-one choice, so the checkbox is hidden.
                    keepOne.setVisibility(View.GONE);
                    moveYesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The section goes with the task so that onPostExecute can mark which
                            // pages must reload.
                            new MoveTask(getArguments().getInt(ARG_SECTION_NUMBER)).execute(selected);
                            dialog.dismiss();
                        }
                    });

                    Button noBtn = (Button) dialog.findViewById(R.id.move_no);
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }

                return true;
            } else if (id == R.id.action_delete) {
                final ArrayList<CleanItem> selected = adapter.getSelectedItems();
                if (selected.size() > 0) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.move_to);
                    Button moveYesBtn = (Button) dialog.findViewById(R.id.move_yes);
                    Button deleteYesBtn = (Button) dialog.findViewById(R.id.delete_yes);
                    TextView msgTxt = (TextView) dialog.findViewById(R.id.msgTxt);
                    final CheckBox keepOne = (CheckBox) dialog.findViewById(R.id.cb_keepone);
                    // Only the duplicates page shows the keep-one checkbox and its own warning
                    // text.
                    if (getArguments().getInt(ARG_SECTION_NUMBER) == 3) {
                        msgTxt.setText(R.string.duplicated_delete);
                        keepOne.setVisibility(View.VISIBLE);
                    } else {
                        msgTxt.setText(R.string.sure_delete);
                        keepOne.setVisibility(View.GONE);
                    }
                    deleteYesBtn.setVisibility(View.VISIBLE);
                    moveYesBtn.setVisibility(View.GONE);
                    deleteYesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The checkbox counts only where it is visible, which is on the
                            // duplicates page; on other pages false is always passed.
                            if (keepOne.getVisibility() == View.VISIBLE) {
                                new DeleteTask(keepOne.isChecked(), getArguments().getInt(ARG_SECTION_NUMBER)).execute(selected);
                            } else {
                                new DeleteTask(false, getArguments().getInt(ARG_SECTION_NUMBER)).execute(selected);
                            }
                            dialog.dismiss();
                        }
                    });

                    Button noBtn = (Button) dialog.findViewById(R.id.move_no);
                    noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }

                return true;
            } else if (id == R.id.action_share) {
                ArrayList<CleanItem> selected = adapter.getSelectedItems();
                if (selected.size() > 0) {
                    try {
                        ArrayList<Uri> files = new ArrayList<>();

                        // Each selected item contributes only its main path; the extra paths of a
                        // duplicates group are not shared.
                        for (CleanItem selectedFile : selected) {
                            files.add(Uri.fromFile(new File(selectedFile.getPath())));
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        intent.setType("*/*");

                        startActivity(Intent.createChooser(intent, getString(R.string.share) + "..."));
                    } catch (Exception e) {
                        // Any exception while building the intent or starting the chooser is
                        // printed, and the selection stays as it was.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Does nothing before onCreateView has created the adapter. Entering selection mode
         * requests an interstitial, shows the selection toolbar with an empty title and an
         * unchecked box labelled with a count of 0, and makes it the action bar. Leaving swaps the
         * normal toolbar back in and restores the up arrow.
         */
        public void setSelectionMode(boolean selectionMode) {
            if (adapter != null) {
                adapter.selectionMode = selectionMode;
                if (selectionMode) {
                    ((GalleryActivity) getActivity()).interstitialAd.loadAd(new AdRequest.Builder().build());
                    ((GalleryActivity) getActivity()).toolbar.setVisibility(View.GONE);
                    ((GalleryActivity) getActivity()).selectionToolbar.setVisibility(View.VISIBLE);
                    ((GalleryActivity) getActivity()).selectionToolbar.setTitle("");
                    ((GalleryActivity) getActivity()).selectAllBox.setChecked(false);
                    ((GalleryActivity) getActivity()).selectAllBox.setText(String.format(getActivity().getResources().getString(R.string.nb_selection_infos_duplicate), 0));
                    ((GalleryActivity) getActivity()).setSupportActionBar(((GalleryActivity) getActivity()).selectionToolbar);
                } else {
                    ((GalleryActivity) getActivity()).selectionToolbar.setVisibility(View.GONE);
                    ((GalleryActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
                    ((GalleryActivity) getActivity()).setSupportActionBar(((GalleryActivity) getActivity()).toolbar);
                    ((GalleryActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // Every row is bound again so that the new mode takes effect across the whole
                // grid.
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Goes straight to the adapter, so it must not run before onCreateView.
         */
        public void selectAllItems(boolean selected) {
            adapter.selectAll(selected);
        }

        private class MediaLoadTask extends AsyncTask<Void, Void, Void> {
            /**
             * Runs on the worker thread and replaces the fragment's list with the one queryMedia
             * builds for this page's section number.
             */
            @Override
            protected Void doInBackground(Void... voids) {
                // Gather media
                items = queryMedia(getArguments().getInt(ARG_SECTION_NUMBER));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Both outcomes hide the spinner; a non-empty list shows the grid, and an empty
                // one shows the empty text.
                if (items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String sortValue = preferences.getString("sort", "1");
                    // "1" sorts newest first and "2" oldest first by modification time, "3"
                    // smallest first and "4" largest first by size. Example: files of 5, 1 and 3
                    // MB come out as 1, 3, 5 under "3" and as 5, 3, 1 under "4". Any other value
                    // keeps the scan order.
                    switch (sortValue) {
                        case "1":
                            Collections.sort(items, new Comparator<CleanItem>() {
                                public int compare(CleanItem o1, CleanItem o2) {
                                    return Long.valueOf(o2.getModified()).compareTo(Long.valueOf((o1.getModified())));
                                }
                            });
                            break;
                        case "2":
                            Collections.sort(items, new Comparator<CleanItem>() {
                                public int compare(CleanItem o1, CleanItem o2) {
                                    return Long.valueOf(o1.getModified()).compareTo(Long.valueOf((o2.getModified())));
                                }
                            });
                            break;
                        case "3":
                            Collections.sort(items, new Comparator<CleanItem>() {
                                public int compare(CleanItem o1, CleanItem o2) {
                                    return Long.valueOf(o1.getSize()).compareTo(Long.valueOf((o2.getSize())));
                                }
                            });
                            break;
                        case "4":
                            Collections.sort(items, new Comparator<CleanItem>() {
                                public int compare(CleanItem o1, CleanItem o2) {
                                    return Long.valueOf(o2.getSize()).compareTo(Long.valueOf((o1.getSize())));
                                }
                            });
                            break;
                    }

                    // The adapter now holds the sorted list, which is the same object as the
                    // fragment's items field.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }

                // Clearing the task here lets the next reloadSection or onCreateView start a fresh
                // load.
                clearLoadTask();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                clearLoadTask();
            }

            /**
             * mode is the section number from the pager (1 received, 2 sent, 3 duplicates). Type 4
             * ignores mode and reads the voice notes folder. Received lists only the files
             * directly in the media folder, because the filter drops the "Sent" subfolder. Sent
             * lists the "Sent" subfolder, and duplicates searches the media folder with all its
             * subfolders. The list stays empty when getActivity() or its launchIntent is null.
             */
            private ArrayList<CleanItem> queryMedia(int mode) {
                // This local list shadows the fragment field, and the caller stores it in the
                // field.
                ArrayList<CleanItem> items = new ArrayList<>();
                String parentDir = "";

                if (getActivity() != null && ((GalleryActivity) getActivity()).launchIntent != null) {
                    // Type 4 ignores the page and lists the voice notes folder: every file
                    // directly in it, plus audio files one level down.
                    if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 4) {
                        parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Voice Notes";

                        items = scanDirectory(parentDir, false);

                    } else {
                        // Received: types 1, 2, 3, 5, 6 and 7 each map to their own folder under
                        // Media, and type 8 and any other value fall through to the profile photos
                        // folder.
                        if (mode == 1) {
                            if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 1) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 2) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 3) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 5) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Documents";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 6) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 7) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WallPaper";
                            } else {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Profile Photos";
                            }
                        } else if (mode == 3) {
                            if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 1) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 2) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 3) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 5) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Documents";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 6) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs";
                            }

                        } else {
                            // Sent is the "Sent" subfolder of the received folder, and any type
                            // not listed here uses the animated gifs one.
                            if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 1) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images/Sent";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 2) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video/Sent";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 3) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio/Sent";
                            } else if (((GalleryActivity) getActivity()).launchIntent.getIntExtra("type", 0) == 5) {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Documents/Sent";
                            } else {
                                parentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent";
                            }
                        }

                        // Duplicates arrive from findDuplicates grouped by hash and are folded
                        // into one item per group; the other pages list the folder directly.
                        if (mode == 3) {
                            List<FolderInfo> duplicated = findDuplicates(parentDir);
                            if (duplicated.size() > 0) {
                                for (FolderInfo resultFile : duplicated) {
                                    // Hidden and zero-length files are dropped from groups here,
                                    // after hashing.
                                    if (!resultFile.getFile().isHidden() && resultFile.getFile().length() > 0) {
                                        CleanItem item = new CleanItem();
                                        item.setTitle(resultFile.getFile().getName());
                                        item.setPath(resultFile.getFile().getAbsolutePath());
                                        item.setSize(resultFile.getFile().length());
                                        item.setModified(resultFile.getFile().lastModified());
                                        item.setSelected(false);

                                        try {
                                            item.setHash(resultFile.getHash());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        boolean existing = false;

                                        //the duplicates come grouped by hash, so only the last stored item has to be checked:
                                        //if it has the same hash, this path is added to the paths list of that item,
                                        //otherwise the file is stored as a new item.
                                        if (items.size() > 0
                                                && item.getHash().equals(items.get(items.size() - 1).getHash())) {
                                            // Example: hashes H, H, K in that order give two
                                            // items. The first H file becomes the item, and the
                                            // second H path is added to its paths, with the count
                                            // set to the new paths list size as a string.
                                            items.get(items.size() - 1).addPath(resultFile.getFile().getAbsolutePath());
                                            items.get(items.size() - 1).setCount("" + items.get(items.size() - 1).getPaths().size());
                                            existing = true;
                                        }

                                        if (!existing) items.add(item);
                                    }
                                }
                            }
                        } else {
                            // The same case-sensitive extension test as in scanDirectory. Folders
                            // have no listed extension, so they are dropped and the listing stays
                            // flat.
                            File[] files = new File(parentDir).listFiles(new FileFilter() {
                                private final List<String> validExtensions = Arrays.asList(
                                        "jpeg", "jpg", "png", "bmp", "gif", /*Images*/
                                        "3gp", "mp4", "mkv", /*Video*/
                                        "aac", "m4a", "amr", "mp3", "opus", "3gp", /*Audio*/
                                        "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx" /*Docs*/
                                );

                                @Override
                                public boolean accept(File file) {
                                    String filePath = file.getPath();
                                    String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                                    return validExtensions.contains(fileExtension);
                                }
                            });

                            // listFiles returns null when the folder is missing or can't be read,
                            // and the page then shows the empty text.
                            if (files != null && files.length > 0) {
                                for (File file : files) {
                                    if (!file.isHidden() && file.length() > 0) {
                                        CleanItem item = new CleanItem();
                                        item.setTitle(file.getName());
                                        item.setPath(file.getAbsolutePath());
                                        item.setSize(file.length());
                                        item.setModified(file.lastModified());
                                        item.setSelected(false);

                                        items.add(item);
                                    }
                                }
                            }
                        }
                    }
                }

                return items;
            }

            /**
             * Records the absolute path and length of each visible, non-empty media file below
             * path, descending into visible subfolders. Keying by absolute path counts each file
             * once. The task's own cancellation is checked before each folder and each entry, so
             * a cancelled scan keeps what it has collected.
             */
            private void collectFiles(Map<String, Long> size, String path) {
                if (!isCancelled()) {
                    File[] files = new File(path).listFiles(new FileFilter() {
                        private final List<String> validExtensions = Arrays.asList(
                                "jpeg", "jpg", "png", "bmp", "gif", /*Images*/
                                "3gp", "mp4", "mkv", /*Video*/
                                "aac", "m4a", "amr", "mp3", "opus", "3gp", /*Audio*/
                                "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx" /*Docs*/
                        );

                        @Override
                        public boolean accept(File file) {
                            String filePath = file.getPath();
                            String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                            // Folders pass the filter whatever their name, so the scan descends
                            // into every visible subfolder.
                            return validExtensions.contains(fileExtension) || file.isDirectory();
                        }
                    });

                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            // Checked before each entry, so cancelling stops the walk after the
                            // current file or subfolder.
                            if (isCancelled()) {
                                break;
                            }
                            if (file.isDirectory() && !file.isHidden()) {
                                collectFiles(size, file.getPath());
                            } else {
                                if (!file.isHidden() && file.length() > 0) {
                                    // Keyed by absolute path, with the length in bytes as the
                                    // value for the grouping step.
                                    size.put(file.getAbsolutePath(), file.length());
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Finds files with identical content below path. Files are grouped by length first, so
             * only files sharing a length are hashed: with lengths of 10, 10 and 25 bytes, only
             * the two 10-byte files are read. All files of one hash are added back to back, which
             * queryMedia relies on when it folds a group into one item. If this task is cancelled,
             * the part gathered so far is returned.
             */
            private List<FolderInfo> findDuplicates(String path) {
                List<FolderInfo> duplicates = new ArrayList<>();

                //regroup all files by their length. if the list that a length key is associated with has only one element,
                // then it is not a double file and it is skipped later.
                Map<String, Long> files = new HashMap<>();

                collectFiles(files, path);

                Map<Long, ArrayList<String>> fileSizes = new HashMap<>();

                // Inverts path to length into length to paths. Example: a.jpg 10 B, b.jpg 10 B and
                // c.jpg 25 B give {10: [a, b], 25: [c]}.
                for (Map.Entry<String, Long> file : files.entrySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    // Creates the list the first time a length is seen; the put after the add
                    // stores the same list object again.
                    if (!fileSizes.containsKey(file.getValue())) fileSizes.put(file.getValue(), new ArrayList<String>());
                    ArrayList<String> pathsArray = fileSizes.get(file.getValue());
                    pathsArray.add(file.getKey());
                    fileSizes.put(file.getValue(), pathsArray);
                }

                //at this time, we have a list of paths of files regrouped in an entry with a specific length as key.
                //we now hash those files, and we get a map where each path is associated with the hash of its file.
                Map<String, String> fileHashes = new HashMap<>();

                for (Long fileSize : fileSizes.keySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    if (fileSizes.get(fileSize).size() > 1) {//if only one file has a particular size, then it has no double.
                        //we calculate the hash for each remaining file.
                        for (String filePath : fileSizes.get(fileSize)) {
                            if (!isCancelled()) {
                                // A file whose hash cannot be computed is left out, so it is
                                // never offered as a duplicate.
                                String hash;

                                try {
                                    // FileHasher supplies the content hash string; only files that
                                    // share a length with another file get this far.
                                    hash = FileHasher.hashFile(filePath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                // Maps each path to its hash; the next loop inverts the map to
                                // find paths with the same hash.
                                fileHashes.put(filePath, hash);
                            } else {
                                break;
                            }
                        }
                    }
                }

                //we regroup each file by its hash, so that all files with the same hash are in one list.
                Map<String, ArrayList<String>> sameHashFiles = new HashMap<>();

                // Collects, for each hash, every path that produced it. Paths of one group sit in
                // one list, which is why the loop below emits them back to back.
                for (Map.Entry<String, String> fileHash : fileHashes.entrySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    if (!sameHashFiles.containsKey(fileHash.getValue())) sameHashFiles.put(fileHash.getValue(), new ArrayList<String>());
                    ArrayList<String> pathsArray = sameHashFiles.get(fileHash.getValue());
                    pathsArray.add(fileHash.getKey());
                    sameHashFiles.put(fileHash.getValue(), pathsArray);
                }

                //only hashes shared by more than one file are kept; their files are returned one after another.
                for (String hash : sameHashFiles.keySet()) {
                    if (isCancelled()) {
                        break;
                    }
                    // A hash with a single path has no copy and is dropped, even when its length
                    // matched another file's.
                    if (sameHashFiles.get(hash).size() > 1) {
                        for (String filePath : sameHashFiles.get(hash)) {
                            FolderInfo resultFile = new FolderInfo();
                            resultFile.setFile(new File(filePath));
                            resultFile.setHash(hash);
                            duplicates.add(resultFile);
                        }
                    }
                }

                return duplicates;
            }

        }

        /**
         * Deletes the selected items' files on a worker thread behind a cancellable progress
         * dialog. It records the items whose files were removed so the main thread can take them
         * off the grid, then marks the other pages for reload.
         */
        private class DeleteTask extends AsyncTask<ArrayList<CleanItem>, Long, Long> {

            ProgressDialog progressDialog;
            /**
             * The number of selected items, set in doInBackground and shown with the current index
             * in each progress message.
             */
            long total = 0;
            // Items whose files are gone; they leave adapter.items on the main thread.
            ArrayList<CleanItem> removed = new ArrayList<>();
            boolean keepOne;
            /**
             * The section number (1 to 3) of the page that started the task; section 3 switches
             * doInBackground to group deletion.
             */
            int section;

            DeleteTask(boolean keepOne, int section) {
                // Built in the constructor with getContext(), so the task has to be created while
                // the fragment is attached.
                progressDialog = new ProgressDialog(getContext());
                this.keepOne = keepOne;
                this.section = section;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.dialog_deleting));
                progressDialog.show();
                // Cancelling the dialog cancels the task with interruption, leaves selection mode
                // and shows a toast. The task then ends in onCancelled, not onPostExecute, once
                // the worker returns.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DeleteTask.this.cancel(true);
                        setSelectionMode(false);
                        Toast.makeText(getContext(), R.string.delete_canceled, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @SafeVarargs
            @Override
            protected final Long doInBackground(ArrayList<CleanItem>... params) {
                final ArrayList<CleanItem> items = params[0];
                total = items.size();

                for (int i = 0; i < items.size(); i++) {
                    try {
                        File fileToDelete = new File(items.get(i).getPath());

                        // Progress is one-based. Example: with 3 items, the dialog reports 1, 2
                        // and 3 against a total of 3.
                        publishProgress(i + 1L);
                        // Adds 10 ms per item, so deleting 200 items takes at least 2 seconds; an
                        // interruption during this sleep lands in the catch below and skips that
                        // item.
                        Thread.sleep(10);
                        // For a duplicates group, each path in the item's paths list is deleted.
                        // The item's own path is deleted only when keepOne is false, so checking
                        // keep-one leaves that file in place.
                        if (section == 3) {
                            for (String filePath : items.get(i).getPaths()) {
                                File file = new File(filePath);

                                if (FileUtils.deleteFile(file, getContext())) {
                                    // An item is recorded once for each of its paths that is
                                    // deleted; removeAll drops every matching entry, so repeats do
                                    // no harm.
                                    removed.add(items.get(i));
                                }

                            }

                            if (!keepOne) {
                                FileUtils.deleteFile(fileToDelete, getContext());
                            }
                        } else {
                            if (FileUtils.deleteFile(fileToDelete, getContext())) {
                                removed.add(items.get(i));
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one item is logged and the loop moves on to the next item.
                        Log.v("kml_err", e.getMessage());
                    }

                    // Cancellation is checked after each item, so the item in progress always
                    // finishes first.
                    if (isCancelled()) break;
                }

                return 0L;
            }

            protected void onProgressUpdate(Long... values) {
                try {
                    progressDialog.setMessage(getString(R.string.dialog_deleting_var, values[0], total));
                } catch (Exception e) {
                    Log.v("kml_error", e.getMessage());
                }
            }

            protected void onPostExecute(Long result) {
                try {
                    // Dismissal errors are ignored, and the dialog reference is dropped either
                    // way.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (final Exception e) {
                } finally {
                    progressDialog = null;
                }

                // Only items whose files were deleted leave the grid; failed ones stay visible and
                // selectable.
                adapter.items.removeAll(removed);

                // If leaving selection mode throws NullPointerException, the adapter's notifyDataSetChanged() is
                // still called.
                try {
                    // Leaving selection mode also refreshes the grid, and the catch makes sure the
                    // refresh happens even if that call fails.
                    setSelectionMode(false);
                } catch (NullPointerException e) {
                    adapter.notifyDataSetChanged();
                }

                // Shows the interstitial if the request sent when selection mode started has
                // loaded. The flags then mark this page current and the other two stale; for
                // example, section 1 sets receivedLoaded true and sentLoaded and duplicatedLoaded
                // false, so those pages reload when selected.
                if (((GalleryActivity) getActivity()).interstitialAd.isLoaded()) {
                    ((GalleryActivity) getActivity()).interstitialAd.show();
                }

                ((GalleryActivity) getActivity()).receivedLoaded = section == 1;
                ((GalleryActivity) getActivity()).sentLoaded = section == 2;
                ((GalleryActivity) getActivity()).duplicatedLoaded = section == 3;

                Toast.makeText(getContext(), R.string.delete_ok, Toast.LENGTH_LONG).show();
            }

            /**
             * A cancelled run still takes the items it deleted off the grid.
             */
            protected void onCancelled() {
                // A cancelled run still takes the items it already deleted off the grid and
                // refreshes it, but it leaves the reload flags unchanged.
                adapter.items.removeAll(removed);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Moves the selected items' files into public storage folders on a worker thread, in the
         * same way as DeleteTask: one-based progress, a cancellable dialog, removal from the grid
         * of the items moved, and reload flags set for the other pages.
         */
        private class MoveTask extends AsyncTask<ArrayList<CleanItem>, Long, Long> {

            ProgressDialog progressDialog;
            long total = 0;
            ArrayList<CleanItem> removed = new ArrayList<>();
            /**
             * The section number (1 to 3) of the page that started the move, used only for the
             * reload flags.
             */
            int section;

            MoveTask(int section) {
                // Like DeleteTask, the dialog needs the fragment's context, so the task is created
                // while the fragment is attached.
                progressDialog = new ProgressDialog(getContext());
                this.section = section;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.dialog_deleting));
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling from the dialog ends the task in onCancelled, which takes the
                        // items already moved off the grid.
                        MoveTask.this.cancel(true);
                        setSelectionMode(false);
                        Toast.makeText(getContext(), R.string.delete_canceled, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @SafeVarargs
            @Override
            protected final Long doInBackground(ArrayList<CleanItem>... params) {
                final ArrayList<CleanItem> items = params[0];
                total = items.size();

                for (int i = 0; i < items.size(); i++) {
                    try {
                        File fileToMove = new File(items.get(i).getPath());
                        File dirToMove = null;

                        // The target folder is chosen by the first matching substring of the path.
                        // Example: ".../Media/... Video/Sent/clip.mp4" goes to the public Movies
                        // folder, a path containing "Audio" or "Voice" goes to Music, "Document"
                        // goes to Downloads, and anything else goes to Pictures.
                        if (items.get(i).getPath().contains("Video")) {
                            dirToMove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        } else if (items.get(i).getPath().contains("Audio")
                                || items.get(i).getPath().contains("Voice")) {
                            dirToMove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                        } else if (items.get(i).getPath().contains("Document")) {
                            dirToMove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        } else {
                            dirToMove = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        }

                        publishProgress(i + 1L);
                        Thread.sleep(10);

                        // Only a successful move takes the item off the grid; a failed move leaves
                        // it in place.
                        if (FileUtils.moveFile(fileToMove, dirToMove, getContext())) {
                            removed.add(items.get(i));
                        }
                    } catch (Exception e) {
                        Log.v("kml_err", e.getMessage());
                    }

                    // As in DeleteTask, cancellation is checked after each item, so the file being
                    // moved finishes first.
                    if (isCancelled()) break;
                }

                return 0L;
            }

            protected void onProgressUpdate(Long... values) {
                try {
                    progressDialog.setMessage(getString(R.string.dialog_moving_var, values[0], total));
                } catch (Exception e) {
                    Log.v("kml_error", e.getMessage());
                }
            }

            protected void onPostExecute(Long result) {
                // Unlike DeleteTask, the dismissal is not wrapped in a try, and the dialog
                // reference is kept.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The moved items leave the grid, and the reload flags below mark the other pages
                // stale.
                adapter.items.removeAll(removed);

                try {
                    setSelectionMode(false);
                } catch (NullPointerException e) {
                    adapter.notifyDataSetChanged();
                }

                // Shows the interstitial if it has loaded, then marks only this section's page as
                // current.
                if (((GalleryActivity) getActivity()).interstitialAd.isLoaded()) {
                    ((GalleryActivity) getActivity()).interstitialAd.show();
                }

                ((GalleryActivity) getActivity()).receivedLoaded = section == 1;
                ((GalleryActivity) getActivity()).sentLoaded = section == 2;
                ((GalleryActivity) getActivity()).duplicatedLoaded = section == 3;

                Toast.makeText(getContext(), R.string.move_ok, Toast.LENGTH_LONG).show();
            }

            /**
             * A cancelled move still takes the items already moved off the grid and refreshes it.
             */
            protected void onCancelled() {
                adapter.items.removeAll(removed);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The launching "type" extra; types 4, 7 and 8 give a single page without titles.
         */
        int sectionType;

        private SectionsPagerAdapter(FragmentManager fm, int type) {
            super(fm);
            sectionType = type;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to section 1, position 1 to section 2 and position 2 to section 3,
            // which queryMedia reads as received, sent and duplicates.
            return GalleryFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Single-folder types have one page, the others three.
            return (sectionType == 4 || sectionType == 7 || sectionType == 8) ? 1 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Single-page types have their tabs hidden in onCreate, so they need no titles.
            if (sectionType == 4 || sectionType == 7 || sectionType == 8) {
                return null;
            } else {
                switch (position) {
                    case 0:
                        return getString(R.string.received);
                    case 1:
                        return getString(R.string.sent);
                    case 2:
                        return getString(R.string.duplicated);
                }
                return null;
            }
        }
    }
}
