/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the server's answer to a chunk of a chunked upload: the upload's id a() and the bytes it holds b(). */
package com.dropbox.client2;

import java.util.Map;

public class f_2 {
    private final String uploadId;
    private final long offset;

    public f_2(Map<String, Object> answer) {
        uploadId = (String) answer.get("upload_id");
        offset = (Long) answer.get("offset");
    }

    public String a() {
        return uploadId;
    }

    public long b() {
        return offset;
    }
}
