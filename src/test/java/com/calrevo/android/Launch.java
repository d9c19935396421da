package com.calrevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrevo.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start under Robolectric, the Android host here: the launcher creates MainActivity
 * for a user who allowed camera, storage and internet, against the server that is running
 * (README). Writes the window to target/launch.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
  @Test
  public void start() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout strip = activity.findViewById(R.id.filter_list);
    // Idle the main looper until the start-up tasks and the thumbnails are done, for 30 s at most.
    for (int i = 0; i < 300 && !(idle() && thumbnailsShown(strip)); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File png = new File("target/launch.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + png);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog) {
        System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
            + shadowOf((AlertDialog) dialog).getMessage());
      }
    }
    for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
      System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
    }
  }

  private static boolean idle() {
    return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
  }

  private static boolean thumbnailsShown(LinearLayout strip) {
    if (strip.getChildCount() < 2) {
      return false;
    }
    for (int i = 0; i < strip.getChildCount(); i++) {
      ImageView thumbnail = (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) strip.getChildAt(i))
          .getChildAt(0)).getChildAt(0);
      if (thumbnail.getDrawable() == null) {
        return false;
      }
    }
    return true;
  }
}
