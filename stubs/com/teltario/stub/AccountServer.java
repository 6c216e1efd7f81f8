// Stand-in for the vendor account's servers, which can't be reached here: plain Java HTTP on
// 127.0.0.1 answering the XML requests the account clients send (service-area lookup, device
// login, the account web service, the web-storage portal and gateway) for the users a run adds.
// A wrong password is refused; each check takes the password in any case (the gateway gets only
// the hash of its lower case). A run points the setting account.server at url().
package com.teltario.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountServer extends UserServer {
    // status codes of the servers: 0 success, 1 authentication failed, 5 no such user
    public AccountServer() throws IOException {
    }

    public boolean hasUser(String name) {
        return passwords.containsKey(name);
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    /** A fresh token for a user whose password the gateway accepted. */
    String newToken(String user) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A fresh device ticket for a user (by cus id) whose device login succeeded. */
    String newTicket(String cusId) {
        return UUID.randomUUID().toString();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 0 when the password (plain, or hashed when hashed is set) is the user's in any case, as the
     * gateway's hash of the lower case takes it; 5 for no user, else 1.
     */
    private int check(String user, String password, boolean hashed) {
        String known = user == null ? null : passwords.get(user);
        if (known == null) {
            return 5;
        }
        String given = hashed || password == null ? password : md5(password.trim().toLowerCase());
        return md5(known.trim().toLowerCase()).equals(given) ? 0 : 1;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = SignInServer.read(ex.getRequestBody());
        String time = String.valueOf(System.currentTimeMillis());
        String user = tag(body, "userid");
        if (path.equals("/aae/getservicearea")) {
            int status = passwords.containsKey(user) ? 0 : 5;
            reply(ex, "<getservicearea><status>" + status + "</status><servicearea>aae.account.local</servicearea><time>"
                    + time + "</time></getservicearea>");
        } else if (path.equals("/aae/login")) {
            int status = check(user, tag(body, "passwd"), false);
            String cusId = user == null ? null : String.valueOf(Math.abs(user.hashCode()));
            reply(ex, "<login><status>" + status + "</status>" + (status != 0 ? "" : "<cusid>" + cusId
                    + "</cusid><userticket>" + UUID.randomUUID() + "</userticket><deviceid>" + tag(body, "devicemd5mac")
                    + "</deviceid><deviceticket>" + newTicket(cusId) + "</deviceticket><ssoflag>0,1</ssoflag>")
                    + "<time>" + time + "</time></login>");
        } else if (path.equals("/member/requestservicegateway/")) {
            int status = check(user, tag(body, "password"), true);
            reply(ex, "<requestservicegateway><status>" + status + "</status><servicegateway>gateway.account.local:443"
                    + "</servicegateway><time>" + time + "</time></requestservicegateway>");
        } else if (path.equals("/member/acquiretoken/")) {
            int status = check(user, tag(body, "password"), true);
            reply(ex, "<aaa><status>" + status + "</status>" + (status != 0 ? "" : "<token>"
                    + newToken(user) + "</token><searchserver>search.account.local</searchserver>"
                    + "<inforelay>info.account.local</inforelay><webrelay>web.account.local</webrelay><package><display>Free"
                    + "</display><capacity>5</capacity><expire>2099-12-31</expire></package>") + "</aaa>");
        } else if (path.equals("/ws/awscusinfo.asmx/call")) {
            // a form: ApiID w000000011 signs in, w000000012 registers; ParaJson holds the fields
            Map<String, String> form = new ConcurrentHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            // this service answers ResultCode 1 for success
            String desc;
            try {
                JSONObject fields = new JSONObject(form.getOrDefault("ParaJson", "{}"));
                String login = fields.optString("login");
                if ("w000000012".equals(form.get("ApiID"))) {
                    desc = passwords.putIfAbsent(login, fields.optString("passwd")) == null ? null : "This account already exists";
                } else {
                    desc = check(login, fields.optString("passwd"), false) == 0 ? null : "Wrong account or password";
                }
            } catch (Exception e) {
                desc = "Invalid request";
            }
            reply(ex, "<WSResult><ResultCode>" + (desc == null ? 1 : 2) + "</ResultCode><ResultDesc>"
                    + (desc == null ? "OK" : desc) + "</ResultDesc><ReturnDataType>0</ReturnDataType></WSResult>");
        } else {
            SignInServer.send(ex, 404, "text/plain", "not found");
        }
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        SignInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}
