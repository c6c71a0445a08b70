/*
 * Launcher screen that counts, shows and clears files by category. onCreate applies any chosen
 * language, builds nine CleanOption rows in type order with count -1, and sends a broadcast to
 * TaskReceiver. Every onResume runs CountTask, which sums each type's listFiles result off the
 * main thread and writes counts and sizes into those same options. startCleanup deletes the
 * listFiles result of each chosen type and then recounts. Row index i always holds type i + 1, and
 * both tasks rely on that.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mirerel.cleanerforwhatsapp.media.shared.FileUtils;
import com.mirerel.cleanerforwhatsapp.media.shared.TaskReceiver;
import com.mirerel.cleanerforwhatsapp.w4b.adapter.MenuAdapter;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanItem;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanOption;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: one row per category (types 1 to 9) with its file count and size, and the clear
 * button that MenuAdapter slides in while a row is checked.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shown by MenuAdapter and hidden again by CountTask after each count.
     */
    public Button clearButton;
    ArrayList<CleanOption> options = new ArrayList<>();
    MenuAdapter adapter;

    /**
     * Indexed by type - 1, so the order must match types 1 to 9.
     */
    private static final int[] LABELS = {R.string.images, R.string.videos, R.string.audios,
            R.string.voice_notes, R.string.documents, R.string.gifs, R.string.wallpapers,
            R.string.profile_photos, R.string.databases};
    /**
     * Only eight entries: type 9 reads Databases instead, so FOLDERS is never indexed for it.
     */
    private static final String[] FOLDERS = {"WhatsApp Business Images", "WhatsApp Business Video",
            "WhatsApp Business Audio", "WhatsApp Business Voice Notes", "WhatsApp Business Documents",
            "WhatsApp Business Animated Gifs", "WallPaper", "WhatsApp Business Profile Photos"};
    // The gallery's filter: the text after the last dot, case-sensitive.
    private static final List<String> MEDIA_EXTENSIONS = Arrays.asList(
            "jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3",
            "opus", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A language picked in the settings (system_language false) is applied before the layout,
        // as GeneralPreferenceFragment applies it when picked; else the device language stays.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install keeps the device language.
        if (!preferences.getBoolean("system_language", true)) {
            Locale locale = new Locale(preferences.getString("language", "en"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Done before setContentView, so both the inflated layout and the getString labels
            // below use the chosen locale.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_main);

        clearButton = (Button) findViewById(R.id.clearButton);

        // Count -1 shows "calculating" until the first count is in.
        for (int type = 1; type <= 9; type++) {
            CleanOption option = new CleanOption();
            option.setType(type);
            option.setLabel(getString(LABELS[type - 1]));
            option.setCount(-1);
            options.add(option);
        }

        adapter = new MenuAdapter(options, this);
        RecyclerView menuList = (RecyclerView) findViewById(R.id.menuList);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        menuList.setAdapter(adapter);

        // As after a boot, TaskReceiver schedules auto-clean or the reminder from the settings.
        sendBroadcast(new Intent(this, TaskReceiver.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counting again here shows the new figures after the gallery or a clean.
        new CountTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the files of the given categories off the main thread, shows the freed size, then
     * counts again, which rebinds the rows and so unchecks them.
     */
    public void startCleanup(final ArrayList<CleanOption> selected) {
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                // The length is read before the delete because a deleted file reports 0, and it is
                // added only when the delete succeeded.
                long freed = 0;
                for (CleanOption option : selected) {
                    // Lists the folders again at delete time, so files added since the last count
                    // are deleted too, and the freed total can differ from the size shown.
                    for (File file : listFiles(option.getType())) {
                        long length = file.length();
                        if (FileUtils.deleteFile(file, MainActivity.this)) freed += length;
                    }
                }
                return freed;
            }

            @Override
            protected void onPostExecute(Long freed) {
                Toast.makeText(MainActivity.this, getString(R.string.clean_freed, FileUtils.formatSize(freed)), Toast.LENGTH_LONG).show();
                new CountTask().execute();
            }
        }.execute();
    }

    /**
     * The files that the gallery lists for a category on its Received and Sent pages (types 4, 7
     * and 8 have one page); for 9 the crypt12 backups in Databases.
     */
    static ArrayList<File> listFiles(int type) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business";
        ArrayList<File> files = new ArrayList<>();

        if (type == 4) {
            // Type 4 uses the gallery's own scan, creating a fragment only to call it, so the
            // files match what the gallery lists.
            for (CleanItem item : new GalleryActivity.GalleryFragment().scanDirectory(root + "/Media/" + FOLDERS[3], false)) {
                files.add(new File(item.getPath()));
            }
        } else if (type == 9) {
            // Only names whose text after the last dot is exactly crypt12 match; any other
            // extension in Databases is left alone.
            addFiles(files, new File(root + "/Databases"), Collections.singletonList("crypt12"));
        } else {
            File folder = new File(root + "/Media/" + FOLDERS[type - 1]);
            addFiles(files, folder, MEDIA_EXTENSIONS);
            // Sent is a subfolder of the same category folder, and types 7 and 8 skip it.
            if (type != 7 && type != 8) addFiles(files, new File(folder, "Sent"), MEDIA_EXTENSIONS);
        }
        return files;
    }

    private static void addFiles(ArrayList<File> files, File folder, final List<String> extensions) {
        File[] list = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String path = file.getPath();
                // A name without a dot is compared whole, and 'A.JPG' is skipped because the
                // comparison is case-sensitive.
                return extensions.contains(path.substring(path.lastIndexOf(".") + 1));
            }
        });

        if (list != null) {
            for (File file : list) {
                // Empty and hidden files are left out, so they are never counted or deleted.
                if (!file.isHidden() && file.length() > 0) files.add(file);
            }
        }
    }

    /**
     * Each run starts with zeroed arrays, and options is touched only in onPostExecute on the main
     * thread.
     */
    private class CountTask extends AsyncTask<Void, Void, Void> {
        int[] counts = new int[9];
        long[] sizes = new long[9];

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < 9; i++) {
                // i + 1 turns the array index into the type, matching the order the rows were
                // built in.
                for (File file : listFiles(i + 1)) {
                    counts[i]++;
                    sizes[i] += file.length();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            for (int i = 0; i < 9; i++) {
                options.get(i).setCount(counts[i]);
                options.get(i).setSize(sizes[i]);
                options.get(i).setEnabled(false);
            }
            // The rebind unchecks the boxes, so no category stays selected and the button goes.
            clearButton.setVisibility(View.INVISIBLE);
            adapter.notifyDataSetChanged();
        }
    }
}
