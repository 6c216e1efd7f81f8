/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: the stream of a file's content from the server's answer. */
package com.dropbox.client2;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import com.dropbox.client2.a.b_2;

public class h extends FilterInputStream {
    private final HttpUriRequest request;

    public h(HttpUriRequest request, HttpResponse response) throws b_2 {
        super(null);
        this.request = request;
        try {
            in = response.getEntity().getContent();
        } catch (IOException e) {
            throw new b_2(e);
        }
    }

    @Override
    public void close() throws IOException {
        request.abort();
        super.close();
    }
}
