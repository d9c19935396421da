package com.calrevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class AboutTest extends AppTest {
  @Test
  public void aboutShowsServerTextVersionAndEmailAndOpensTheAgreement() throws Exception {
    launchLoaded();
    activity.findViewById(R.id.about_button).performClick();
    AlertDialog about = latestDialog();
    View view = shadowOf(about).getView();
    assertEquals("名画相机把你的照片变成名画风格。服务器版本 1.0。", text(view, R.id.about_text_view));
    assertEquals("1.0", text(view, R.id.version_text_view));
    assertEquals(app.getString(R.string.email), text(view, R.id.email_text_view));

    click(about, AlertDialog.BUTTON_NEUTRAL);
    acceptAgreement();
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }
}
