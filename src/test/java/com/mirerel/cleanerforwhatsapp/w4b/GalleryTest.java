/*
 * Robolectric tests of GalleryActivity, the paged grid that lists one category's received files on
 * page 0 and its Sent subfolder on page 1. Each test writes files under the media tree through
 * TestFiles, starts the activity with a type extra, and calls TestFiles.idle so pending loads are
 * delivered before it asserts. The helpers reach the pager's fragments by tag and read their
 * adapters, grids and the toolbar menu directly, so a test must call start, or set activity from
 * its own controller, before using them. The sizes and timestamps given to the files decide the
 * order and the labels the assertions expect.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.fragment.RequestManagerFragment;
import com.mirerel.cleanerforwhatsapp.w4b.model.CleanItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class GalleryTest {
    /**
     * Relative folder of the Images category; the Sent page reads its Sent subfolder.
     */
    private static final String IMG = "Media/WhatsApp Business Images/";
    /**
     * Set by start or by a test's own controller; every helper below reads it.
     */
    private GalleryActivity activity;

    @Before
    public void setUp() {
        TestFiles.runTasksInline();
    }

    /**
     * Builds the activity through create, start and resume with the category type and a display
     * name, then idles so both pages have loaded; these tests use type 1 with the Images folder
     * and type 3 with the Audio folder.
     */
    private void start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("type", type).putExtra("name", "Images");
        activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        TestFiles.idle();
    }

    /**
     * The pager registers each page under the tag android:switcher:<container id>:<position>, so
     * position 0 is the received page and 1 the Sent page; the result is null for a page that was
     * never created.
     */
    private GalleryActivity.GalleryFragment page(int position) {
        return (GalleryActivity.GalleryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
    }

    private View cell(int position) {
        // Always reads page 0's grid, so position indexes that page's laid-out children and never
        // the Sent page.
        RecyclerView grid = page(0).getView().findViewById(R.id.galleryGrid);
        return grid.getChildAt(position).findViewById(R.id.llActItem);
    }

    private List<String> titles(int position) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's list directly, which gives the current order without waiting for a
        // layout pass.
        for (CleanItem item : page(position).adapter.items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void menu(int id) {
        // Triggers the toolbar item as if the user chose it, then idles so any reload it starts
        // completes.
        activity.toolbar.getMenu().performIdentifierAction(id, 0);
        TestFiles.idle();
    }

    private static File file(String path, int size, long modified) throws Exception {
        // The timestamp is set after writing, since the orders under test compare lastModified
        // values.
        File file = TestFiles.write(path, size, 1);
        file.setLastModified(modified);
        return file;
    }

    private static File png(String path) throws Exception {
        File png = TestFiles.file(path);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40 by 30 PNG, unlike the filler bytes from TestFiles.write, so a thumbnail
            // can be decoded from it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static void awaitDrawable(ImageView view) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all, idling after each sleep so a
        // finished thumbnail reaches the view; the assert fails if none arrived.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            TestFiles.idle();
        }
        assertNotNull(view.getDrawable());
    }

    /** Files show as cells with size and thumbnail (audio: icon); an empty page shows its text. */
    @Test
    public void gridShowsThumbnailsAndSizes() throws Exception {
        // The PNG is newer (2,000,000 against 1,000,000), so it is expected in cell 0 and b.jpg in
        // cell 1.
        File png = png(IMG + "a.png");
        png.setLastModified(2_000_000);
        file(IMG + "b.jpg", 1536, 1_000_000);
        start(1);

        RecyclerView grid = page(0).getView().findViewById(R.id.galleryGrid);
        assertEquals(2, grid.getChildCount());
        // 1536 bytes divided by 1024 gives the 1.5 kB label.
        assertEquals("1.5 kB", ((TextView) cell(1).findViewById(R.id.sizeInfos)).getText().toString());
        awaitDrawable(cell(0).findViewById(R.id.imgFile));
        // Nothing was written under Sent, so page 1 shows its empty text.
        assertEquals(View.VISIBLE, page(1).getView().findViewById(R.id.nothing).getVisibility());

        TestFiles.write("Media/WhatsApp Business Audio/v.m4a", 10, 1);
        // Restarts on the Audio folder with type 3; the cell must still receive a drawable.
        start(3);
        awaitDrawable(cell(0).findViewById(R.id.imgFile));
    }

    /** Thumbnails come through one RequestManagerFragment, also after a rotation, until destroy. */
    @Test
    public void loaderFragmentFollowsTheGalleryLifecycle() throws Exception {
        png(IMG + "a.png");
        file(IMG + "b.png", 10, 1_000_000);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("type", 1)).setup();
        // Two passes: the first checks the activity from setup, the second the one built by the
        // first recreate; the recreate at the end of the second pass is only torn down.
        for (int rotation = 0; rotation < 2; rotation++) {
            activity = controller.get();
            TestFiles.idle();
            awaitDrawable(cell(0).findViewById(R.id.imgFile));
            // Exactly one such fragment must exist, so a recreate must not leave a second one
            // behind.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof RequestManagerFragment).count());
            controller.recreate();
        }
        controller.pause().stop().destroy();
    }

    /** Leaving before the pages have loaded cancels their loads; coming back loads them. */
    @Test
    public void loadCancelledOnLeavingRunsOnReturn() throws Exception {
        file(IMG + "a.jpg", 10, 1_000_000);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("type", 1)).setup();
        activity = controller.get();
        // There is no idle between setup and pause, so the page is left before its load is
        // delivered; restart and resume must load it again for the asserts to pass.
        controller.pause().stop().restart().resume();
        TestFiles.idle();
        assertEquals(View.GONE, page(0).loadingView.getVisibility());
        assertEquals(asList("a.jpg"), titles(0));
    }

    /** Sort dialog offers four orders with the stored one checked; a choice is stored and reorders. */
    @Test
    public void sortDialogStoresChoiceAndReloads() throws Exception {
        // Stored sort 3 is smallest first, so small.jpg (10 bytes) is expected before big.jpg (20
        // bytes).
        prefs().edit().putString("sort", "3").commit();
        file(IMG + "small.jpg", 10, 2_000_000);
        file(IMG + "big.jpg", 20, 1_000_000);
        start(1);
        assertEquals(asList("small.jpg", "big.jpg"), titles(0));

        menu(R.id.action_sort);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, list.getCount());
        assertEquals("Newest first", list.getAdapter().getItem(0));
        assertEquals("Largest first", list.getAdapter().getItem(3));
        // The checked position is the stored value minus one: sort 3 is item 2.
        assertEquals(2, list.getCheckedItemPosition());
        // Item 3 is Largest first; it must be stored as "4" and put big.jpg first.
        list.performItemClick(list.getChildAt(3), 3, 3);
        TestFiles.idle();

        assertEquals("4", prefs().getString("sort", null));
        assertEquals(asList("big.jpg", "small.jpg"), titles(0));
    }

    /** Long tap, tap, Select and Select all select cells with a count and size summary; Back leaves. */
    @Test
    public void selectionModeAndSummary() throws Exception {
        // 1024 and 512 bytes, so the summary sums to 1.5 kB; a.jpg is newer and is expected in
        // cell 0.
        file(IMG + "a.jpg", 1024, 2_000_000);
        file(IMG + "b.jpg", 512, 1_000_000);
        start(1);

        cell(0).performLongClick();
        // A second long tap before the grid is laid out again has no position and is ignored.
        cell(1).performLongClick();
        TestFiles.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarSelection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        // Only the first long tap counted: a.jpg, 1024 bytes, shows as 1 kB.
        assertEquals("1 selected (1 kB)", activity.selectAllBox.getText().toString());
        cell(1).performClick();
        // In selection mode a plain tap adds the cell: 1024 + 512 = 1536 bytes, shown as 1.5 kB.
        assertEquals("2 selected (1.5 kB)", activity.selectAllBox.getText().toString());

        // Back leaves selection mode, swaps the toolbars back and clears the selection.
        activity.onBackPressed();
        TestFiles.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarSelection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(0, page(0).adapter.getSelectedItems().size());

        // Select enters the mode with nothing selected; Back leaves it again before Select all is
        // tried.
        menu(R.id.action_select);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarSelection).getVisibility());
        activity.onBackPressed();
        menu(R.id.action_selectall);
        assertEquals(2, page(0).adapter.getSelectedItems().size());
        assertEquals("2 selected (1.5 kB)", activity.selectAllBox.getText().toString());
    }

    /** A tap opens the file through the FileProvider; a file outside its root shows a toast instead. */
    @Test
    public void tapOpensFileThroughProvider() throws Exception {
        file(IMG + "a.jpg", 100, 2_000_000);
        // A temporary file outside the media tree; b.jpg becomes a symbolic link to it, so that
        // path resolves outside the provider's root.
        File outside = File.createTempFile("outside", ".jpg");
        outside.deleteOnExit();
        Files.write(outside.toPath(), new byte[10]);
        // Set on the target, since lastModified follows the link; being older, b.jpg lands in cell
        // 1.
        outside.setLastModified(1_000_000);
        Files.createSymbolicLink(TestFiles.file(IMG + "b.jpg").toPath(), outside.toPath());
        start(1);

        cell(0).performClick();
        // Outside selection mode a tap starts a viewer, and the intent must carry a content URI
        // from the app's provider with read permission granted.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.mirerel.cleanerforwhatsapp.w4b.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        cell(1).performClick();
        // The linked file cannot be shared through the provider, so a toast appears and no
        // activity is started.
        assertEquals(activity.getString(R.string.proper_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Received lists only non-empty top-level files with a lower-case known extension; Sent its subfolder. */
    @Test
    public void receivedAndSentFilters() throws Exception {
        // Of the four top-level files only a.jpg qualifies: IMG.JPG has an upper-case extension,
        // noext has none, and empty.png has zero bytes.
        TestFiles.write(IMG + "a.jpg", 10, 1);
        TestFiles.write(IMG + "IMG.JPG", 10, 1);
        TestFiles.write(IMG + "noext", 10, 1);
        TestFiles.write(IMG + "empty.png", 0, 1);
        // A file in Sent appears only on page 1, never among the received files.
        TestFiles.write(IMG + "Sent/s.jpg", 10, 1);
        start(1);

        assertEquals(asList("a.jpg"), titles(0));
        assertEquals(asList("s.jpg"), titles(1));
    }

    /** Sort values 1 to 4 order the page newest, oldest, smallest and largest first. */
    @Test
    public void sortOrders() throws Exception {
        file(IMG + "a.jpg", 20, 1_000_000);
        file(IMG + "b.jpg", 10, 3_000_000);
        file(IMG + "c.jpg", 30, 2_000_000);
        // Sizes a=20, b=10, c=30 and times a=1M, b=3M, c=2M give newest b,c,a; oldest a,c,b;
        // smallest b,a,c; largest c,a,b.
        String[] expected = {"b.jpg,c.jpg,a.jpg", "a.jpg,c.jpg,b.jpg", "b.jpg,a.jpg,c.jpg", "c.jpg,a.jpg,b.jpg"};
        for (int sort = 1; sort <= 4; sort++) {
            // Written before each start, so each freshly built activity loads with that order.
            prefs().edit().putString("sort", "" + sort).commit();
            start(1);
            assertEquals(expected[sort - 1], String.join(",", titles(0)));
        }
    }
}
