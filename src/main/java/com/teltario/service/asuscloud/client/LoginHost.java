/*
 * Callbacks a login activity provides: page switching and holding credentials for a later login.
 */
package com.teltario.service.asuscloud.client;

public abstract interface LoginHost
{
  public abstract void showPage(int page);

  public abstract void saveCredentials(String userName, String password);
  
  public abstract String getSavedUserName();
  
  public abstract String getSavedPassword();
  
}
