/*
 * Checks under Robolectric that the top-level screen, started with the same MAIN/LAUNCHER intent a
 * launcher sends, does not show the Up affordance.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

  /**
   * An explicit intent naming this package and the screen class, carrying the launcher action and
   * category.
   */
  private static Intent launch(Class<?> screen) {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.elravia.super_music_touer_el_jana", screen.getName());
  }

  @Test
  public void theParentScreenItselfShowsNoUp() {
    // Going Up from the other screens is tested with each screen (ScreenTestSupport.assertUpGoesToAudio592398).
    Audio592398 parent = Robolectric.buildActivity(Audio592398.class, launch(Audio592398.class)).create().get();
    // Masking with DISPLAY_HOME_AS_UP isolates that bit: 0 means Up is off, whatever other display
    // options are set.
    assertEquals(0, parent.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
  }
}
