/*
 * Queries the server's /system/version endpoint with the same user and device parameters as the
 * other system tasks. The request runs in doInBackground, and showVersion then displays the
 * server's message as a short toast on the UI thread. Failures produce an empty message, so
 * nothing is shown for them.
 */
package com.calrevo.android.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.calrevo.android.R;
import com.calrevo.android.activities.MainActivity;
import com.calrevo.android.model.Code;
import com.calrevo.android.model.Response;
import com.calrevo.android.util.HttpClient;
import com.calrevo.android.views.AboutDialog;

import java.lang.reflect.Type;
import java.net.URLEncoder;

public class SystemVersionTask extends AsyncTask<Void, Void, Response<String>> {
  private MainActivity activity;
  private String host;

  public SystemVersionTask(MainActivity activity, String host) {
    this.activity = activity;
    this.host = host;
  }

  @Override
  protected Response<String> doInBackground(Void... params) {
    return fetchVersion(params);
  }

  @Override
  protected void onPostExecute(Response<String> result) {
    showVersion(result);
  }

  protected Response<String> fetchVersion(Void... params) {
    try {
      Type type = new TypeToken<Response<String>>(){}.getType();
      String url = host + "/system/version?userId=" + UserManager.getInstance(activity).getUserIdentity() +
        "&appStore=" + activity.getString(R.string.app_store) +
        "&devVersion=" + android.os.Build.VERSION.SDK_INT +
        "&appVersion=" + AboutDialog.getVersionName(activity) +
        "&devModel=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
      return HttpClient.request(UserManager.getInstance(activity).getUserIdentity(), url, 30000, type);
    } catch (Exception e) {
      // Any exception yields an empty message, which showVersion treats as nothing to show.
      return new Response<String>(false, Code.ABORTED, "", null);
    }
  }

  protected void showVersion(Response<String> response) {
    // The toast depends only on a non-null, non-empty message; isSucc is not checked, so a failed
    // response that carries text still shows it.
    if (response != null && response.getMess() != null && !"".equals(response.getMess())) {
      Toast.makeText(activity, response.getMess(), Toast.LENGTH_SHORT).show();
    }
  }
}
