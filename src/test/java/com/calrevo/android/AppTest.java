package com.calrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrevo.android.activities.MainActivity;
import com.calrevo.android.model.Response;
import com.calrevo.android.task.FileUploader;
import com.calrevo.android.task.UserManager;
import com.calrevo.android.util.HttpClient;
import com.calrevo.android.util.MediaUtil;
import com.calrevo.android.views.FilterController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Runs MainActivity as the launcher does, against the server stand-in on R.string.host's port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
  protected final Application app = RuntimeEnvironment.getApplication();
  protected StandInServer server;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected LinearLayout strip;

  @Before
  public void startServer() throws IOException {
    // the tip dialog shows once a process; each test starts as a fresh one
    ReflectionHelpers.setStaticField(FilterController.class, "tipShown", false);
    server = startServer("1.0");
  }

  @After
  public void stopAll() {
    if (controller != null && !activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }
    server.stop();
  }

  protected StandInServer startServer(String version) throws IOException {
    return new StandInServer(Uri.parse(app.getString(R.string.host)).getPort(), version).start();
  }

  /** Starts MainActivity; granted, as a user who allowed camera, storage and internet. */
  protected void launch(boolean granted) {
    if (granted) {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
          Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    strip = activity.findViewById(R.id.filter_list);
  }

  /** Starts with permissions granted and waits for the original item and the three filters. */
  protected void launchLoaded() throws InterruptedException {
    launch(true);
    waitUntil(() -> strip.getChildCount() == 4);
  }

  /** Idles the main looper while the app's background work runs, 20 s at most. */
  protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected FilterController.FilterItemView item(int index) {
    return (FilterController.FilterItemView) strip.getChildAt(index);
  }

  protected static View thumbnail(ViewGroup item) {
    return ((ViewGroup) item.getChildAt(0)).getChildAt(0);
  }

  protected void saveUser() {
    UserManager.getInstance(activity).saveUserIdentity(activity);
  }

  protected static AlertDialog latestDialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Accepts the agreement dialog on top, which saves the user identity. */
  protected void acceptAgreement() {
    AlertDialog agreement = latestDialog();
    assertEquals("名画相机用户使用协议", shadowOf(agreement).getTitle().toString());
    click(agreement, AlertDialog.BUTTON_POSITIVE);
    assertFalse(UserManager.getInstance(activity).isNewUser(activity));
  }

  protected static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  protected int pictureCount() {
    return MediaUtil.getAppPicturesDir(activity).list().length;
  }

  /** True when the stand-in holds a file under the uploader's fileId: it then accepts a filter. */
  protected boolean serverHasFile() {
    try {
      Response<?> response = HttpClient.request("test", app.getString(R.string.host)
          + "/filter/apply?fileId=" + FileUploader.getInstance().getFileId() + "&filterId=grey", 5000, Response.class);
      return response.isSucc();
    } catch (IOException e) {
      return false;
    }
  }

  protected static File writeJpeg(File file, int width, int height) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }
}
