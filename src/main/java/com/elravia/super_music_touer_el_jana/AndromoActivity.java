package com.elravia.super_music_touer_el_jana;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: sets the content and the toolbar, reports the toolbar colour once, and
 * takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent to go Up to. */
  public static class ActivityHelper {
    public ActivityHelper() {
    }

    /** True when a class of a's parent list is declared in the manifest and is not a itself. */
    public boolean isParentReachable(AndromoActivity a, String themeFamily) {
      return findParent(a) != null;
    }

    /** The first parent class the manifest declares that is not a's own class, or null. */
    static String findParent(AndromoActivity a) {
      for (String name : a.getParentClassNamesArray()) {
        if (name.equals(a.getClass().getName())) {
          continue;
        }
        try {
          a.getPackageManager().getActivityInfo(new ComponentName(a, name), 0);
          return name;
        } catch (PackageManager.NameNotFoundException e) {
          // not declared: try the next one
        }
      }
      return null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AudioCacheMap.init(getApplicationContext());
    NetworkChecker.init(getApplicationContext());
    setContentView();
    if (isToolbarEnabled()) {
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      if (isParentReachable()) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  /** Reports the toolbar colour once the screen is built; -1 leaves the text colour to the theme. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
  }

  /** Home goes Up: starts the parent screen on top of its task and closes this one. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String parent = item.getItemId() == android.R.id.home ? ActivityHelper.findParent(this) : null;
    if (parent != null) {
      startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Sets the screen's content view. */
  protected abstract void setContentView();

  /** The screen title for analytics; there are none. */
  protected String getActivityTitleForAnalytics() {
    return null;
  }

  /** The screen type for analytics; there are none. */
  protected String getActivityTypeForAnalytics() {
    return null;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /** Whether the toolbar shows Up. */
  protected boolean isParentReachable() {
    return false;
  }

  /** Whether the layout's toolbar is the action bar. */
  protected boolean isToolbarEnabled() {
    return false;
  }

  /** The class names of the screens Up may go to. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /** Called once with the toolbar's background and text colours. */
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
  }

  /** Called when a delayed ad may load; with no ad network nothing calls it here. */
  public void onDelayedAdLoad() {
  }

  /** Adds the base menu items when addBaseItems is set; there are none. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return true;
  }

  /** Sets the toolbar title. */
  public void setToolbarTitle(int resId) {
    setTitle(resId);
  }
}
