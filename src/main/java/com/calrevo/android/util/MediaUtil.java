/*
 * Static helpers for image files: byte copying, locating the app's public Pictures folder,
 * timestamped file names, and downsampled decoding with JPEG re-encoding. compressImage joins
 * these steps. It decodes with sampling toward a 1024-pixel longest edge, writes the bitmap at
 * quality 60 to a uniquely named file in the app cache, and returns that file.
 */
package com.calrevo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.calrevo.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MediaUtil {
  public static void copyFile(File sourceFile, File destFile)
    throws IOException {
    try (InputStream in = new FileInputStream(sourceFile);
         OutputStream out = new FileOutputStream(destFile)) {
      byte[] buf = new byte[1024];
      int len;
      // The loop ends when read returns -1 at end of file; try-with-resources closes both streams
      // even when a read or write fails.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    }
  }

  public static File getAppPicturesDir(Context ctx) {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES), ctx.getString(R.string.app_name));
    // Returns null when the folder is missing and cannot be created, so callers must check for
    // null.
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        mediaStorageDir = null;
      }
    }
    return mediaStorageDir;
  }

  public static String buildFileName(String prefix, String postfix) {
    // Result is prefix, then a yyyyMMdd_HHmmss_SSS_ timestamp, then a random 0 to 9999, then
    // postfix; the random part lowers the chance of clashes within one millisecond.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS_").format(new Date()) +
      new Random().nextInt(10000);
    return prefix + timeStamp + postfix;
  }

  public static int calculateSampleSize(
    BitmapFactory.Options options, int expectedMaxEdge) {
    int sampleSize = 1;
    // A zero or negative expectedMaxEdge turns sampling off and returns 1.
    if (expectedMaxEdge > 0) {
      int height = options.outHeight;
      int width = options.outWidth;
      int maxOriginEdge = Math.max(height, width);
      // Integer division floors the ratio: a 4000x3000 image with edge 1024 gives 4000/1024 = 3,
      // while max(1, ...) keeps images already under the edge at full size.
      sampleSize = Math.max(1, maxOriginEdge / expectedMaxEdge);
    }
    return sampleSize;
  }

  public static Bitmap decodeSampledBitmap(String filePath, int maxEdge) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The first decode fills only outWidth and outHeight without allocating pixels; the second
    // decodes the image using the computed sample size.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);
    options.inSampleSize = calculateSampleSize(options, maxEdge);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(filePath,
      options);
  }

  public static void saveJpeg(Bitmap bitmap, int quality, File destFile)
    throws IOException {
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
      bos.flush();
    }
  }

  public static Bitmap decodeBitmap(String file)
    throws IOException {
    return BitmapFactory.decodeFile(file);
  }

  public static File compressImage(Context ctx, File jpegFile) throws IOException {
    Bitmap bitmap =
      decodeSampledBitmap(jpegFile.getAbsolutePath(), 1024);
    // decodeFile returns null for missing or undecodable files, so that case is turned into an
    // IOException.
    if (bitmap == null) {
      throw new IOException("cannot decode image " + jpegFile);
    }
    File tempFile = new File(ctx.getCacheDir(),
      buildFileName("temp_", ".jpg"));
    // 60 is the JPEG quality on a 0 to 100 scale.
    saveJpeg(bitmap, 60, tempFile);
    return tempFile;
  }
}
