/*
 * Singleton holding the user identity, kept in the private User shared preferences under the key
 * userIdentity. The constructor loads the stored value or, when none exists, a new random UUID
 * that is held only in memory until saveUserIdentity writes it. isNewUser reads storage rather
 * than the field, so it stays true until that save.
 */
package com.calrevo.android.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UserManager {
  private String userIdentity;

  public synchronized boolean isNewUser(Activity activity) {
    SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("User", Context.MODE_PRIVATE);
    return sharedPref.getString("userIdentity", null) == null;
  }

  public synchronized String getUserIdentity() {
    return userIdentity;
  }

  public synchronized void saveUserIdentity(Activity activity) {
    SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences(
      "User", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("userIdentity", userIdentity);
    // commit writes synchronously, blocking the calling thread until the preference is stored.
    editor.commit();
  }

  private UserManager(Activity activity) {
    SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences(
      "User", Context.MODE_PRIVATE);
    // Without a later saveUserIdentity, each new process gets a different random identity.
    userIdentity = sharedPref.getString("userIdentity", UUID.randomUUID().toString());
  }

  private static UserManager instance;

  /**
   * The Activity is used only when the instance is first created; later calls return the existing
   * instance.
   */
  public static synchronized UserManager getInstance(Activity activity) {
    if (instance == null) {
      instance = new UserManager(activity);
    }
    return instance;
  }
}
