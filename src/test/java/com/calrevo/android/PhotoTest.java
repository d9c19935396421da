package com.calrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calrevo.android.task.FileUploader;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

public class PhotoTest extends AppTest {
  @Test
  public void newUserAcceptsTheAgreementBeforeTheCamera() throws Exception {
    launchLoaded();
    activity.findViewById(R.id.photo_button).performClick();
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    acceptAgreement();
    activity.findViewById(R.id.photo_button).performClick();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void photoFromTheCameraBecomesTheOriginalAndIsUploaded() throws Exception {
    launchLoaded();
    saveUser();
    activity.findViewById(R.id.photo_button).performClick();
    ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(100, camera.requestCode);
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File photo = writeJpeg(new File(output.getPath()), 2048, 1536);

    shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertBecomesTheOriginal(photo);
  }

  @Test
  public void pictureFromTheAlbumBecomesTheOriginalAndIsUploaded() throws Exception {
    launchLoaded();
    saveUser();
    activity.findViewById(R.id.album_button).performClick();
    ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(200, album.requestCode);
    File picture = writeJpeg(new File(app.getCacheDir(), "picked.jpg"), 2048, 1536);

    shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    assertBecomesTheOriginal(picture);
  }

  /** The original item shows a copy compressed to a 1024 px edge, and the stand-in gets it. */
  private void assertBecomesTheOriginal(File source) throws Exception {
    File compressed = FileUploader.getInstance().getFile();
    assertTrue(compressed.getName().startsWith("temp_"));
    assertEquals(1024, BitmapFactory.decodeFile(compressed.getPath()).getWidth());
    assertTrue(source.exists());
    waitUntil(this::serverHasFile);
    waitUntil(() -> strip.getChildCount() == 4);
    assertEquals("原图", ((TextView) item(0).getChildAt(1)).getText().toString());
  }
}
