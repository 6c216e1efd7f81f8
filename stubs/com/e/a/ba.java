// Stand-in for the Live SDK's upload listener (the SDK is served by no registry): progress, the
// finished upload (its answer may hold an "error"), and an upload that got no answer.
package com.e.a;

public interface ba {
    void a(int totalBytes, int bytesRemaining, aw operation);

    void a(aw operation);

    void a(ay exception, aw operation);
}
