/*
 * Builds an object of type t for a Context and calls its a() before returning it; the shorter
 * overloads pass a null stack and a size of -1. Without a given stack, the SDK level picks l or h,
 * and the stack is wrapped in a_2 alongside d_2 over a "volley" cache folder.
 */
package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.a.t;

import java.io.File;

public class o {

    public static t a(Context ctx) {
        return a(ctx, (k) null);
    }

    public static t a(Context ctx, k stack) {
        return a(ctx, stack, -1);
    }

    public static t a(Context ctx, k stack, int diskCacheSize) {
        File cacheDir = new File(ctx.getCacheDir(), "volley");
        String userAgent = "volley/0";
        try {
            String packageName = ctx.getPackageName();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            // For package com.x at version code 7 this gives "com.x/7"; if the lookup throws,
            // "volley/0" stays.
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new l();
            } else {
                stack = new h(AndroidHttpClient.newInstance(userAgent));
            }
        }

        a_2 network = new a_2(stack);
        t queue;
        // Any size of -1 or lower uses the d_2 constructor that takes no size.
        if(diskCacheSize <= -1) {
            queue = new t(new d_2(cacheDir), network);
        } else {
            queue = new t(new d_2(cacheDir, diskCacheSize), network);
        }

        queue.a();
        return queue;
    }

}
