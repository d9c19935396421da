package com.calrevo.android.util;

import com.calrevo.android.model.Code;
import com.calrevo.android.model.Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's one way to its server. Every request carries the user id as the userId header.
 */
public class HttpClient {
  private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");

  /**
   * GETs the url and parses the JSON reply into type. Error statuses throw IOException.
   */
  public static <T> Response<T> request(String userId, String url, int timeout, Type type)
    throws IOException {
    HttpURLConnection connection = open(userId, url);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    return parse(connection, type);
  }

  /**
   * POSTs the file's bytes as an image/jpeg body and parses the JSON reply into type.
   */
  public static <T> Response<T> request(String userId, File file, String url, Type type)
    throws IOException {
    HttpURLConnection connection = open(userId, url);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "image/jpeg");
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(file.length());
    try (InputStream in = new FileInputStream(file);
         OutputStream out = connection.getOutputStream()) {
      copy(in, out);
    }
    return parse(connection, type);
  }

  /**
   * GETs the url into file. The result is the server's name for the file, taken from the
   * Content-Disposition filename; an error status gives an unsuccessful Code.ERROR response.
   */
  public static Response<String> download(String userId, File file, String url)
    throws IOException {
    HttpURLConnection connection = open(userId, url);
    try {
      int status = connection.getResponseCode();
      if (status >= 400) {
        return new Response<>(false, Code.ERROR, connection.getResponseMessage(), null);
      }
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      String disposition = connection.getHeaderField("Content-Disposition");
      Matcher matcher = FILENAME.matcher(disposition == null ? "" : disposition);
      return new Response<>(true, Code.SUCCESS, "", matcher.find() ? matcher.group(1) : null);
    } finally {
      connection.disconnect();
    }
  }

  private static HttpURLConnection open(String userId, String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestProperty("userId", userId);
    return connection;
  }

  private static <T> Response<T> parse(HttpURLConnection connection, Type type)
    throws IOException {
    try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(),
      StandardCharsets.UTF_8)) {
      return new Gson().fromJson(reader, type);
    } catch (JsonParseException e) {
      throw new IOException(e);
    } finally {
      connection.disconnect();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
  }
}
