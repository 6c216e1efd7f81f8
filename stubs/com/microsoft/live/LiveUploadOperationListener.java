// Stand-in for the Live SDK's upload listener (the SDK is served by no registry): progress, the
// finished upload (its answer may hold an "error"), and an upload that got no answer.
package com.microsoft.live;

public interface LiveUploadOperationListener {
    void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);

    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);
}
