/*
 * Robolectric tests of the boot receiver, the auto-clean service and the reminder service, driven
 * through shared preferences and files under a test storage root. setUp puts AsyncTasks back on
 * real threads, so each service start is followed by idleUntil the service stops itself. Helpers
 * read back the scheduled alarms, the stored trigger and the text of notification 17.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirerel.cleanerforwhatsapp.w4b.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Null puts back the real background executor in place of a paused one, so doInBackground
        // truly runs off the main thread.
        ShadowPausedAsyncTask.overrideExecutor(null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static String target(ScheduledAlarm alarm) {
        // The class name in the PendingIntent's saved intent tells which service the alarm would
        // start.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private void boot() {
        new TaskReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private long schedule(long stored, boolean restartPeriod) {
        // Seeds the stored trigger, then returns whatever scheduleAutoClean stored in its place.
        prefs.edit().putLong("trigger", stored).commit();
        TaskReceiver.scheduleAutoClean(app, restartPeriod);
        return prefs.getLong("trigger", 0);
    }

    private void start(Class<? extends android.app.Service> service) throws InterruptedException {
        android.app.Service started = Robolectric.buildService(service).create().startCommand(0, 1).get();
        // Each pass ends off the main thread; the service stops itself once its result is posted.
        TestFiles.idleUntil(() -> shadowOf(started).isStoppedBySelf());
    }

    private String notification() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(17);
        // Null when nothing is posted under id 17; otherwise the notification's body text.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static File sparse(String path, long size) throws IOException {
        File file = TestFiles.file(path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength sizes the file without writing its bytes, so even a 50 MiB file is made
            // quickly.
            out.setLength(size);
        }
        return file;
    }

    /** Boot schedules auto clean and stores its trigger when on, else only the 12 h reminder. */
    @Test
    public void bootReschedulesAutoCleanOrReminder() {
        prefs.edit().putBoolean("perform_clean", true).commit();
        boot();
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AutoCleanService.class.getName(), target(alarm));
        // The trigger saved in preferences must be the very time the alarm was set for.
        assertEquals(alarm.triggerAtTime, prefs.getLong("trigger", 0));

        prefs.edit().putBoolean("perform_clean", false).commit();
        boot();
        // A single alarm after the second boot shows that the earlier auto-clean alarm is no
        // longer scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarm = alarms().peekNextScheduledAlarm();
        assertEquals(NotificationService.class.getName(), target(alarm));
        assertEquals(12 * HOUR, alarm.interval);
    }

    /** A past trigger steps by whole days, one at now moves a day on, a future one is kept or restarts. */
    @Test
    public void autoCleanTriggerSteps() {
        prefs.edit().putString("interval", "1").commit();
        long now = System.currentTimeMillis();
        // With a one-day interval, a trigger one day and one hour ago steps two whole days to now
        // + DAY - HOUR, the first step after now.
        assertEquals(now + DAY - HOUR, schedule(now - DAY - HOUR, false));
        // A trigger equal to now is not in the future, so it moves one whole day on.
        assertEquals(now + DAY, schedule(now, false));
        assertEquals(now + HOUR, schedule(now + HOUR, false));
        now = System.currentTimeMillis();
        long trigger = schedule(now + HOUR, true);
        // Restarting the period ignores the stored future trigger and counts a full day from the
        // call, bounded by the clock read before and after it.
        assertTrue(trigger >= now + DAY && trigger <= System.currentTimeMillis() + DAY);
    }

    /** Time mode deletes received and sent images off the main thread and then posts the freed size. */
    @Test
    public void autoCleanDeletesChosenTypesAndNotifies() throws Exception {
        File received = TestFiles.write("Media/WhatsApp Business Images/a.jpg", 1024, 1);
        File sent = TestFiles.write("Media/WhatsApp Business Images/Sent/b.jpg", 512, 2);
        // Clean method 1 is the time mode; with this type set, both the received and the Sent
        // image are expected to go.
        prefs.edit().putString("clean_method", "1")
                .putStringSet("media_type", new HashSet<>(Arrays.asList("10", "1"))).commit();
        // Called directly: ServiceController.startCommand would idle the main looper and could run the result.
        AutoCleanService service = Robolectric.buildService(AutoCleanService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // No notification yet shows the result is posted only after the background deletion.
        assertNull(notification());
        TestFiles.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(received.exists());
        assertFalse(sent.exists());
        // 1024 + 512 = 1536 bytes, which formatSize renders as 1.5 kB.
        assertEquals("1.5 kB freed", notification());
    }

    /** No chosen types, or space mode not over its limit, delete nothing; over the limit the files go. */
    @Test
    public void autoCleanNeedsTypesAndSpaceOverLimit() throws Exception {
        File image = TestFiles.write("Media/WhatsApp Business Images/a.jpg", 10, 1);
        // 2 << 20 bytes is 2 MiB: not over the limit when storage_limit is 2, over it when
        // storage_limit is 1.
        File video = sparse("Media/WhatsApp Business Video/v.mp4", 2 << 20);
        prefs.edit().putStringSet("media_type", new HashSet<>()).commit();
        // An empty type set must delete nothing, even in the default mode.
        start(AutoCleanService.class);
        prefs.edit().putString("clean_method", "2").putString("storage_limit", "2")
                .putStringSet("media_type_storage", new HashSet<>(Arrays.asList("20"))).commit();
        // Space mode with this type set: the image survives every run, and the video survives only
        // the run at limit 2.
        start(AutoCleanService.class);
        assertTrue(image.exists());
        assertTrue(video.exists());
        assertNull(notification());

        prefs.edit().putString("storage_limit", "1").commit();
        start(AutoCleanService.class);
        assertFalse(video.exists());
        assertTrue(image.exists());
    }

    /** Exactly 50 MB of media posts no reminder; one byte more posts the free-up text. */
    @Test
    public void reminderOnlyAbove50Mb() throws Exception {
        // 50 << 20 bytes is exactly 50 MiB, the boundary that must not post a reminder.
        sparse("Media/WhatsApp Business Images/a.jpg", 50 << 20);
        start(NotificationService.class);
        assertNull(notification());
        // One byte in a database backup pushes the total past 50 MiB, so backups count toward it;
        // the text still reads 50 MB because formatSize keeps one decimal.
        sparse("Databases/msgstore.db.crypt12", 1);
        start(NotificationService.class);
        assertEquals("50 MB can be freed up", notification());
    }
}
