package com.mirerel.cleanerforwhatsapp.w4b;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainActivityTest {

    @Before
    public void setUp() {
        TestFiles.runTasksInline();
    }

    private static String row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.menuList);
        return ((TextView) list.getChildAt(position).findViewById(R.id.menuName)).getText() + ": "
                + ((TextView) list.getChildAt(position).findViewById(R.id.sizeInfos)).getText();
    }

    @Test
    public void mainScreenShowsNineCategoriesWithCountAndSize() throws Exception {
        TestFiles.write("Media/WhatsApp Business Images/a.jpg", 1024, 1);
        TestFiles.write("Media/WhatsApp Business Images/Sent/b.jpg", 512, 2);
        TestFiles.write("Databases/msgstore.db.crypt12", 2048, 3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestFiles.idle();

        RecyclerView list = activity.findViewById(R.id.menuList);
        assertEquals(9, list.getChildCount());
        assertEquals("Images: 2 files, 1.5 kB", row(activity, 0));
        assertEquals("Videos: Empty", row(activity, 1));
        assertEquals("Databases: 1 file, 2 kB", row(activity, 8));
    }
}
