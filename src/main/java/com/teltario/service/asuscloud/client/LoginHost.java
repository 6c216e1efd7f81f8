package com.teltario.service.asuscloud.client;

public abstract interface LoginHost
{
  public abstract void showPage(int paramInt);

  public abstract void saveCredentials(String paramString1, String paramString2);
  
  public abstract String getSavedUserName();
  
  public abstract String getSavedPassword();
  
}
