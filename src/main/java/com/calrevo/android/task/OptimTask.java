/*
 * Asks the server in the background to apply one filter to a previously uploaded file, named by
 * fileId and filterId. doInBackground builds a /system/optim URL from those ids plus the user id,
 * app store, SDK level, app version and device model, and sends it through HttpClient.
 * onPostExecute passes the response on the UI thread to onOptimized, an empty protected hook that
 * subclasses can override.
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

import java.lang.reflect.Type;
import java.net.URLEncoder;

public class OptimTask extends AsyncTask<Void, Void, Response<String>> {
  private MainActivity activity;
  private String host;
  private String fileId;
  private String filterId;

  public OptimTask(MainActivity activity, String host,
                   String fileId, String filterId) {
    this.activity = activity;
    this.host = host;
    this.fileId = fileId;
    this.filterId = filterId;
  }

  @Override
  protected Response<String> doInBackground(Void... params) {
    return optimize(params);
  }

  @Override
  protected void onPostExecute(Response<String> result) {
    onOptimized(result);
  }

  protected Response<String> optimize(Void... params) {
    try {
      Type type = new TypeToken<Response<String>>(){}.getType();
      // Only the device model is URL-encoded; the ids, store name and version are appended as they
      // are.
      String url = host + "/system/optim?userId=" + UserManager.getInstance(activity).getUserIdentity() +
        "&fileId=" + fileId + "&filterId=" + filterId +
        "&appStore=" + activity.getString(R.string.app_store) +
        "&devVersion=" + android.os.Build.VERSION.SDK_INT +
        "&appVersion=" + AboutDialog.getVersionName(activity) +
        "&devModel=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
      return HttpClient.request(UserManager.getInstance(activity).getUserIdentity(), url, 30000, type);
    } catch (Exception e) {
      // Any exception, from encoding or the request, becomes a failed Response with code ABORTED
      // and an empty message, so onOptimized still gets a response object.
      return new Response<String>(false, Code.ABORTED, "", null);
    }
  }

  protected void onOptimized(Response<String> response) {

  }
}
