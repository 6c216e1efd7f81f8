/*
 * Subclass of the UserVoice SDK base class b_2. It supplies two style values read from static
 * fields of FileManagerActivity, the action bar background color, and a log archive built by d().
 * The stored context is used for resource lookups and for the app's data directory.
 */
package com.teltario.filemanager.activity;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class SupportLogConfig extends com.uservoice.uservoicesdk.b_2 {

    final Context context;

    SupportLogConfig(Context context1) {
        super();
        context = context1;
    }

    public int a() {
        return FileManagerActivity.userVoiceStyle;
    }

    public int b() {
        return FileManagerActivity.userVoiceAltStyle;
    }

    public int c() {
        return context.getResources().getColor(com.teltario.filemanager.R.color.actionbar_background);
    }

    // Dumps logcat into the app's data folder and returns the path of the zipped log.
    public String d() {
        String dataDir = context.getApplicationInfo().dataDir;
        File file = new File(dataDir, "ZenLog/");
        if (!file.exists()) {
            Log.w("GlobalVariable", "folder does not exist. mkdir");
            // mkdirs also creates any missing parent folders before log.txt is written into this
            // folder.
            file.mkdirs();
        }
        String logPath = (new StringBuilder()).append(file.getAbsolutePath()).append("/log.txt").toString();
        String zipPath = (new StringBuilder()).append(file.getAbsolutePath()).append("/log.zip").toString();
        // The -d flag makes logcat dump its current buffer and exit, so waitFor returns. The -v
        // threadtime flag adds timestamps and thread ids, and -f writes the output to logPath.
        String command = (new StringBuilder()).append("logcat -v threadtime -d -f ").append(logPath).toString();
        // If exec or the wait throws, the error is only logged, and zipping and returning zipPath
        // still go ahead.
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        } catch (InterruptedException interruptedexception) { 
            interruptedexception.printStackTrace();
        }
        String files[] = new String[1];
        files[0] = logPath;
        FileManagerActivity.zipFiles(files, zipPath);
        return zipPath;
    }
}
