/*
 * Enum of error categories whose toString gives a readable label instead of the constant name.
 */
package com.teltario.lite.facebook.error;

public enum ErrorCategory {
  UNKONW("Unknow"),
  AUTHORIZATION("Authorization");

  private String label;

  private ErrorCategory(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}
