package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

  private static Intent launch(Class<?> screen) {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.elravia.super_music_touer_el_jana", screen.getName());
  }

  @Test
  public void upShowsBelowTheParentAndGoesBackToIt() {
    Audio592398 parent = Robolectric.buildActivity(Audio592398.class, launch(Audio592398.class)).create().get();
    assertEquals(0, parent.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

    Audio592407 child = Robolectric.buildActivity(Audio592407.class, launch(Audio592407.class)).create().get();
    assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    Intent up = shadowOf(child).getNextStartedActivity();
    assertEquals(Audio592398.class.getName(), up.getComponent().getClassName());
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(child.isFinishing());
  }
}
