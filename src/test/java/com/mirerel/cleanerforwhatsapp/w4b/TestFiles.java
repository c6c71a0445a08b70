/*
 * Helpers for tests that place files in the same "WhatsApp Business" folder under Robolectric's
 * external storage, and that run the app's AsyncTasks on the test thread. runTasksInline sends
 * Robolectric's paused AsyncTask executor into the static TASKS queue. idle then alternates
 * between idling the main looper and running queued tasks. idleUntil is for when tasks run on
 * their own threads instead: it polls a condition against a 10 s deadline.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/**
 * Test helper: files under Robolectric's external storage, and the app's background tasks run so
 * that their results arrive with idle().
 */
public class TestFiles {

    /** <external storage>/WhatsApp Business/path. */
    public static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp Business/" + path);
    }

    /** Writes size bytes, all equal to fill, to file(path), making its folders. */
    public static File write(String path, int size, int fill) throws IOException {
        File file = file(path);
        // The parent is never null here, because the path always sits under the WhatsApp Business
        // folder.
        file.getParentFile().mkdirs();
        // A size of 0 writes an empty file; a negative size throws before the file is opened.
        byte[] bytes = new byte[size];
        // Only the low 8 bits of fill are kept, so 256 writes zeros and 255 writes -1 bytes.
        Arrays.fill(bytes, (byte) fill);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Static, so it is shared by all tests in the JVM; runTasksInline clears what a previous test
     * left behind.
     */
    private static final Queue<Runnable> TASKS = new ArrayDeque<>();

    /** AsyncTasks are queued and run on the test thread by idle(); call in @Before. */
    public static void runTasksInline() {
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    /** Runs what is posted to the main thread and the queued AsyncTasks, until none is left. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // It loops because a task's result posted to the main looper can start another task, which
        // lands back in TASKS.
        while (!TASKS.isEmpty()) {
            TASKS.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs what is posted to the main thread until done holds, while the host's own AsyncTask threads work. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline: done is checked before the time, so a condition that is already
        // true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done in 10 s");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
