/*
 * Base login fragment whose onDestroy, while the fragment is visible, asks the hosting LoginHost
 * activity to show page 0.
 */
package com.teltario.service.asuscloud.client;

import android.app.Fragment;

public class BaseLoginFragment extends Fragment
{
  public static String TAG = BaseLoginFragment.class.getSimpleName();

	public void goToStartPage() {
		((LoginHost) getActivity()).showPage(0);
	}
	
	public void onDestroy()
	  {
	    if (isVisible())
	      goToStartPage();
	    super.onDestroy();
	  }
}
