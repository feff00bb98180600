/*
 * Checks the launcher screen against two string arrays that run in parallel. The list must hold
 * one row per class name, and each row must show the title at the same index. Clicking a row must
 * start the activity whose class name sits at that index.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void listsEveryScreenAndOpensThePickedOne() {
    MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
    String[] classes = launcher.getResources().getStringArray(R.array.album_screen_classes);
    String[] titles = launcher.getResources().getStringArray(R.array.album_screen_titles);
    ListView list = (ListView) launcher.findViewById(R.id.list);
    assertEquals(classes.length, list.getCount());
    for (int i = 0; i < classes.length; i++) {
      // Each row is built straight from the adapter with no view to recycle, so its text is what
      // the adapter gives for that index.
      TextView row = (TextView) list.getAdapter().getView(i, null, list);
      assertEquals(titles[i], row.getText().toString());
      list.performItemClick(row, i, i);
      // getNextStartedActivity takes the recorded intent off the queue, so each turn of the loop
      // sees only the start that its own click caused.
      Intent started = shadowOf(launcher).getNextStartedActivity();
      assertEquals(classes[i], started.getComponent().getClassName());
    }
  }
}
