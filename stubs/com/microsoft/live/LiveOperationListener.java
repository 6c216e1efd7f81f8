// Stand-in for the Live SDK's REST listener (the SDK is served by no registry).
package com.microsoft.live;

public interface LiveOperationListener {
    void onComplete(LiveOperation operation);

    void onError(LiveOperationException error, LiveOperation operation);
}
