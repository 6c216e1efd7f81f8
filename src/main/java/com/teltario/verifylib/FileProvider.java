/*
 * A FileProvider that also answers call requests: "verifyChecksum" returns whether FileVerifier
 * accepts a path, fully or partially, and "getFileUri" returns a content Uri string for a path
 * with the caller's user id added. The authority is the package name plus a fixed suffix, and
 * parseUserId reads a user number from emulated storage paths.
 */
package com.teltario.verifylib;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class FileProvider extends androidx.core.content.FileProvider {
    private static Uri baseUri = null;

    private Bundle buildFileUriBundle(String path) {
        Log.d("LibFileProvider", "call getFileUri: " + path);
        final Context context = getContext();
        final File file = new File(path);
        final String authority = getAuthority(context);
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        final Uri uri = androidx.core.content.FileProvider.getUriForFile(context, authority, file);
        Uri fileUri = UriUserIdHelper.addUserId(uri, android.os.Process.myUserHandle().hashCode());
        final Bundle bundle = new Bundle();
        bundle.putString("fileUri", fileUri.toString());
        return bundle;
    }

    private Bundle buildVerifyBundle(String path, boolean isFull) {
        boolean isPass = isFull ? FileVerifier.verifyFull(getContext(), path) : FileVerifier.verifyPartial(getContext(), path);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPass", isPass);
        return bundle;
    }

    private static String getAuthority(Context context) {
        return context.getPackageName() + ".verifylib.fileprovider";
    }

    public static Uri getBaseUri(Context context) {
        // Cached statically, so the first context's package name fixes the Uri for the process.
        if (baseUri == null) {
            baseUri = Uri.parse("content://" + getAuthority(context));
        }
        return baseUri;
    }

    public static int parseUserId(String path) {
        int userId = 0;
        try {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // For "/storage/emulated/10/DCIM", the split gives storage, emulated, 10, DCIM and
            // returns 10; a non-numeric third part is caught and returns 0.
            if (path.startsWith("storage/emulated/")) {
                String[] split = path.split("/");
                if (split.length > 2) {
                    userId = Integer.parseInt(split[2]);
                }
            }
        } catch (Exception e) {
            Log.w("LibFileProvider", path + " getUserId error: " + e);
        }
        return userId;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if ("verifyChecksum".equals(method)) {
            // A missing isFull extra reads as false, choosing partial verification.
            return buildVerifyBundle(path, extras.getBoolean("isFull"));
        }
        if ("getFileUri".equals(method)) {
            return buildFileUriBundle(path);
        }
        // Unknown method names return null.
        return null;
    }
}
