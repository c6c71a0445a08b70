/*
 * Measures how much WhatsApp Business media and database data is stored and, if the total exceeds
 * 50 MB and notifications are on, posts a notification offering to free it. Each start creates a
 * SizeCalculationTask. Its onPreExecute reads the preferences on the main thread, doInBackground
 * sums folder sizes through getFolderSize, and onPostExecute shows the notice if needed and stops
 * the service for that start id. The notice shares id 17 with AutoCleanService's, so one replaces
 * the other.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mirerel.cleanerforwhatsapp.w4b.MainActivity;
import com.mirerel.cleanerforwhatsapp.w4b.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Measuring runs off the main thread. Each start creates a new task, since an AsyncTask
        // runs only once, and stops the service for its start when it ends.
        new SizeCalculationTask(startId).execute();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The freed-up string takes the formatted size as a format argument. Tapping the notice opens
     * MainActivity on top of its parent stack.
     */
    private void showFreeSpaceNotification(long freeableBytes) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.notif_freeup, FileUtils.formatSize(freeableBytes)));

        Intent notificationIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as AutoCleanService's cleaning notice, so only the latest of the two is shown.
        mNotificationManager.notify(17, builder.build());

    }

    /**
     * Works like AutoCleanService.measureMediaSize, adding file lengths and recursing into
     * accepted non-files, and returns 0 for a missing or empty folder. Its extension list also
     * accepts "crypt12", so files in the Databases folder are counted.
     */
    private long getFolderSize(File sourceFolder) {

        long size = 0;

        File[] fts = sourceFolder.listFiles(new FileFilter() {

            private final List<String> mediaExt = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx", "crypt12");

            public boolean accept(File file) {

                String extension = "";
                String path = file.getPath();
                int i = path.lastIndexOf(".");
                extension = path.substring(i + 1);
                if (mediaExt.contains(extension)) {
                    return true;
                }

                return false;
            }
        });

        if (fts != null) {

            if (fts.length > 0) {

                for (File ft : fts) {
                    if (ft.isFile()) {
                        size = size + ft.length();
                    } else {
                        size = size + getFolderSize(ft);
                    }

                }
            }

        }

        return size;
    }

    private class SizeCalculationTask extends AsyncTask<Void, Void, Long> {

        /**
         * Holds megabytes until onPreExecute turns it into bytes. Each task runs once, so the
         * conversion happens exactly once.
         */
        long thresholdBytes = 50;
        SharedPreferences sp;
        boolean notification = true;
        int startId;

        SizeCalculationTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            sp = PreferenceManager.getDefaultSharedPreferences(NotificationService.this);
            // Read once on the main thread before the background work starts; a change made during
            // the scan is not seen by this run.
            notification = sp.getBoolean("notification", true);
            // 50 × 1024 × 1024 = 52,428,800 bytes.
            thresholdBytes = thresholdBytes * 1024 * 1024;

        }

        protected Long doInBackground(Void... voids) {
            // These codes are local to this task and differ from the preference codes in
            // AutoCleanService. Here each code covers a media folder plus its Sent subfolder, and
            // "6" covers Databases.
            ArrayList<String> mediaTypes = new ArrayList<>();
            mediaTypes.add("1");
            mediaTypes.add("2");
            mediaTypes.add("3");
            mediaTypes.add("4");
            mediaTypes.add("5");
            mediaTypes.add("6");
            // Despite its name, this is one running total across all categories, and it is the
            // value returned.
            long totalBytesPerCategory = 0;
            for (String mt : mediaTypes) {
                if (mt.equals("1")) {
                    // getFolderSize recurses only into entries the extension filter accepts, so
                    // the Sent subfolder gets its own call.
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolder);
                    File sourceFolderSent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images/Sent");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolderSent);
                } else if (mt.equals("2")) {
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolder);
                    File sourceFolderSent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video/Sent");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolderSent);
                } else if (mt.equals("3")) {
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolder);
                    File sourceFolderSent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio/Sent");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolderSent);
                } else if (mt.equals("4")) {
                    // Voice notes sit in subfolders; each visible subfolder is measured and hidden
                    // ones are skipped. A missing folder gives null and adds nothing.
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Voice Notes");
                    File[] vnFiles = sourceFolder.listFiles();
                    if (vnFiles != null && vnFiles.length > 0) {
                        for (File cpath : vnFiles) {
                            if (cpath.isDirectory() && !cpath.isHidden()) {
                                totalBytesPerCategory = totalBytesPerCategory + getFolderSize(cpath);
                            }
                        }
                    }
                } else if (mt.equals("5")) {
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolder);
                    File sourceFolderSent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolderSent);
                } else if (mt.equals("6")) {
                    File sourceFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Databases");
                    totalBytesPerCategory = totalBytesPerCategory + getFolderSize(sourceFolder);
                }
            }

            return totalBytesPerCategory;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread after doInBackground returns, so the notification is built
            // there.
            showIfAboveThreshold(result);
            // Stops the service only for this task's start id, so a newer start that is still
            // measuring keeps it running.
            stopSelf(startId);
        }

        protected void showIfAboveThreshold(Long result) {

            // Strictly greater: 60 MB with notifications on posts the notice, and exactly
            // 52,428,800 bytes does not.
            if (result > thresholdBytes && notification) {
                showFreeSpaceNotification(result);
            }

        }
    }

}
