/*
 * Process-wide singleton tracking one file to send to the server and whether sending it is in
 * progress or done. prepare sets a new file with a random id and clears both flags; upload sends
 * it and sets uploaded on success, so later calls return true without sending again; markUploaded
 * records a file already on the server under a given id. Every state-changing method is
 * synchronized on the instance, so prepare waits until a running upload returns.
 */
package com.calrevo.android.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.calrevo.android.model.Response;
import com.calrevo.android.util.HttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.UUID;

public class FileUploader {
  private File file;
  private boolean uploading;
  private boolean uploaded;
  private String fileId;

  private static FileUploader instance;

  public static synchronized FileUploader getInstance() {
    if (instance == null) {
      instance = new FileUploader();
    }
    return instance;
  }

  public File getFile() {
    return file;
  }

  public synchronized void markUploaded(File file, String fileId) {
    this.uploading = false;
    this.uploaded = true;
    this.file = file;
    this.fileId = fileId;
  }

  public synchronized void prepare(File file) {
    this.uploading = false;
    this.uploaded = false;
    this.file = file;
    // Each prepare call creates a new UUID, so preparing the same file again still gives a
    // distinct fileId.
    this.fileId = UUID.randomUUID().toString();
  }

  public synchronized String getFileId() {
    return fileId;
  }

  public synchronized boolean upload(Activity activity, String host) throws IOException {
    try {
      // Nothing to do while an upload is running or after it has succeeded
      if (uploading || uploaded) {
        return true;
      } else {
        uploading = true;
      }

      UserManager userManager = UserManager.getInstance(activity);
      Type type = new TypeToken<Response>(){}.getType();
      // Calling upload before prepare or markUploaded sends a null file and the text null as
      // fileId.
      Response<String> response = HttpClient.request(UserManager.getInstance(activity).getUserIdentity(),
        file, host + "/file/upload?userId=" + userManager.getUserIdentity() + "&fileId=" + getFileId(), type);
      if (!response.isSucc()) {
        // A failed response returns false with uploaded still false, so the next call sends again;
        // IOException propagates to the caller.
        return false;
      }
      this.uploaded = true;
    } finally {
      // Runs on every exit, including the early return and exceptions, so uploading is never left
      // set.
      this.uploading = false;
    }

    return true;
  }
}
