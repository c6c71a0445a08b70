/*
 * Robolectric tests of the gallery screen's delete, move, share and duplicate actions, driven as a
 * user would: long taps and taps on grid cells, toolbar menu items and dialog buttons. setUp makes
 * tasks run inline, while two tests put back the real executor and wait with idleUntil. The tall
 * screen qualifier gives every test file a laid-out cell that can be tapped by index. Files are
 * made through TestFiles, with modified times set to fix their order in the grid.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GalleryActionsTest {

    /**
     * Received folder of the image category; its Sent page reads the Sent subfolder.
     */
    private static final String IMG = "Media/WhatsApp Business Images/";

    @Before
    public void setUp() {
        // Tests that need the real background threads undo this by calling overrideExecutor(null)
        // themselves.
        TestFiles.runTasksInline();
    }

    private static File write(String path, int size, int fill, long time) throws Exception {
        File f = TestFiles.write(path, size, fill);
        // Scaled so that small numbers order the files: the grid lists the larger time first, so
        // in deleteSelected a (3) and b (2) are cells 0 and 1.
        f.setLastModified(time * 100000);
        return f;
    }

    private static GalleryActivity open(int type) {
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("type", type).putExtra("name", "N")).setup().get();
        TestFiles.idle();
        return a;
    }

    private static GalleryActivity.GalleryFragment page(GalleryActivity a, int page) {
        // FragmentPagerAdapter tags each page 'android:switcher:' + container id + ':' + position,
        // and that is how pages are found here.
        return (GalleryActivity.GalleryFragment) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
    }

    private static RecyclerView grid(GalleryActivity a, int page) {
        TestFiles.idle();
        return page(a, page).getView().findViewById(R.id.galleryGrid);
    }

    private static void longTap(GalleryActivity a, int page, int cell) {
        grid(a, page).getChildAt(cell).findViewById(R.id.llActItem).performLongClick();
        TestFiles.idle();
    }

    private static void menu(GalleryActivity a, int id) {
        TestFiles.idle();
        (a.toolbar.getVisibility() == View.VISIBLE ? a.toolbar : a.selectionToolbar).getMenu().performIdentifierAction(id, 0);
        TestFiles.idle();
    }

    private static void answer(int button) {
        // Clicks a button in the most recently shown dialog, then drains the main looper.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestFiles.idle();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Deletes the long-tapped files after confirmation and marks the other pages stale. */
    @Test
    public void deleteSelected() throws Exception {
        File a = write(IMG + "a.jpg", 100, 1, 3), b = write(IMG + "b.jpg", 200, 2, 2);
        write(IMG + "c.jpg", 300, 3, 1);
        write(IMG + "Sent/s.jpg", 10, 4, 1);
        GalleryActivity activity = open(1);
        // Written after the gallery opened, so the Sent page must load again to show it; the last
        // check expects two Sent cells.
        write(IMG + "Sent/t.jpg", 20, 5, 2);
        longTap(activity, 0, 0);
        longTap(activity, 0, 1);
        menu(activity, R.id.action_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.delete_yes).getVisibility());
        // The keep-one box stays hidden on an ordinary page; the duplicates test shows it visible
        // on the Duplicates page.
        assertEquals(View.GONE, confirm.findViewById(R.id.cb_keepone).getVisibility());
        answer(R.id.delete_yes);

        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is now the progress dialog, already dismissed.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertFalse(a.exists() || b.exists());
        RecyclerView received = grid(activity, 0);
        assertEquals(1, received.getChildCount());
        // Only c.jpg (300 bytes) remains, and sizes under 1024 are shown in bytes.
        assertEquals("300 B", text(received.getChildAt(0), R.id.sizeInfos));
        assertEquals(activity.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // Both flags false mean the Sent and Duplicates pages load again when next shown.
        assertFalse(activity.sentLoaded || activity.duplicatedLoaded);

        activity.viewPager.setCurrentItem(1);
        // Both s.jpg and t.jpg appear, so the stale Sent page was reloaded.
        assertEquals(2, grid(activity, 1).getChildCount());
    }

    /** On the host's own threads the grid's list changes on the main thread only, once the delete ends. */
    @Test
    public void deleteChangesTheGridOnTheMainThread() throws Exception {
        // Real executor: the delete runs on a background thread while the test polls.
        ShadowPausedAsyncTask.overrideExecutor(null);
        File a = write(IMG + "a.jpg", 100, 1, 2), b = write(IMG + "b.jpg", 200, 2, 1);
        GalleryActivity activity = open(1);
        TestFiles.idleUntil(() -> loaded(activity, 0));
        menu(activity, R.id.action_selectall);
        menu(activity, R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes).performClick();
        // Polls the file system for up to about 10 seconds (2000 x 5 ms) without idling the main
        // looper.
        for (int wait = 0; wait < 2000 && (a.exists() || b.exists()); wait++) Thread.sleep(5);
        // The files are gone, yet the adapter still lists two, because the list change waits on
        // the main looper, which has not been idled.
        assertEquals(2, page(activity, 0).adapter.items.size());
        // Idling the main looper lets the posted update empty the list.
        TestFiles.idleUntil(() -> page(activity, 0).adapter.items.isEmpty());
        assertEquals(0, grid(activity, 0).getChildCount());
    }

    /** Moves the selected images into Pictures. */
    @Test
    public void moveSelectedToPictures() throws Exception {
        File a = write(IMG + "a.jpg", 100, 1, 2), b = write(IMG + "b.jpg", 200, 2, 1);
        GalleryActivity activity = open(1);
        menu(activity, R.id.action_selectall);
        menu(activity, R.id.action_move);
        answer(R.id.move_yes);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A length of 200 and a last byte equal to fill value 2 show that b.jpg's content arrived
        // whole.
        byte[] moved = Files.readAllBytes(new File(pictures, "b.jpg").toPath());
        assertEquals(200, moved.length);
        assertEquals(2, moved[199]);
        assertTrue(new File(pictures, "a.jpg").isFile());
        assertFalse(a.exists() || b.exists());
        assertEquals(activity.getString(R.string.move_ok), ShadowToast.getTextOfLatestToast());
    }

    /** Move destinations: video to Movies, audio and voice notes to Music, documents to Download. */
    @Test
    public void moveDestinationsFollowThePath() throws Exception {
        // Each row holds the category type, the file under Media, and the public directory the
        // move must land in.
        Object[][] cases = {
                {2, "WhatsApp Business Video/v.mp4", Environment.DIRECTORY_MOVIES},
                {3, "WhatsApp Business Audio/a.mp3", Environment.DIRECTORY_MUSIC},
                {4, "WhatsApp Business Voice Notes/n.opus", Environment.DIRECTORY_MUSIC},
                {5, "WhatsApp Business Documents/d.pdf", Environment.DIRECTORY_DOWNLOADS}};
        for (Object[] c : cases) {
            File source = TestFiles.write("Media/" + c[1], 10, 1);
            GalleryActivity activity = open((Integer) c[0]);
            longTap(activity, 0, 0);
            menu(activity, R.id.action_move);
            answer(R.id.move_yes);
            assertFalse(source.exists());
            assertTrue(new File(Environment.getExternalStoragePublicDirectory((String) c[2]), source.getName()).isFile());
        }
    }

    /** Shares the selected files through a chooser, or says nothing is selected. */
    @Test
    public void shareSelected() throws Exception {
        File a = write(IMG + "a.jpg", 100, 1, 2), b = write(IMG + "b.jpg", 200, 2, 1);
        GalleryActivity activity = open(1);
        // Enters selection mode with nothing chosen, so share only shows a warning.
        menu(activity, R.id.action_select);
        menu(activity, R.id.action_share);
        assertEquals(activity.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());

        // In selection mode a plain tap toggles a cell, unlike the long taps used elsewhere.
        grid(activity, 0).getChildAt(0).findViewById(R.id.llActItem).performClick();
        grid(activity, 0).getChildAt(1).findViewById(R.id.llActItem).performClick();
        menu(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The stream list keeps the grid's order, the newer a before b.
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private static boolean loaded(GalleryActivity a, int page) {
        // A page counts as loaded once its loading view is gone.
        return page(a, page).loadingView.getVisibility() == View.GONE;
    }

    /** On the host's own AsyncTask threads, each fresh Duplicates page shows one item per group of equal files with the group's size. */
    @Test
    public void duplicatesTabGroupsEqualFiles() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(null);
        write(IMG + "a.jpg", 100, 1, 2);
        // Sent/a.jpg equals a.jpg in size and fill, forming a group of two; b, b2 and Sent/b form
        // a group of three.
        write(IMG + "Sent/a.jpg", 100, 1, 2);
        write(IMG + "b.jpg", 50, 2, 1);
        write(IMG + "b2.jpg", 50, 2, 1);
        write(IMG + "Sent/b.jpg", 50, 2, 1);
        // c.jpg matches a.jpg in size but not content, and u.jpg matches nothing, so neither
        // appears.
        write(IMG + "c.jpg", 100, 3, 3);
        write(IMG + "u.jpg", 70, 4, 3);
        // Ten fresh activities on the real executor, so a result that depends on thread timing
        // would fail in some run.
        for (int run = 0; run < 10; run++) {
            GalleryActivity activity = open(1);
            // Waits for both the Received and Sent pages before opening the Duplicates page.
            TestFiles.idleUntil(() -> loaded(activity, 0) && loaded(activity, 1));
            activity.viewPager.setCurrentItem(2);
            TestFiles.idleUntil(() -> loaded(activity, 2));

            RecyclerView duplicates = grid(activity, 2);
            assertEquals(2, duplicates.getChildCount());
            String[] seen = new String[2];
            for (int i = 0; i < 2; i++) {
                View cell = duplicates.getChildAt(i);
                assertEquals(View.VISIBLE, cell.findViewById(R.id.doublonIcon).getVisibility());
                // The doublonIcon text holds the group's file count.
                seen[i] = text(cell, R.id.sizeInfos) + " x" + text(cell, R.id.doublonIcon);
            }
            // Groups follow file time: the 100-byte group has time 2 and comes before the 50-byte
            // group with time 1.
            assertArrayEquals(new String[]{"100 B x2", "50 B x3"}, seen);
        }
    }

    /** Deleting a duplicate group keeps exactly one file with keep-one checked, none without. */
    @Test
    public void deleteDuplicatesWithAndWithoutKeepOne() throws Exception {
        File[] kept = {write(IMG + "a.jpg", 100, 1, 2), write(IMG + "Sent/a.jpg", 100, 1, 2),
                write(IMG + "a2.jpg", 100, 1, 2)};
        File[] gone = {write(IMG + "b.jpg", 50, 2, 1), write(IMG + "Sent/b.jpg", 50, 2, 1)};
        GalleryActivity activity = open(1);
        activity.viewPager.setCurrentItem(2);

        // Cell 0 of the Duplicates page is the newer 100-byte group.
        longTap(activity, 2, 0);
        menu(activity, R.id.action_delete);
        // Checking keep one before confirming must leave exactly one of the three equal files.
        ShadowDialog.getLatestDialog().findViewById(R.id.cb_keepone).performClick();
        answer(R.id.delete_yes);
        assertEquals(1, Arrays.stream(kept).filter(File::exists).count());

        // With one file left, the 100-byte group is no longer a duplicate, so cell 0 is now the
        // 50-byte group.
        longTap(activity, 2, 0);
        menu(activity, R.id.action_delete);
        // The box is visible again but left unchecked this time, so every file of the group is
        // deleted.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.cb_keepone).getVisibility());
        answer(R.id.delete_yes);
        assertFalse(gone[0].exists() || gone[1].exists());
    }
}
