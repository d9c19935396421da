package com.calrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calrevo.android.task.FileUploader;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class StartTest extends AppTest {
  @Test
  public void startShowsDefaultPictureFiltersAndWelcome() throws Exception {
    launchLoaded();
    String[] names = {"原图", "黑白", "怀旧", "反色"};
    for (int i = 0; i < names.length; i++) {
      assertEquals(names[i], ((TextView) item(i).getChildAt(1)).getText().toString());
    }
    assertEquals(View.VISIBLE, item(0).getCheckBox().getVisibility());
    assertTrue(serverHasFile());

    View welcome = activity.findViewById(R.id.welcome_background);
    assertEquals(View.VISIBLE, welcome.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.INVISIBLE, welcome.getVisibility());
    assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("欢迎使用"));
  }

  @Test
  public void deniedPermissionsDialogClosesTheApp() {
    launch(false);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(99, request.requestCode);
    assertEquals(3, request.requestedPermissions.length);

    int denied = PackageManager.PERMISSION_DENIED;
    activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{denied, denied, denied});
    AlertDialog dialog = latestDialog();
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void serverDownOffersRetryForTheDefaultPicture() throws Exception {
    server.stop();
    launch(true);
    waitUntil(() -> latestDialog() != null);
    assertEquals("重试", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

    server = startServer("1.0");
    click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    waitUntil(() -> strip.getChildCount() == 4);
  }

  @Test
  public void cachedPictureIsReusedForAnHourAndFilterListOffersRetry() throws Exception {
    File cached = writeJpeg(new File(app.getCacheDir(), "cached.jpg"), 64, 48);
    cache(cached, System.currentTimeMillis() - 3599_000L);
    server.stop();
    launch(true);
    // the cached picture needs no server, the filter list does
    waitUntil(() -> latestDialog() != null);
    assertEquals("cached-name", FileUploader.getInstance().getFileId());
    assertEquals(cached, FileUploader.getInstance().getFile());
    assertEquals(1, strip.getChildCount());

    server = startServer("1.0");
    click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    waitUntil(() -> strip.getChildCount() == 4);
    controller.pause().stop().destroy();

    // an hour old: downloaded again
    cache(cached, System.currentTimeMillis() - 3600_000L);
    launchLoaded();
    assertNotEquals("cached-name", FileUploader.getInstance().getFileId());
    assertTrue(serverHasFile());
  }

  private void cache(File file, long time) {
    app.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
        .putString("defaultPictureFileName", "cached-name")
        .putString("defaultPictureFilePath", file.getAbsolutePath())
        .putLong("time", time).commit();
  }

  @Test
  public void versionNoticeShowsOnlyWhenTheServerHasANewerVersion() throws Exception {
    launchLoaded();
    assertEquals(0, ShadowToast.shownToastCount());
    controller.pause().stop().destroy();

    server.stop();
    server = startServer("1.1");
    launchLoaded();
    assertEquals("名画相机有新版本 1.1 啦，快去更新吧", ShadowToast.getTextOfLatestToast());
  }
}
