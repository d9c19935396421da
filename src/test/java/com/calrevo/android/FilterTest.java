package com.calrevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calrevo.android.model.Filter;
import com.calrevo.android.task.FileUploader;
import com.calrevo.android.util.MediaUtil;
import com.calrevo.android.views.FilterController;
import com.calrevo.android.views.ImagePagerController;
import com.calrevo.android.views.ScalableImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class FilterTest extends AppTest {
  private void apply(int index) throws InterruptedException {
    thumbnail(item(index)).performClick();
    waitUntil(() -> item(index).getCheckBox().getVisibility() == View.VISIBLE);
  }

  @Test
  public void appliedFilterIsSavedCheckedAndShownInThePager() throws Exception {
    launchLoaded();
    apply(1);
    assertEquals(1, pictureCount());
    File result = MediaUtil.getAppPicturesDir(activity).listFiles()[0];
    int pixel = BitmapFactory.decodeFile(result.getPath()).getPixel(10, 10);
    assertEquals((pixel >> 16) & 0xff, pixel & 0xff, 8); // grey: red and blue alike
    ViewPager pager = activity.findViewById(R.id.pager);
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());
    assertEquals("名画相机使用小贴士", shadowOf(latestDialog()).getTitle().toString());

    apply(2);
    assertEquals("怀旧已保存到手机相册", ShadowToast.getTextOfLatestToast());
    assertEquals(2, pager.getCurrentItem());
  }

  @Test
  public void aCancelledFilterCanBeAppliedAgain() throws Exception {
    launchLoaded();
    thumbnail(item(1)).performClick();
    ImagePagerController pager = ReflectionHelpers.getField(activity, "pagerController");
    pager.cancelAll();
    View spinner = ((ViewGroup) item(1).getChildAt(0)).getChildAt(1);
    waitUntil(() -> spinner.getVisibility() == View.GONE);
    apply(1);
  }

  @Test
  public void unknownFilterEndsInTheFailureToast() throws Exception {
    launchLoaded();
    FilterController unknown = new FilterController(activity, new Filter("oil", "油画", null));
    thumbnail(unknown.getItemView()).performClick();
    waitUntil(() -> "网络或服务器不给力，请稍后再试啦".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.GONE, unknown.getItemView().getCheckBox().getVisibility());
  }

  @Test
  public void tapTogglesTheBarsAndDoubleTapZooms() throws Exception {
    launchLoaded();
    apply(1);
    ScalableImageView image = activity.findViewById(R.id.pager).findViewById(R.id.image_page);
    tap(image);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.INVISIBLE, activity.topBar.getVisibility());
    assertEquals(View.INVISIBLE, activity.controlLayout.getVisibility());
    tap(image);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, activity.topBar.getVisibility());

    float fitted = image.getScale();
    tap(image);
    tap(image);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(image.getScale() > fitted * 1.5f);
    assertEquals(View.VISIBLE, activity.topBar.getVisibility());
    tap(image);
    tap(image);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(fitted, image.getScale(), 0.01f);
  }

  @Test
  public void imageSetAfterTheFirstLayoutIsStillFittedToWidth() throws Exception {
    launchLoaded();
    ScalableImageView image = new ScalableImageView(activity);
    activity.addContentView(image, new ViewGroup.LayoutParams(300, 400));
    idle();
    image.setImageBitmap(Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888));
    idle();
    assertEquals(2.0f, image.getScale(), 0.01f);
  }

  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void shareCopiesOnceOpensTheChooserAndReportsTheStyle() throws Exception {
    launchLoaded();
    thumbnail(item(0)).performClick();
    activity.findViewById(R.id.share_button).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(MediaUtil.getAppPicturesDir(activity), new File(stream.getPath()).getParentFile());
    assertEquals(1, pictureCount());

    activity.findViewById(R.id.share_button).performClick();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(1, pictureCount());
    waitUntil(() -> "original".equals(server.shared.get(FileUploader.getInstance().getFileId())));
  }

  @Test
  public void closingCancelsARunningFilter() throws Exception {
    launchLoaded();
    thumbnail(item(1)).performClick();
    controller.pause().stop().destroy();
    Thread.sleep(2500);
    idle();
    assertEquals(View.GONE, item(1).getCheckBox().getVisibility());
    assertEquals(0, pictureCount());
    assertEquals("可能需要数分钟时间，请耐心等待", ShadowToast.getTextOfLatestToast());
  }
}
