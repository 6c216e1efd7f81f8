package com.teltario.service.cloudstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountsChangedReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Log.d("AccountsChangedReceiver.java", "action = " + action);
    // Only account-list changes are forwarded; the service (in this app) then handles
    // UPADTE_ACCOUNTS in onStartCommand and stops itself.
    if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action))
    {
      Intent serviceIntent = new Intent("android.intent.action.UPADTE_ACCOUNTS");
      serviceIntent.setClassName(context, "com.teltario.service.cloudstorage.CloudStorageService");
      context.startService(serviceIntent);
    }
  }
}
