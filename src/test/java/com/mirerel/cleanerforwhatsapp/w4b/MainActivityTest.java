/*
 * Robolectric tests of MainActivity's category list: nine rows, each with a name, a count-and-size
 * line and a check box, plus a clear button shown while any box is checked. Tests write files
 * under the media tree with TestFiles, build the activity, idle so counting finishes, and then
 * read rows by position in the RecyclerView. Row 0 is Images, row 1 Videos and row 8 Databases.
 * The row helper is also used by PreferencesActivityTest to check the relaunched screen.
 */
package com.mirerel.cleanerforwhatsapp.w4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirerel.cleanerforwhatsapp.media.shared.TaskReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainActivityTest {

    @Before
    public void setUp() {
        TestFiles.runTasksInline();
    }

    /**
     * Reads a child of a laid-out row, so the position must be on screen; at the class's 1000 dp
     * height all nine rows are laid out.
     */
    private static View view(MainActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.menuList);
        return list.getChildAt(position).findViewById(id);
    }

    /**
     * Package-private so PreferencesActivityTest can reuse it; yields for example "Images: 2
     * files, 1.5 kB".
     */
    static String row(MainActivity activity, int position) {
        return ((TextView) view(activity, position, R.id.menuName)).getText() + ": "
                + ((TextView) view(activity, position, R.id.sizeInfos)).getText();
    }

    private static CheckBox box(MainActivity activity, int position) {
        return (CheckBox) view(activity, position, R.id.checkFolder);
    }

    /**
     * Builds and resumes the activity, then idles so every row shows its count.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFiles.idle();
        return activity;
    }

    /** "Calculating…" until the count, then count and size per row; TaskReceiver is told. */
    @Test
    public void mainScreenShowsNineCategoriesWithCountAndSize() throws Exception {
        TestFiles.write("Media/WhatsApp Business Images/a.jpg", 1024, 1);
        TestFiles.write("Media/WhatsApp Business Images/Sent/b.jpg", 512, 2);
        TestFiles.write("Databases/msgstore.db.crypt12", 2048, 3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before the idle, while counting is still pending.
        assertEquals("Images: Calculating…", row(activity, 0));
        TestFiles.idle();

        RecyclerView list = activity.findViewById(R.id.menuList);
        assertEquals(9, list.getChildCount());
        // Images counts the received file and the Sent file: 1024 + 512 bytes = 1.5 kB.
        assertEquals("Images: 2 files, 1.5 kB", row(activity, 0));
        assertEquals("Videos: Empty", row(activity, 1));
        // 2048 bytes is 2 kB, with the singular "file".
        assertEquals("Databases: 1 file, 2 kB", row(activity, 8));
        // Some broadcast must target TaskReceiver, matched by its class name.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> TaskReceiver.class.getName().equals(i.getComponent().getClassName())));
    }

    /** Checked categories are cleaned after the confirmation, the others stay. */
    @Test
    public void clearDeletesCheckedCategories() throws Exception {
        File a = TestFiles.write("Media/WhatsApp Business Images/a.jpg", 1024, 1);
        File b = TestFiles.write("Media/WhatsApp Business Images/Sent/b.jpg", 512, 2);
        File db = TestFiles.write("Databases/msgstore.db.crypt12", 2048, 3);
        File video = TestFiles.write("Media/WhatsApp Business Video/v.mp4", 100, 4);
        MainActivity activity = start();

        // Images and Databases are checked; the Video file must survive the clean.
        box(activity, 0).performClick();
        box(activity, 8).performClick();
        assertEquals(View.VISIBLE, activity.clearButton.getVisibility());
        activity.clearButton.performClick();
        // The clean runs only after the dialog's Yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes).performClick();
        TestFiles.idle();

        assertFalse(a.exists() || b.exists() || db.exists());
        assertTrue(video.exists());
        // 1024 + 512 + 2048 = 3584 bytes, 3.5 kB, the sum of the deleted files only.
        assertEquals("3.5 kB freed", ShadowToast.getTextOfLatestToast());
        assertEquals("Images: Empty", row(activity, 0));
        assertEquals("Databases: Empty", row(activity, 8));
        // After the clean the boxes reset and the button hides again, as INVISIBLE rather than
        // GONE.
        assertFalse(box(activity, 0).isChecked() || box(activity, 8).isChecked());
        assertEquals(View.INVISIBLE, activity.clearButton.getVisibility());
    }

    /** A checked row scrolled away and back is still checked. */
    @Test
    @Config(qualifiers = "w360dp-h250dp")
    public void checkedRowSurvivesScrolling() {
        // At 250 dp high only some rows fit, so scrolling 5000 px down and back takes row 0 off
        // screen and lays it out again.
        MainActivity activity = start();
        box(activity, 0).performClick();
        RecyclerView list = activity.findViewById(R.id.menuList);
        list.scrollBy(0, 5000);
        list.scrollBy(0, -5000);
        assertTrue(box(activity, 0).isChecked());
    }

    /** A row opens its gallery; the Databases row only toggles its box. */
    @Test
    public void rowTapOpensGalleryExceptForDatabases() {
        MainActivity activity = start();

        // Row 1 is Videos: the gallery gets type 2 and the row's name.
        view(activity, 1, R.id.llActItem).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("type", 0));
        assertEquals("Videos", intent.getStringExtra("name"));

        // Databases has no gallery; a tap checks its box instead, which shows the clear button.
        view(activity, 8, R.id.llActItem).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(box(activity, 8).isChecked());
        assertEquals(View.VISIBLE, activity.clearButton.getVisibility());
    }

    /** The options menu's Settings opens PreferencesActivity. */
    @Test
    public void settingsMenuOpensPreferences() {
        MainActivity activity = start();

        Toolbar bar = activity.findViewById(R.id.action_bar);
        // Calls the handler directly with the item from the toolbar registered as action_bar.
        activity.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_settings));

        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A language picked in the settings is applied at start: French rows and button with fr stored. */
    @Test
    public void startAppliesStoredLanguage() {
        // With system_language off, the stored fr must give French labels on start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "fr").putBoolean("system_language", false).commit();
        MainActivity activity = start();

        assertEquals("Vidéos: Vide", row(activity, 1));
        assertEquals("Nettoyer", activity.clearButton.getText().toString());
    }
}
