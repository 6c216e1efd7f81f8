/*
 * Shows a full-screen translucent dialog whose WebView loads a given URI and reports a yes/no
 * result to an IntegrateDialogListener. A page finishing at the login form address, matched on
 * scheme, authority and path, reports true. Cancelling, a load error at that address, or declining
 * an SSL warning reports false, and each of these paths dismisses the dialog. Every result path
 * calls resultListener without a null check, so setDialogListener must be called before the dialog
 * is shown. JavaScript alerts appear as native dialogs, and confirms are answered no.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class IntegrateAccountDialog extends Dialog implements
		DialogInterface.OnCancelListener {
	private final Activity activity;
	private final Uri requestUri;
	private boolean bSslErrDialogShowed = false;
	IntegrateDialogListener resultListener = null;

	/**
	 * The assert lines run only when Java assertions are enabled.
	 */
	public IntegrateAccountDialog(final Activity activity, Uri requestUri) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		setOwnerActivity(activity);
		assert activity != null;
		assert requestUri != null;
		

		this.activity = activity;
		this.requestUri = requestUri;

		bSslErrDialogShowed = false;

	}

	/**
	 * Pressing Back or touching outside cancels the dialog, which counts as a failed integration.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		resultListener.intergrateResult(false);
		dismiss();
	}

	private Context mContext;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
		// Registering here is what routes cancellation into onCancel.
		setOnCancelListener(this);
		FrameLayout content = new FrameLayout(getContext());

		LinearLayout webViewContainer = new LinearLayout(getContext());
		final WebView webView = new WebView(getContext());

		// The client is set before loadUrl so the first load's page events reach it.
		webView.setWebViewClient(new AuthorizationWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.loadUrl(this.requestUri.toString());

		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		webView.setVisibility(View.VISIBLE);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Shows the page's alert text natively. Cancelling the JsResult lets the page go
				// on without waiting for the user.
				AlertDialog.Builder b = new AlertDialog.Builder(mContext);
				b.setMessage(message).setNeutralButton(R.string.confirm_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).show();

				result.cancel();
				return true;

			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// Every confirm is cancelled, so the page's confirm() call returns false.
				result.cancel();
				return true;

			}

		});

		webViewContainer.addView(webView);
		webViewContainer.setVisibility(View.VISIBLE);
		content.addView(webViewContainer);
		content.setVisibility(View.VISIBLE);

		content.forceLayout();
		webViewContainer.forceLayout();

		// The WebView sits in a LinearLayout inside a FrameLayout, and all three fill the dialog
		// window.
		addContentView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

	}

	public void setDialogListener(IntegrateDialogListener dialogListener) {
		resultListener = dialogListener;
	}

	private class AuthorizationWebViewClient extends WebViewClient {

		private final CookieSyncManager cookieSyncManager;
		private final CookieManager cookieManager;
		private final Set<String> cookieKeys;

		public AuthorizationWebViewClient() {
			cookieSyncManager = CookieSyncManager
					.createInstance(getContext());
			cookieManager = CookieManager.getInstance();

			cookieKeys = new HashSet<String>();
		}

		

		@Override
		public void onPageFinished(WebView view, String url) {
			// Query and fragment are ignored, so a finished load of the login form with ?x=1 still
			// ends the dialog.
			Uri uri = Uri.parse(url);
			Uri endUrl = Uri.parse("https://account.vendor.example/loginform.aspx");

			boolean bEndOfDialog = UriComparator.INSTANCE
					.compare(uri, endUrl) == 0;

			
			if (bEndOfDialog) {
				
				resultListener.intergrateResult(true);
				dismiss();

			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			boolean bEndOfDialog =  false;
			Uri uri = Uri.parse(failingUrl);
			Uri endUrl = Uri.parse("https://account.vendor.example/loginform.aspx");
			bEndOfDialog = UriComparator.INSTANCE
					.compare(uri, endUrl) == 0;
			
			if(bEndOfDialog){
				resultListener.intergrateResult(false);
				dismiss();
			}
		}
		

		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, SslError error) {
			// With a live activity, the user must choose. Yes proceeds with this load; no cancels
			// it, clears remembered SSL decisions, reports false and dismisses. If the activity is
			// finishing, the load is cancelled without asking.
			if (activity != null && !activity.isFinishing()) {
				{
					AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(
							mContext, R.style.ASUSAccount_AlertDailogStyle)
							.setCancelable(false)
							.setTitle(R.string.ssl_err_msg_title)
							.setMessage(R.string.ssl_err_msg_info)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											bSslErrDialogShowed = true;
											handler.proceed();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											handler.cancel();
											view.clearSslPreferences();
											resultListener.intergrateResult(false);
											dismiss();
										}
									}).create();
					sslErrorHandlerDialog.show();
				}
			} else {
				handler.cancel();
			}
		}
	}

	// Orders URIs by scheme, authority and path, ignoring query and fragment
	private enum UriComparator implements Comparator<Uri> {
		INSTANCE;

		@Override
		public int compare(Uri lhs, Uri rhs) {
			// Compares scheme, then authority, then path, and returns the first nonzero
			// String.compareTo result. A URI missing one of these parts gives null there, and
			// comparing a null part throws NullPointerException.
			String[] lhsPartArray = { lhs.getScheme(), lhs.getAuthority(),
					lhs.getPath() };
			String[] rhsPartArray = { rhs.getScheme(), rhs.getAuthority(),
					rhs.getPath() };
			assert lhsPartArray.length == rhsPartArray.length;

			for (int i = 0; i < lhsPartArray.length; i++) {
				int result = lhsPartArray[i].compareTo(rhsPartArray[i]);
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}
	}
}
