/* Stand-in for the Dropbox SDK 1.x (served by no registry), under the names the code uses: an entry's metadata (size a, folder d, modified e, client time f, path g, mime type k,
   revision m, a folder's contents o, size as text j). */
package com.dropbox.client2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class j {
    public long a;
    public boolean d;
    public String e;
    public String f;
    public String g;
    public String k;
    public String m;
    public String j;
    public List<j> o;

    public j(Map<String, Object> json) {
        this(new JSONObject(json));
    }

    public j(JSONObject json) {
        a = json.optLong("bytes");
        j = json.optString("size", a + " bytes");
        d = json.optBoolean("is_dir");
        e = json.optString("modified", null);
        f = json.optString("client_mtime", null);
        g = json.optString("path");
        k = json.optString("mime_type", null);
        m = json.optString("rev", null);
        JSONArray contents = json.optJSONArray("contents");
        if (contents != null) {
            o = new ArrayList<>();
            for (int n = 0; n < contents.length(); n++) {
                o.add(new j(contents.optJSONObject(n)));
            }
        }
    }

    /** The entry's name, the last part of its path. */
    public String a() {
        return g.substring(g.lastIndexOf('/') + 1);
    }

    /** The folder holding the entry, with a trailing slash. */
    public String b() {
        return g.equals("/") ? null : g.substring(0, g.lastIndexOf('/') + 1);
    }
}
