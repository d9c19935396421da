/*
 * Runs the shared FileUploader's upload off the UI thread and hands a Boolean to onUploadResult,
 * an empty protected hook for subclasses.
 */
package com.calrevo.android.task;

import android.app.Activity;
import android.os.AsyncTask;

public class UploadTask extends AsyncTask<Void, Void, Boolean> {
  private Activity activity;
  private String host;

  public UploadTask(Activity activity, String host) {
    this.activity = activity;
    this.host = host;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    return upload(params);
  }

  @Override
  protected void onPostExecute(Boolean succ) {
    onUploadResult(succ);
  }

  protected Boolean upload(Void... params) {
    try {
      // Only an exception makes this return false; the boolean that upload returns is not used.
      FileUploader.getInstance().upload(activity, host);
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  protected void onUploadResult(Boolean succ) {

  }
}
