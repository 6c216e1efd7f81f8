/*
 * Bound Android service that keeps one message handler per cloud storage type in servicesByType,
 * keyed by the numeric type, and routes client traffic through the shared
 * CloudStorageServiceHandler behind mainMessenger. onCreate attaches the static handlers to this
 * instance, creates the data provider and binds its token service, waits up to a second on a
 * latch, registers the type 6 handler eagerly and starts the download/upload manager. onDestroy
 * undoes these steps and detaches the handlers last. The other storage handlers are created on
 * first request by getService. onStartCommand reacts to an account-refresh action and an auto-sync
 * action, and static helpers open a Drive content stream for an account.
 */
package com.teltario.service.cloudstorage;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.teltario.service.cloudstorage.api.CloudMessageHandler;
import com.teltario.service.cloudstorage.client.HomeCloudManager;
import com.teltario.service.cloudstorage.client.RemoteRequestHandler;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.model.PairInfo;
import com.teltario.service.cloudstorage.dataprovider.model.RequestModel;
import com.teltario.service.cloudstorage.dataprovider.util.DataProviderUtils;
import com.teltario.service.cloudstorage.dataprovider.util.AsusAccountHelper;
import com.teltario.service.cloudstorage.dropbox.DropBoxService;
import com.teltario.service.cloudstorage.dumgr.CloudServices;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;
import com.teltario.service.cloudstorage.fileops.AsusWebStorageHandler;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;
import com.teltario.service.cloudstorage.skydrive.SkyDriveService;
import com.teltario.service.cloudstorage.yandex.YandexDiskService;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CloudStorageService extends Service {

	/**
	 * Public and not final, so any class in the process can reassign this package name at run
	 * time.
	 */
	public static String serverPackageName = "com.teltario.server.azs";
	/** The package the service runs in (the home cloud reads its version). */
	public static final String PACKAGE_NAME = "com.teltario.filemanager";
	/**
	 * Static and null until onCreate runs; each onCreate replaces it with a new manager tied to
	 * that instance's mainMessenger, so readers outside this class must cope with null.
	 */
	public static DataProviderManager dataProvider = null;
	public ArrayList<Messenger> clientMessengers;

	final private String autoSyncStatePreferenceName = "auto sync state perference";
	/**
	 * Name of the private SharedPreferences file that the AUTO_SYNC branch of onStartCommand
	 * reads, under the key MyAUToken.
	 */
	final private String autoSyncTokenPreferenceName = "auto sync token perference";

	/**
	 * Shared singleton: every storage handler registered here receives it, so their results flow
	 * back into the same handler that serves bound clients.
	 */
	CloudStorageServiceHandler syncHandler;
	public Messenger mainMessenger;
	/**
	 * Used by both bindTunnelConnectionService and onDestroy, so the unbind in onDestroy refers to
	 * the same connection object that was bound.
	 */
	private ServiceConnection tunnelConnection;

	/**
	 * Static so that onConfigurationChanged can find a dialog that is showing, dismiss it and
	 * build it again; they outlive any single service instance.
	 */
	private static Dialog homeCloudNoticeDialog = null;
	private static Dialog tunnelNoticeDialog = null;

	/**
	 * Type numbers match the keys that getService and the register methods use: 2 for the Google
	 * Drive handler and 9 for the Yandex Disk handler.
	 */
	static int googleDriveServiceType = 2;
	static int yandexDiskServiceType = 9;
	/**
	 * servicesByType is created here so that getService and the register methods never see it
	 * unset on a fresh instance; dataUpdateManager stays null until onCreate, which is why
	 * onConfigurationChanged checks it.
	 */
	public CloudStorageService() {
		clientMessengers = new ArrayList<Messenger>();
		servicesByType = new SparseArray<>();
		syncHandler = CloudStorageServiceHandler.getInstance();
		// Clients that bind get this Messenger, so their messages land on the single
		// CloudStorageServiceHandler instance shared through getInstance.
		mainMessenger = new Messenger(syncHandler);
		dataUpdateManager = null;
		tunnelConnection = new TunnelServiceConnection(this);

	}

	// Registers the handler for the requested storage type on first use.
	final TaskScheduler getService(final int serviceType) {
		// servicesByType is public, so this guards against outside code having cleared it; the
		// caller then gets null just as for an unknown type.
		if (servicesByType == null)
			return null;

		// Each register method stores its handler under this same key, so only the first request
		// for a type creates a handler and later calls reuse it. Example: getService(3) on a new
		// service calls registerDropBoxService, which puts the handler at key 3, and the lookup
		// below returns it. A type with no branch, such as 1, registers nothing and yields null;
		// type 6 has no branch here and is found only because onCreate registers it.
		if (servicesByType.get(serviceType) == null) {
			if (serviceType == 5)
				registerAsusWebStorageService();
			else if (serviceType == 8)
				registerAuCloudService();
			else if(serviceType == 3)
				registerDropBoxService();
			else if(serviceType == 2)
				registerGoogleDriveService();
			else if(serviceType == 4)
				registerSkyDriveService();
			else if(serviceType == 9)
				registerYandexDiskService();

		}

		return servicesByType.get(serviceType);
	}

	public static Messenger clientMessenger = null;
	/**
	 * Created when the class loads, so handlerMessenger below is usable before any service
	 * instance exists; onCreate and onDestroy attach and detach the running service.
	 */
	private static TunnelConnectionHandler notifyHandler = TunnelConnectionHandler.getInstance();
	public static Messenger handlerMessenger = new Messenger(notifyHandler);

	public SparseArray<TaskScheduler> servicesByType;

	/**
	 * Holds the last stream opened by getGoogleDriveInputStream; it is static, so every caller in
	 * the process shares it.
	 */
	public static InputStream googleDriveInputStream = null;
	/**
	 * Builds a Drive client authorised through OAuth2 with the full drive scope for one account
	 * name; the credential only selects the account here, and a token is fetched when a request is
	 * executed.
	 */
	private static Drive createGoogleDriveClient(Context context, String accountName){
		List<String> scopeList = Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"});
		GoogleAccountCredential credential_n = GoogleAccountCredential.usingOAuth2(context, scopeList);
		Log.d("CloudStorageService", "createGoogleDriveDevice credential_n.getScope()=" + credential_n.getScope());
		credential_n.setSelectedAccountName(accountName);

		HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
		GsonFactory jsonFactory = new GsonFactory();

		Drive.Builder drivebuilder = new Drive.Builder(httpTransport, jsonFactory, credential_n);

		Drive service = drivebuilder.build();

		return service;
	}
	/**
	 * The stream is kept in the static googleDriveInputStream. On a null or empty argument the
	 * method returns whatever an earlier call stored there, which may be null; on any exception it
	 * returns null.
	 */
	public static InputStream getGoogleDriveInputStream(Context context, String storageName, String srcPath){
		Log.d("CloudStorageService", "getGoogleDriveInputStream storageName:" + storageName + ", srcPath:" + srcPath);
		if(storageName == null || storageName.length() == 0){
			Log.e("CloudStorageService", "getGoogleDriveInputStream storageName == null || storageName.length() == 0");
			return googleDriveInputStream;
		}
		if(srcPath == null || srcPath.length() == 0){
			Log.e("CloudStorageService", "getGoogleDriveInputStream srcPath == null || srcPath.length() == 0");
			return googleDriveInputStream;
		}
		// Cleared before the attempt, so any failure below leaves null rather than an older
		// stream.
		googleDriveInputStream = null;
		try {
			// The Account is built only to read its name back, so accountName equals storageName;
			// the empty check above matters because Account rejects an empty name.
			String accountName = (new Account(storageName, "com.google")).name;
			Drive service = createGoogleDriveClient(context, accountName);
			GenericUrl mediaContentSrc = new GenericUrl(srcPath);
			// srcPath must be a full URL because GenericUrl parses it as one; the response body is
			// handed back open, and the caller owns closing it.
			googleDriveInputStream = service.getRequestFactory().buildGetRequest(mediaContentSrc).execute().getContent();
		} catch (UserRecoverableAuthIOException e) {
			Log.e("CloudStorageService", "UserRecoverableAuthIOException:" + e.toString());
		} catch (GoogleJsonResponseException e){
			Log.e("CloudStorageService", "GoogleJsonResponseException:" + e.toString());
		}catch (FileNotFoundException e) {
			Log.e("CloudStorageService", "FileNotFoundException:" + e.toString());
		} catch (IOException e) {
			Log.e("CloudStorageService", "IOException:" + e.toString());
		} catch (Exception e) {
			Log.e("CloudStorageService", "Exception:" + e.toString());
		}
		return googleDriveInputStream;
	}

	public static Messenger getClientMessenger(){
		return clientMessenger;
	}

	public static Messenger getHandlerMessenger() {
		return handlerMessenger;
	}

	/**
	 * Syncs the stored account table with the device: each account becomes a PairInfo, and each
	 * one with code 5 also adds a copy with code 6 and the same label and text, so rows of both
	 * types survive. Example: one account mapped to code 5 gives two entries, codes 5 and 6.
	 * deleteUnlistedAccounts then removes stored accounts missing from the list; with no accounts
	 * the list is empty. Failures of that call are only printed, and the method returns normally.
	 */
	final void updateAccountsInDatabase()
	{
		List<PairInfo> listOfAccounts = new ArrayList<>();
		Account [] cloudAccounts = AccountManager.get(this).getAccounts();
		if (cloudAccounts != null) {
			for (Account account: cloudAccounts) {
				PairInfo info = DataProviderUtils.toAccountInfo(account);
				listOfAccounts.add(info);
				if (info.code == 5) {
					PairInfo copy = new PairInfo();
					copy.label = info.label;
					copy.text = info.text;
					copy.code = 6;
					listOfAccounts.add(copy);
				}
			}
		}
			try {
				DataProviderHelper.deleteUnlistedAccounts(this.getContentResolver(), listOfAccounts);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

	}

	private GoogleDriveService googleDriveService;
	/**
	 * Every register method has the same shape: it takes the type's singleton handler on the main
	 * looper, wired to syncHandler, and stores it under its type key in servicesByType.
	 */
	private void registerGoogleDriveService() {
		Log.d("CloudStorageService", "registerGoogleDriveService");
		Looper looper = Looper.getMainLooper();
		googleDriveService = GoogleDriveService.getInstance(getApplicationContext(), syncHandler, looper);
		servicesByType.put(2, googleDriveService);
	}
	/**
	 * Every unregister method does nothing when its type was never requested; otherwise it drops
	 * the key and clears pending callbacks and messages so queued work for that handler does not
	 * run after the service lets it go.
	 */
	private void unRegisterGoogleDriveService() {
		Log.d("CloudStorageService", "unRegisterGoogleDriveService");
		if(googleDriveService != null){
			Log.d("CloudStorageService", "unRegisterGoogleDriveService, mGoogleDriveService != null");
			servicesByType.remove(2);
			googleDriveService.removeCallbacksAndMessages(null);
			googleDriveService = null;
		}
	}
	private DropBoxService dropBoxService;
	private void registerDropBoxService() {
		Log.d("CloudStorageService", "registerDropBoxService");
		Looper looper = Looper.getMainLooper();
		dropBoxService = DropBoxService.getInstance(getApplicationContext(), syncHandler, looper);
		servicesByType.put(3, dropBoxService);
	}
	private void unRegisterDropBoxService() {
		Log.d("CloudStorageService", "unRegisterDropBoxService");
		if(dropBoxService != null){
			Log.d("CloudStorageService", "unRegisterDropBoxService, unRegisterDropBoxService != null");
			servicesByType.remove(3);
			dropBoxService.removeCallbacksAndMessages(null);
			dropBoxService = null;
		}
	}
	private SkyDriveService skyDriveService;
	private void registerSkyDriveService() {
		Log.d("CloudStorageService", "registerSkyDriveService");
		Looper looper = Looper.getMainLooper();
		skyDriveService = SkyDriveService.getInstance(getApplicationContext(), syncHandler, looper);
		servicesByType.put(4, skyDriveService);
	}
	private void unRegisterSkyDriveService() {
		Log.d("CloudStorageService", "unRegisterSkyDriveService");
		if(skyDriveService != null){
			Log.d("CloudStorageService", "unRegisterSkyDriveService, unRegisterSkyDriveService != null");
			servicesByType.remove(4);
			skyDriveService.removeCallbacksAndMessages(null);
			skyDriveService = null;
		}
	}
	
	private AsusWebStorageHandler asusWebStorageService;
	private void registerAsusWebStorageService() {
		Log.d("CloudStorageService", "registerAsusWebStorageService");
		Looper looper = Looper.getMainLooper();
		asusWebStorageService = AsusWebStorageHandler.getInstance(syncHandler, looper);
		servicesByType.put(5, asusWebStorageService);
	}
	private void unRegisterAsusWebStorageService() {
		Log.d("CloudStorageService", "unRegisterAsusWebStorageService");
		if(asusWebStorageService != null){
			Log.d("CloudStorageService", "unRegisterAsusWebStorageService, unRegisterAsusWebStorageService != null");
			servicesByType.remove(5);
			asusWebStorageService.removeCallbacksAndMessages(null);
			asusWebStorageService = null;
		}
	}

	private CloudMessageHandler auCloudService;
	private void registerAuCloudService() {
		Log.d("CloudStorageService", "registerAuCloudService");
		Looper looper = Looper.getMainLooper();
		auCloudService = CloudMessageHandler.getInstance(syncHandler, looper);
		servicesByType.put(8, auCloudService);
	}
	private void unRegisterAuCloudService() {
		Log.d("CloudStorageService", "unRegisterAuCloudService");
		if(auCloudService != null){
			Log.d("CloudStorageService", "unRegisterAuCloudService, unRegisterAuCloudService != null");
			servicesByType.remove(8);
			auCloudService.removeCallbacksAndMessages(null);
			auCloudService = null;
		}
	}

	private YandexDiskService yandexDiskService;
	private void registerYandexDiskService() {
		Log.d("CloudStorageService", "registerYandexDiskService");
		Looper looper = Looper.getMainLooper();
		yandexDiskService = YandexDiskService.getInstance(getApplicationContext(), syncHandler, looper);
		servicesByType.put(9, yandexDiskService);
	}
	private void unRegisterYandexDiskService() {
		Log.d("CloudStorageService", "unRegisterYandexDiskService");
		if(yandexDiskService != null){
			Log.d("CloudStorageService", "unRegisterYandexDiskService, unRegisterYandexDiskService != null");
			servicesByType.remove(9);
			yandexDiskService.removeCallbacksAndMessages(null);
			yandexDiskService = null;
		}
	}

	/**
	 * Unlike the other handlers this one is not created in getService; onCreate registers it under
	 * key 6.
	 */
	private RemoteRequestHandler homeCloudService;
	private void registerHomeCloudService() {
		Log.d("CloudStorageService", "registerHomeCloudService");
		Looper looper = Looper.getMainLooper();
		homeCloudService = RemoteRequestHandler.getInstance(syncHandler, looper);
		servicesByType.put(6, homeCloudService);
	}
	/**
	 * Dereferences homeCloudService without a null check, so it relies on registerHomeCloudService
	 * having run in onCreate; the field is also kept after removal.
	 */
	private void unRegisterHomeCloudService() {
		Log.d("CloudStorageService", "unRegisterHomeCloudService");
		servicesByType.remove(6);
		homeCloudService.removeCallbacksAndMessages(null);
	}


	/**
	 * The dialog is built on the application context and stored in the static field even when it
	 * is not shown; the OK button is handled by HomeCloudNoticeListener, and the cancel button has
	 * no listener, so it only dismisses the dialog.
	 */
	final void showHomeCloudNotice() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutRes.homecloud_notice, null);

		AlertDialog.Builder builder2 = new AlertDialog.Builder(getApplicationContext(), StyleRes.AlertDailogStyle);
		builder2.setTitle("ASUS HomeCloud");
		builder2.setView(view);
		builder2.setPositiveButton(getResources().getString(StringRes.btn_OK), new HomeCloudNoticeListener(this));
		builder2.setNegativeButton(getResources().getString(StringRes.cancle), null);

		homeCloudNoticeDialog = builder2.create();
		// A service has no activity window token. The notice is shown, as a system-alert window,
		// only when SYSTEM_ALERT_WINDOW is held.
		if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
			homeCloudNoticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			homeCloudNoticeDialog.show();
		}
	}

	/**
	 * Built and shown the same way as the home cloud notice, with TunnelNoticeListener on the OK
	 * button; bindTunnelConnectionService calls it when binding fails.
	 */
	private void showTunnelConnectionNotice() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutRes.tunnelconnection_notice, null);

		AlertDialog.Builder builder2 = new AlertDialog.Builder(getApplicationContext(), StyleRes.AlertDailogStyle);
		builder2.setTitle("ASUS Tunnel Connection");
		builder2.setView(view);
		builder2.setPositiveButton(getResources().getString(StringRes.btn_OK), new TunnelNoticeListener(this));
		builder2.setNegativeButton(getResources().getString(StringRes.cancle), null);

		tunnelNoticeDialog = builder2.create();
		if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
			tunnelNoticeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			tunnelNoticeDialog.show();
		}
	}

	/**
	 * Tries the bind twice before giving up; BIND_AUTO_CREATE starts the target service when
	 * needed, and if both tries fail the user sees the tunnel notice dialog.
	 */
	public void bindTunnelConnectionService() {
		Intent it = new Intent();
		// Explicit component in another package, so binding fails when that package is not
		// installed or does not export the service.
		it.setClassName("com.teltario.service.tunnelconnection",
				"com.teltario.service.tunnelconnection.TunnelConnectionService");
		boolean isSuccess = bindService(it, tunnelConnection,
				Context.BIND_AUTO_CREATE);
		if (!isSuccess) {
			isSuccess = bindService(it, tunnelConnection,
					Context.BIND_AUTO_CREATE);
		}
		Log.d("CloudStorageService", "do bind TunnelConnectionService isSuccess:" + isSuccess);
		if (!isSuccess) {
			showTunnelConnectionNotice();
		}
	}

	/**
	 * Every client receives the binder of the same mainMessenger, so all bound clients send to one
	 * CloudStorageServiceHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.logVerboseIf("CloudStorageService", "CloudStorageService : onBind", true);
		return mainMessenger.getBinder();
	}

	/**
	 * A dialog that is showing is dismissed and built again, so its layout and strings are
	 * inflated anew under the new configuration; a dialog that was created but never shown is left
	 * alone.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("CloudStorageService", "morgan onConfigurationChanged");
		if (homeCloudNoticeDialog != null && homeCloudNoticeDialog.isShowing()) {
			homeCloudNoticeDialog.dismiss();
			showHomeCloudNotice();
		}
		if (tunnelNoticeDialog != null && tunnelNoticeDialog.isShowing()) {
			tunnelNoticeDialog.dismiss();
			showTunnelConnectionNotice();
		}
		// Null when the configuration changes before onCreate has set it.
		if (dataUpdateManager != null) {
			dataUpdateManager.onConfigurationChanged();
		}
	}	
	DownloadAndUploadManager dataUpdateManager;
	@Override
	public void onCreate() {

		super.onCreate();
		DebugLog.logVerbose("CloudStorageService", "CloudStorageService : onCreate");
		// This must come right after super.onCreate, before the handlers and providers are wired.
		// Id 0 with no notification leaves the foreground state, which is what stopForeground asks.
		stopForeground(false);

		// Attached before the data provider is created, so messages that the provider sends back
		// through mainMessenger reach a handler that already knows this service.
		syncHandler.setService(this);
        notifyHandler.setService(this);

		dataProvider = new DataProviderManager(mainMessenger, getContentResolver(), getApplicationContext());
		dataProvider.bindTokenService();

        try{
			// Blocks onCreate for at most one second; the result of await is ignored, so start-up
			// carries on whether or not the latch reached zero, and an interrupt is only printed.
			AsusAccountHelper.serviceLatch.await(1L, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Registered eagerly here, while the other storage types wait for getService.
		registerHomeCloudService();

    	HomeCloudManager.getInstance().initialize(getApplicationContext());

    	dataUpdateManager = DownloadAndUploadManager.getInstance();
    	dataUpdateManager.init(getApplicationContext(), syncHandler);
	}

	@Override
	public void onDestroy() {
		DebugLog.logVerbose("CloudStorageService", "CloudStorageService : onDestroy");
    	HomeCloudManager.getInstance().release();
		// unbindService throws IllegalArgumentException when the connection was never bound, for
		// example when bindTunnelConnectionService never ran or both binds failed; that case is
		// swallowed.
		try {
			unbindService(tunnelConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		stopForeground(true);

		dataProvider.unbindTokenService();

		// Each unregister call is a no-op for a type that was never requested, so calling all of
		// them is valid in any state.
		unRegisterGoogleDriveService();
		unRegisterDropBoxService();
		unRegisterSkyDriveService();
		unRegisterAsusWebStorageService();
		unRegisterHomeCloudService();
        unRegisterAuCloudService();
		unRegisterYandexDiskService();

		// Assumes onCreate ran, because dataUpdateManager is dereferenced without a check.
		dataUpdateManager.destroy();

		syncHandler.setService(null);
        notifyHandler.setService(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logVerboseIf("CloudStorageService", "CloudStorageService : onStartCommand", true);

		if (intent != null
				&& "android.intent.action.UPADTE_ACCOUNTS".equals(intent.getAction())) {
			try {
				// Services are refreshed on the calling thread, then the account-table sync runs
				// on a new thread; stopSelf(startId) stops the service only if no later start has
				// arrived, and a bound service stays alive until its clients unbind. Any exception
				// in this block is logged and the method still returns normally.
				CloudServices.refreshAllServices(this);
				Thread thread = new Thread(new AccountSyncRunnable(this));
				thread.start();
				stopSelf(startId);

			} catch (Exception e) {
				Log.e("CloudStorageService", String.valueOf(e));
			}
		} else if (intent != null
				&& "android.intent.action.AUTO_SYNC".equals(intent.getAction())) {
			// Takes only the first account whose converted text equals "aucloud" ignoring case,
			// and copies it with code 8; without such an account this branch does nothing.
			Account[] accounts = AccountManager.get(this).getAccounts();
			PairInfo auCloudInfo = null;
			if (accounts != null) {
				for (Account account : accounts) {
					PairInfo info = DataProviderUtils.toAccountInfo(account);
					if (info.text.equalsIgnoreCase("aucloud")) {
						auCloudInfo = new PairInfo();
						auCloudInfo.label = info.label;
						auCloudInfo.text = info.text;
						auCloudInfo.code = 8;
						break;
					}
				}
			}
			if (auCloudInfo != null) {
				Log.d("Jordan", "starting auto sync for Aucloud ..., UserId = " + auCloudInfo.label
						+ ",AccountName = " + auCloudInfo.text);
				SharedPreferences preferences = getSharedPreferences(
						autoSyncTokenPreferenceName, Context.MODE_PRIVATE);
				Gson gson = new Gson();
				gson.fromJson(preferences.getString("MyAUToken", ""), Object.class);
				// The request is sent to this service's own mainMessenger, so syncHandler handles
				// it like a client request, and replies come back to mainMessenger as well.
				Message msg = Message.obtain(null, 10002);
				RequestModel rdmodel = new RequestModel();
				rdmodel.accountName = auCloudInfo.text;
				rdmodel.clientId = "com.teltario.account.aucloud";
				rdmodel.clientSecret = "com.teltario.service.authentication.auc";
				Bundle bundle = new Bundle();
				bundle.putParcelable("requestdmodel", rdmodel);
				msg.setData(bundle);
				msg.replyTo = mainMessenger;
				try {
					mainMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
		return START_NOT_STICKY;
	}

}
