/*
 * Starts the app's main activity under Robolectric and prints each row of its main screen as name
 * and size text. When -Dfolder is set, that directory tree is first copied into Robolectric's
 * external storage under "WhatsApp Business", so the activity's count sees those files. The test
 * then waits for the background counts by polling options item 8 until it leaves -1, idling the
 * main looper in between so that the posted result is delivered. Finally it reads the visible
 * RecyclerView children.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Not a test: the README's start. Starts the real MainActivity under Robolectric, the app's host,
 * lets it count and prints each row of the main screen. -Dfolder=DIR first copies DIR's contents
 * to <external storage>/WhatsApp Business.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder");
        if (folder != null && !folder.isEmpty()) {
            Path from = new File(folder).toPath();
            Path to = new File(Environment.getExternalStorageDirectory(), "WhatsApp Business").toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    // The walk yields from itself first; its relative path is empty, so target is
                    // to itself and the root gets created. For example, with from=/x and
                    // path=/x/Media/a.jpg, target is to/Media/a.jpg.
                    Path target = to.resolve(from.relativize(path).toString());
                    // Files.walk lists a directory before its contents, so a file's parent folder
                    // already exists when it is copied.
                    if (Files.isDirectory(path)) Files.createDirectories(target);
                    else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The counts come from a background task; -1 means it has not finished yet.
        while (activity.options.get(8).getCount() == -1) {
            // The sleep gives the background thread time to work, and idle() then runs what it
            // posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RecyclerView list = activity.findViewById(R.id.menuList);
        // getChildCount counts only the rows laid out on screen, which the h1000dp qualifier on
        // the class affects.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.menuName)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.sizeInfos)).getText());
        }
    }
}
