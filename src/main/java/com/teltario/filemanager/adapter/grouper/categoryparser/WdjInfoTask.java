/*
 * Fetches app info for one WdjPackage on an AsyncTask background thread. doInBackground calls
 * queryAppInfo, which returns null without fetching when the retriever says to skip for lack of
 * wifi. Otherwise it fetches the info, processes it when processResult is set, and returns it.
 */
package com.teltario.filemanager.adapter.grouper.categoryparser;

import android.os.AsyncTask;
import android.util.Log;

class WdjInfoTask
        extends AsyncTask<Void, Integer, AppInfo> {
    final AppInfoRetriever retriever;
    final WdjPackage appPackage;

    WdjInfoTask(AppInfoRetriever paramAppInfoRetriever, WdjPackage paramWdjPackage) {
        this.retriever = paramAppInfoRetriever;
        this.appPackage = paramWdjPackage;
    }

    protected AppInfo queryAppInfo(Void... paramVarArgs) {
        if (!this.retriever.shouldSkipWithoutWifi()) {
            AppInfo localAppInfo = this.appPackage.fetchAppInfo();
            if (this.retriever.processResult) {
                localAppInfo.process();
            }
            return localAppInfo;
        }
        Log.d("[AppInfoRetriever]", "[queryAppInfoFromWDJ] skip package due to no wifi:" + this.appPackage.getPackageName());
        return null;
    }

    @Override
    protected AppInfo doInBackground(Void... paramVarArgs) {
        return queryAppInfo(paramVarArgs);
    }

}
