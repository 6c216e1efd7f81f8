// Stand-in for the clouds' sign-in services (OneDrive, Yandex, Dropbox), which can't be reached
// here: plain Java HTTP on 127.0.0.1 that hands back a fresh token for a user that signs in with
// the right password and refuses a wrong one. A run adds its users and points the settings
// live.server, yandex.oauth.server and dropbox.server at url().
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer extends UserServer {
    /** Where the Yandex sign-in page sends the browser back with the token in the fragment. */
    static final String YANDEX_REDIRECT = "https://oauth.yandex.com/verification_code";

    private final Map<String, String> tokenOwners = new ConcurrentHashMap<>();

    public SignInServer() throws IOException {
    }

    private String signIn(Map<String, String> form, String nameKey) {
        String name = form.get(nameKey);
        if (name == null || !form.getOrDefault("password", "").equals(passwords.get(name))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens are never removed, so /v5.0/me keeps accepting one after its stated expires_in of
        // 3600 seconds has passed, whereas the real services' tokens expire.
        tokenOwners.put(token, name);
        return token;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        form.putAll(parse(read(ex.getRequestBody())));
        boolean post = ex.getRequestMethod().equals("POST");
        // Unlike an OAuth 2.0 token endpoint, this branch ignores grant_type and client_id and
        // needs the user's name and password every time, so a refresh_token grant with the
        // returned refresh token is refused as invalid_grant.
        if (path.equals("/oauth20_token.srf") && post) {
            String token = signIn(form, "username");
            if (token == null) {
                send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"The user name or password is incorrect.\"}");
            } else {
                send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"refresh_token\":\"r" + token
                        + "\",\"expires_in\":3600,\"token_type\":\"bearer\"}");
            }
        } else if (path.equals("/v5.0/me")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String name = auth == null ? null : tokenOwners.get(auth.replace("Bearer ", ""));
            if (name == null) {
                send(ex, 401, "application/json", "{\"error\":{\"code\":\"request_token_invalid\",\"message\":\"invalid token\"}}");
            } else {
                send(ex, 200, "application/json", "{\"id\":\"" + Integer.toHexString(name.hashCode()) + "\",\"name\":\"" + name + "\"}");
            }
        } else if (path.equals("/authorize")) {
            // The token always goes back in the URL fragment, whatever response_type asks for,
            // whereas Yandex OAuth sends a code in the query when response_type is code.
            String token = post ? signIn(form, "login") : null;
            if (token != null) {
                ex.getResponseHeaders().add("Location", YANDEX_REDIRECT + "#access_token=" + token
                        + "&token_type=bearer&expires_in=31536000");
                send(ex, 302, "text/html", "");
            } else {
                send(ex, 200, "text/html", "<html><body>" + (post ? "<p>Wrong login or password</p>" : "")
                        + "<form method=\"post\"><input name=\"login\"/><input name=\"password\" type=\"password\"/>"
                        + "<input type=\"hidden\" name=\"client_id\" value=\"" + form.getOrDefault("client_id", "")
                        + "\"/><button>Sign in</button></form></body></html>");
            }
        } else if (path.equals("/dropbox/login") && post) {
            String token = signIn(form, "email");
            if (token == null) {
                send(ex, 401, "application/json", "{\"error\":\"invalid email or password\"}");
            } else {
                send(ex, 200, "application/json", "{\"uid\":\"" + Math.abs(form.get("email").hashCode())
                        + "\",\"token\":\"" + token + "\",\"secret\":\"s" + token + "\"}");
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
