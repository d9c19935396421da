/*
 * Fetches custom About text from the server's /system/about endpoint in the background, sending
 * the user id and device details as query parameters. On the UI thread applyAbout stores the
 * response message in AboutDialog.customAboutText, but only when the response reports success.
 * Because the field is static, the text stays in place for later dialogs.
 */
package com.calrevo.android.task;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.calrevo.android.R;
import com.calrevo.android.activities.MainActivity;
import com.calrevo.android.model.Code;
import com.calrevo.android.model.Response;
import com.calrevo.android.util.HttpClient;
import com.calrevo.android.views.AboutDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public class SystemAboutTask extends AsyncTask<Void, Void, Response> {
  private MainActivity activity;
  private String host;

  public SystemAboutTask(MainActivity activity, String host) {
    this.activity = activity;
    this.host = host;
  }

  @Override
  protected Response doInBackground(Void... params) {
    return fetchAbout(params);
  }

  @Override
  protected void onPostExecute(Response result) {
    applyAbout(result);
  }

  protected Response fetchAbout(Void... params) {
    try {
      Type type = new TypeToken<Response>(){}.getType();
      String url = host + "/system/about?userId=" + UserManager.getInstance(activity).getUserIdentity() +
        "&appStore=" + activity.getString(R.string.app_store) +
        "&devVersion=" + android.os.Build.VERSION.SDK_INT +
        "&appVersion=" + AboutDialog.getVersionName(activity) +
        "&devModel=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
      return HttpClient.request(UserManager.getInstance(activity).getUserIdentity(), url, 30000, type);
    } catch (IOException e) {
      return new Response(false, Code.ABORTED,
        "网络或服务器不给力，请稍候再试啦", null);
    }
  }

  protected void applyAbout(Response response) {
    try {
      // A null or failed response leaves any earlier customAboutText unchanged.
      if (response != null && response.isSucc()) {
        AboutDialog.customAboutText = response.getMess();
      }
    } catch (Exception ex) {

    }
  }
}
