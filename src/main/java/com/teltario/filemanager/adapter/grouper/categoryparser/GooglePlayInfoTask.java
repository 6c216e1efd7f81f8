/*
 * Fetches app info for one package on an AsyncTask background thread. doInBackground calls
 * queryAppInfo, which returns null without fetching when the retriever says to skip for lack of
 * wifi. Otherwise it fetches the info, processes it when the retriever's processResult flag is
 * set, and returns it.
 */
package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.os.AsyncTask;
import android.util.Log;

class GooglePlayInfoTask
        extends AsyncTask<Void, Integer, AppInfo> {
    final AppInfoRetriever retriever;
    final GooglePlayPackage appPackage;

    GooglePlayInfoTask(AppInfoRetriever paramAppInfoRetriever, GooglePlayPackage paramGooglePlayPackage) {
        this.retriever = paramAppInfoRetriever;
        this.appPackage = paramGooglePlayPackage;
    }

    protected AppInfo queryAppInfo(Void... paramVarArgs) {
        if (!this.retriever.shouldSkipWithoutWifi()) {
            AppInfo localAppInfo = this.appPackage.fetchAppInfo();
            if (this.retriever.processResult) {
                localAppInfo.process();
            }
            return localAppInfo;
        }
        Log.d("[AppInfoRetriever]", "[queryAppInfoFromGooglePlay] skip package due to no wifi:" + this.appPackage.getPackageName());
        return null;
    }

    @Override
    protected AppInfo doInBackground(Void... paramVarArgs) {
        return queryAppInfo(paramVarArgs);
    }

}
