/*
 * Runs the two cloud logins off the main thread and reports one combined bundle back to
 * LoginFragment. doInBackground calls buildLoginBundle, which reads the fragment's userName,
 * password and context. onPostExecute, on the main thread, passes the bundle to handleLoginResult.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.teltario.service.asuscloud.AAEAuthenticator;

public class LoginTask extends AsyncTask
{
  final LoginFragment fragment;

  public LoginTask(LoginFragment fragment)
  {
	  this.fragment = fragment;
  }

  protected Bundle buildLoginBundle(Void[] params)
  {
    Bundle result = new Bundle();

    // An empty or null user name gives errorCode 11 and an empty or null password gives 12, with
    // no account name, so no login request is made.
    if ((fragment.userName != null) && (fragment.userName.length() != 0)) {
        if ((fragment.password != null) && (fragment.password.length() != 0)) {
            AAEAuthenticator aae = new AAEAuthenticator(fragment.context);
	        
            Bundle aae_result = aae.AAEAuthentication(fragment.userName, fragment.password, 0);
            
            AwsLogin aws = new AwsLogin(fragment.context);
            Bundle aws_result = aws.authenticate(fragment.userName, fragment.password);
            
            aae.ASUSAccountLogin(fragment.userName, fragment.password);
            
			final String aae_ssoflag = aae_result.getString("ssoflag", null);
			final String aws_ssoflag = aws_result.getString("ssoflag", null);
			Log.d(LoginFragment.TAG2, "ASUSLoginTask aws_ssoflag:" + aws_ssoflag + ", aae_ssoflag:"+ aae_ssoflag);

			// Only the AWS error code decides the outcome; the AAE code is logged and not used.
			final int aae_errorCode = aae_result.getInt("errorCode", 0);
			final int aws_errorCode = aws_result.getInt("errorCode", 0);
			Log.d(LoginFragment.TAG2, "ASUSLoginTask aae_errorCode:" + aae_errorCode+ ", aws_errorCode:" + aws_errorCode);

			// On success the AAE entries are added first and the AWS entries second, so a key
			// present in both keeps the AWS value.
			if (aws_errorCode == 0) {
	            result.putString(AccountManager.KEY_ACCOUNT_NAME, fragment.userName);
	            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.asusservice");
	            result.putAll(aae_result);
	            result.putAll(aws_result);
	        }

            result.putInt("errorCode", aws_errorCode);
        }
      else
        result.putInt("errorCode", 12);
    }
    else
      result.putInt("errorCode", 11);

    return result;
  }

  protected void deliverResult(Bundle result)
  {
    fragment.handleLoginResult(result);
  }

  protected Object doInBackground(Object[] params)
  {
    return buildLoginBundle((Void[])params);
  }

  protected void onPostExecute(Object result)
  {
    deliverResult((Bundle)result);
  }
}
