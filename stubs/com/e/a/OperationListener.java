// Stand-in for the Live SDK's REST listener (the SDK is served by no registry).
package com.e.a;

public interface OperationListener {
    void onComplete(aw operation);

    void onError(ay error, aw operation);
}
