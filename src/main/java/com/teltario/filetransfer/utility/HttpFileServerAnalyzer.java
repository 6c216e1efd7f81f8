package com.teltario.filetransfer.utility;

import com.teltario.tracking.usage.FileAction;
import com.teltario.tracking.usage.UsageKey;
import com.teltario.tracking.usage.UsageTracker;

/** Counts the commands of the file-transfer server in the running usage session. */
public class HttpFileServerAnalyzer {

    public static void commandExecuted(HttpServerEvents event) {
        UsageTracker.recordUsage(new UsageKey(FileAction.valueOf(event.getAction().name())));
    }
}
