/*
 * Result of a server call: a success flag, an integer code (see Code), a message and an optional
 * typed result. It has only getters, so after construction the values cannot be changed through
 * this class.
 */
package com.calrevo.android.model;

public class Response<T> {
  private boolean succ;
  private int code;
  private String mess;
  private T result;

  public boolean isSucc() {
    return succ;
  }

  public int getCode() {
    return code;
  }

  public String getMess() {
    return mess;
  }

  public T getResult() {
    return result;
  }

  public Response(boolean succ, int code, String mess, T result) {
    this.succ = succ;
    this.code = code;
    this.mess = mess;
    this.result = result;
  }

  @Override
  public String toString() {
    // A null message or result prints as the text null.
    return String.format("Response {succ:%b, code:%d, mess:%s, result:%s}", succ, code, mess, result);
  }
}
