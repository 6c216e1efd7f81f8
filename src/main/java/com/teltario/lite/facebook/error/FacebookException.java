/*
 * Unchecked exception whose error kind and message are set through setters after construction.
 */
package com.teltario.lite.facebook.error;

public class FacebookException extends RuntimeException {
  FacebookError error;
  String message;

  public void setError(FacebookError error) {
    this.error = error;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Returns only what setMessage stored, so it stays null until that setter runs.
   */
  @Override
  public String getMessage() {
    return message;
  }


}
