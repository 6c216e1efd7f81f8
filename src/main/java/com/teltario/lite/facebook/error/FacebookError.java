/*
 * Enum of specific error kinds, each bound to an ErrorCategory and a short description, with
 * toString returning that description rather than the constant name.
 */
package com.teltario.lite.facebook.error;

public enum FacebookError {
  UNKNOW_ERROR(ErrorCategory.UNKONW, "unknow error"),
  TOKEN_EXPIRED(ErrorCategory.AUTHORIZATION, "token expired"),
  PASSWORD_CHANGED(ErrorCategory.AUTHORIZATION, "password changed"),
  UNAUTHORIZATION(ErrorCategory.AUTHORIZATION, "unauthorization"),
  PERMISSION_LESS(ErrorCategory.AUTHORIZATION, "permission less");


  /**
   * Every kind except UNKNOW_ERROR falls under AUTHORIZATION.
   */
  private ErrorCategory category;
  private String description;

  private FacebookError(ErrorCategory category, String description) {
    this.category = category;
    this.description = description;
  }

  @Override
  public String toString() {
    return description;
  }

}
