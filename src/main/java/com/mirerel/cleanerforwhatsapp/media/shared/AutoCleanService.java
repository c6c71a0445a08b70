/*
 * Deletes WhatsApp Business media from folders under external storage, choosing the folders from
 * the default shared preferences. onStartCommand reads "clean_method": "1" cleans every type in
 * "media_type" on each start, and any other value first sums the sizes of the types in
 * "media_type_storage" with measureMediaSize and cleans only when that total is over
 * "storage_limit" megabytes. The deleting runs on a CleanThread, which calls deleteRecursively and
 * measureMediaSize and adds up the bytes freed. When the thread ends, the main thread shows a
 * notification when appropriate and stops the service for that start id. A start that launches no
 * thread stops itself at once.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.mirerel.cleanerforwhatsapp.w4b.MainActivity;
import com.mirerel.cleanerforwhatsapp.w4b.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AutoCleanService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only through starts, such as
        // the PendingIntent alarm that TaskReceiver sets.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If a preference was never saved, the method defaults to time based ("1") and the finish
        // notification defaults to on.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String method = sp.getString("clean_method", "1");
        boolean notification = sp.getBoolean("notification", true);
        // Records whether a CleanThread was started, which decides who calls stopSelf: this
        // method, or the thread's posted runnable.
        boolean cleaning = false;

        if (method.equals("1")) {

            // TIME BASED CLEANING

            Set<String> acTypes = sp.getStringSet("media_type", null);
            // Each stored string is a numeric type code that CleanThread maps to a folder; for
            // example "10" becomes 10, the whole Images folder. If the set was never saved it is
            // null, the list stays empty and nothing is cleaned.
            ArrayList<Integer> cleanTypes = new ArrayList<Integer>();
            if (acTypes != null) {
                Iterator<String> iter = acTypes.iterator();
                while (iter.hasNext()) {
                    cleanTypes.add(Integer.parseInt(iter.next()));
                }
            }
            // With no selected types, no thread starts and cleaning stays false, so the service
            // stops below.
            if (cleanTypes.size() > 0) {
                try {
                    // The pass runs on its own thread, so onStartCommand returns at once; the
                    // thread hands its result to the main thread when it ends.
                    new CleanThread(cleanTypes, notification, startId).start();
                    cleaning = true;
                } catch (Exception e) {
                    // If the thread cannot be created or started, cleaning stays false and the
                    // service still stops for this start.
                    Log.v("kml_error", e.getMessage());
                }
            }
        } else {

            // SPACE BASED CLEANING

            long totalSize = 0;
            long cleanLimitInBytes;
            String limit = sp.getString("storage_limit", "100");
            // Limit is stored in megabytes
            cleanLimitInBytes = 1024L * (Long.parseLong(limit) * 1024L);
            // The space-based method keeps its own set of type codes, separate from the time-based
            // "media_type" set.
            Set<String> acTypes = sp.getStringSet("media_type_storage", null);
            ArrayList<Integer> cleanTypes = new ArrayList<Integer>();
            if (acTypes != null) {
                Iterator<String> iter = acTypes.iterator();
                while (iter.hasNext()) {
                    String str = iter.next();
                    cleanTypes.add(Integer.parseInt(str));
                    // A single-digit code means a media kind's Sent subfolder and ten times that
                    // code means the whole media folder; for example "1" is Images/Sent and "10"
                    // is Images. measureMediaSize counts only entries whose extension is in its
                    // list. Codes that match no branch add nothing to the total but are still
                    // passed to CleanThread.
                    if (str.equals("1")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images/Sent"));
                    } else if (str.equals("10")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images"));
                    } else if (str.equals("2")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video/Sent"));
                    } else if (str.equals("20")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video"));
                    } else if (str.equals("3")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio/Sent"));
                    } else if (str.equals("30")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio"));
                    } else if (str.equals("4")) {
                        // Voice notes sit in subfolders, so each visible subfolder is measured on
                        // its own and hidden ones are skipped. A missing folder makes listFiles
                        // return null, which adds 0.
                        File vn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Voice Notes");
                        File[] vnFiles = vn.listFiles();
                        if (vnFiles != null && vnFiles.length > 0) {
                            for (File cpath : vnFiles) {
                                if (cpath.isDirectory() && !cpath.isHidden()) {
                                    totalSize = totalSize + measureMediaSize(cpath);
                                }
                            }
                        }

                    } else if (str.equals("5")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent"));
                    } else if (str.equals("50")) {
                        totalSize = totalSize + measureMediaSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs"));
                    }

                }
            }
            // Cleaning needs at least one type and a total strictly above the limit. For example,
            // with a 100 MB limit, 120 MB of selected media triggers a pass, while exactly
            // 104,857,600 bytes does not.
            if (cleanTypes.size() > 0 && totalSize > cleanLimitInBytes) {
                try {
                    new CleanThread(cleanTypes, notification, startId).start();
                    cleaning = true;
                } catch (Exception e) {
                    Log.v("kml_error", e.getMessage());
                }
            }


        }

        // A start with nothing to clean stops here; a cleaning pass stops the service when it ends.
        if (!cleaning) stopSelf(startId);
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The text shows the freed size formatted by FileUtils.formatSize. Tapping the notification
     * opens MainActivity on top of its declared parent stack.
     */
    private void showCleanNotification(long bytes_freed) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(FileUtils.formatSize(bytes_freed) + " " + getString(R.string.notif_clean));

        Intent notificationIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it in
        // place, instead of creating a new one on each notification.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 17 is also the id NotificationService uses, so a new notice from either service
        // replaces the one already shown.
        mNotificationManager.notify(17, builder.build());

    }

    /**
     * Deletes the media of the given type codes and totals the bytes removed. When it ends, the
     * main thread posts the total and stops the service for this start.
     */
    private class CleanThread extends Thread {

        ArrayList<Integer> mediaTypes;
        /**
         * Written only by this thread during run and read by the posted runnable after the loop
         * has finished, so both accesses happen in order.
         */
        long bytes_freed = 0;
        boolean notification;
        int startId;

        CleanThread(ArrayList<Integer> medias, boolean notification, int startId) {
            mediaTypes = medias;
            this.notification = notification;
            this.startId = startId;
        }

        public void run() {

            // Types are handled in list order. A code that matches no branch adds no folder, so
            // its inner loop does nothing.
            for (int i = 0; i < mediaTypes.size(); i++) {

                int type = mediaTypes.get(i);
                ArrayList<String> foldersToDelete = new ArrayList<String>();

                if (type == 1) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images/Sent");
                } else if (type == 10) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Images");
                } else if (type == 2) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video/Sent");
                } else if (type == 20) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Video");
                } else if (type == 3) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio/Sent");
                } else if (type == 30) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Audio");
                } else if (type == 4) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Voice Notes");
                } else if (type == 5) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs/Sent");
                } else if (type == 50) {
                    foldersToDelete.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/WhatsApp Business Animated Gifs");
                }
                for (int j = 0; j < foldersToDelete.size(); j++) {

                    File sourceFolder = new File(foldersToDelete.get(j));
                    File[] fts = null;

                    // The filter compares the text after the last dot in the path,
                    // case-sensitively: "a.jpg" passes and "a.JPG" does not. With no dot,
                    // lastIndexOf gives -1 and the whole path is compared, which matches no entry.
                    FileFilter filter = new FileFilter() {
                        private final List<String> mediaExt = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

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
                    };

                    // Voice notes are subfolders with no media extension, so the filter would drop
                    // them; that folder is listed unfiltered instead.
                    if (type != 4) {
                        fts = sourceFolder.listFiles(filter);
                    } else {
                        fts = sourceFolder.listFiles();
                    }

                    if (fts != null) {
                        if (fts.length > 0) {
                            int len = fts.length;
                            for (int k = 0; k < len; k++) {

                                File f = fts[k];
                                long size = 0;
                                // For voice notes every entry is deleted, but only visible
                                // subfolders add to the count; loose files and hidden folders
                                // there are deleted at a size of 0.
                                if (type == 4) {
                                    // Voice notes are in folder
                                    if (f.isDirectory() && !f.isHidden()) {
                                        size = measureMediaSize(f);
                                    }
                                } else {
                                    // The length is read before the delete because a removed file
                                    // reports 0.
                                    size = f.length();
                                }
                                deleteRecursively(f);
                                // What is still there after the delete was not freed.
                                if (!f.exists()) {
                                    // For example, a 2 MB file that is gone after the delete adds
                                    // 2,097,152 to bytes_freed.
                                    bytes_freed = bytes_freed + size;
                                }
                            }
                        }
                    }

                }
            }

            // The posted runnable runs on the main thread. stopSelf(startId) stops the service
            // only if no newer start has arrived, so a later pass that is still running keeps it
            // alive.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    long bf = getBytesFreed();
                    // If nothing was freed or notifications are off, the pass only stops the
                    // service.
                    if (bf > 0 && notification) {
                        showCleanNotification(bf);
                    }
                    stopSelf(startId);
                }
            });
        }

        public long getBytesFreed() {
            return bytes_freed;
        }

    }

    /**
     * Children are deleted before their parent, because File.delete cannot remove a non-empty
     * directory. File.delete reports failure by returning false, which is not checked here;
     * CleanThread checks exists() instead.
     */
    private void deleteRecursively(File target) {
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            for (File file : files
                    ) {
                deleteRecursively(file);
            }
        }
        try {
            target.delete();
        } catch (Exception e) {
            Log.v("kml_error", e.getMessage());
        } finally {

            // Make sure deleted media is removed from gallery

            MediaScannerConnection.scanFile(this, new String[]{target.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                            Log.v("kml_ExternalStorage", "-> uri=" + uri);
                        }
                    });

        }
    }


    /**
     * Sums the lengths of the files that pass the extension filter and recurses into accepted
     * entries that are not plain files. A missing or unreadable folder gives null from listFiles,
     * and an empty one gives no entries; both return 0. Example: a folder holding a.jpg (1,000
     * bytes), b.mp4 (4,000 bytes) and c.tmp returns 5,000.
     */
    private long measureMediaSize(File sourceFolder) {

        long size = 0;

        File[] fts = sourceFolder.listFiles(new FileFilter() {

            private final List<String> mediaExt = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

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
                        size = size + measureMediaSize(ft);
                    }

                }
            }

        }

        return size;
    }

}
