/*
 * Smoke-tests the app's entry points. It asks the package manager for every activity answering
 * MAIN/LAUNCHER in this package, builds each through Robolectric to RESUMED, runs the work of the
 * services it started, and writes a PNG of its window. The audio and cache services are bound once
 * before the loop, and all screens share them. Failures are collected per screen rather than
 * stopping at the first, so one run reports every screen that could not start.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: every launcher activity of the merged manifest, through its
 * MAIN/LAUNCHER intent, up to RESUMED; saves a picture of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void everyLauncherScreenStartsAndDraws() throws Exception {
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    // runStartedServices later forwards the player's started commands to this same bound instance.
    AudioService audio = ScreenTestSupport.bindAudioService();
    ScreenTestSupport.bindCacheService();
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
    // setPackage limits the query to this app's activities.
    List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0);
    assertFalse("no launcher activity in the manifest", launchers.isEmpty());
    File dir = new File("target/screens");
    // The test fails here if the directory neither exists nor can be created.
    assertTrue(dir.isDirectory() || dir.mkdirs());
    List<String> failed = new ArrayList<>();
    for (ResolveInfo info : launchers) {
      String name = info.activityInfo.name;
      try {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(pkg, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
            .setup().get();
        // Service work runs after the screen resumes, so lists the screen requested at start are
        // loaded before the picture is taken.
        runStartedServices(audio);
        assertFalse(name + " finished at start", activity.isFinishing());
        if (activity instanceof AppCompatActivity) {
          // Only AppCompatActivity exposes a lifecycle here; other activities are checked only for
          // not finishing.
          assertEquals(Lifecycle.State.RESUMED, ((AppCompatActivity) activity).getLifecycle().getCurrentState());
        }
        // Named by the simple class name: "com.x.Main" gives "Main.png".
        File png = new File(dir, name.substring(name.lastIndexOf('.') + 1) + ".png");
        save(activity.getWindow().getDecorView(), png);
        System.out.println("AppStart: " + name + " resumed; screen saved to " + png.getAbsolutePath());
      } catch (Throwable t) {
        t.printStackTrace();
        failed.add(name + ": " + t);
      }
    }
    assertTrue("screens that could not start: " + failed, failed.isEmpty());
  }

  /**
   * Does the host's part for the services a screen starts: the player's commands reach the bound
   * player, and the work of each started IntentService (the playlist managers, the cache loader)
   * runs, so that a list the screen asks its manager for is there when the picture is taken.
   */
  private static void runStartedServices(AudioService audio) throws Exception {
    // Runs work already posted to the main thread, which may itself start services.
    shadowOf(Looper.getMainLooper()).idle();
    // The loop ends when no started intent is left. The cap of 50 rounds stops services that keep
    // starting one another from looping forever.
    for (int round = 0; round < 50; round++) {
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (intent == null) {
        return;
      }
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        // The round number serves as the start id, so each command gets a distinct one.
        audio.onStartCommand(intent, 0, round);
      } else if (IntentService.class.isAssignableFrom(type)) {
        IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        // onHandleIntent is protected, hence reflection with setAccessible. getDeclaredMethod
        // searches only the concrete class, which must declare it; services of any other kind are
        // taken off the queue without running.
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
      }
      // Delivers whatever the service posted back to the main thread before the next intent is
      // taken.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Draws the window's decor view, laid out at the display size, into a PNG file. */
  private static void save(View decor, File png) throws Exception {
    int w = decor.getWidth(), h = decor.getHeight();
    // A window not yet laid out reports 0, so it is measured and laid out at exactly the display
    // size before drawing.
    if (w == 0 || h == 0) {
      w = decor.getResources().getDisplayMetrics().widthPixels;
      h = decor.getResources().getDisplayMetrics().heightPixels;
      decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, w, h);
    }
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality of 100 has no effect; a false return from compress fails
      // the test.
      assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
    }
  }
}
