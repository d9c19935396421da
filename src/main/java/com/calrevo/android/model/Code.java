/*
 * Integer status constants carried in a Response code; the tasks use ABORTED when a request
 * throws.
 */
package com.calrevo.android.model;

public class Code {
  public static final int IN_PROGRESS = 100;
  public static final int SUCCESS = 0;
  public static final int ERROR = 400;
  public static final int ABORTED = 500;
}
