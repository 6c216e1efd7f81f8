/*
 * Runs the example Jetty server once for the class on port 0, logging into a temporary folder,
 * with an AES cipher built from the example's key. encrypted and decrypted wrap the secure
 * endpoints: UTF-8, then the cipher, then Base64, and back. Tests post sum documents to the plain,
 * secure, ajax and StAX endpoints and check the redirects of /old paths. They read the filter's
 * log files, the StAX cache counter and the status codes answered for failures. Server and cipher
 * are static and shared by every test, so cache counts are taken relative to a value read first.
 */
package com.zallenor.http;

import static com.zallenor.http.ServletExample.get;
import static com.zallenor.http.ServletExample.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallenor.http.ServletExample.StaxSumServlet;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The servlets deployed in Jetty on 127.0.0.1 as the README's example deploys them. */
public class ServletsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Server server;
    private static File logDir;
    private static String base;
    private static AESCipher cipher;

    @BeforeClass
    public static void start() throws Exception {
        logDir = tmp.newFolder("performance");
        // Port 0 lets the server bind any free port; port(server) reads the one it got, used to
        // build base.
        server = ServletExample.start(0, logDir);
        base = "http://127.0.0.1:" + ServletExample.port(server);
        cipher = AESCipher.getInstance(ServletExample.KEY);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String encrypted(String clear) throws Exception {
        return new String(Base64.encodeToByte(cipher.encrypt(clear.getBytes("UTF-8"))), "UTF-8");
    }

    private static String decrypted(String reply) throws Exception {
        return new String(cipher.decrypt(Base64.decodeFast(reply.getBytes("UTF-8"))), "UTF-8");
    }

    /** What the filter logged of the sum requests: one file per last path segment and minute, sum.yyyyMMdd-HHmm.plg. */
    private static String sumLog() throws IOException {
        StringBuilder log = new StringBuilder();
        // Only files named like sum.20240101-1200.plg are read, and their contents are joined in
        // listing order.
        for (File f : logDir.listFiles((d, name) -> name.matches("sum\\.\\d{8}-\\d{4}\\.plg"))) {
            log.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return log.toString();
    }

    @Test
    public void eachServletAnswersAndTheFilterLogsTheRequest() throws Exception {
        String sum = "<sum><a>2</a><b>3</b></sum>";
        String answer = "<sum><status>0</status><result>5</result></sum>";
        assertTrue(post(base + "/api/sum", sum).contains(answer));
        assertTrue(decrypted(post(base + "/api/secure-sum", encrypted(sum))).contains(answer));
        // The ajax endpoint takes its operands from the query string, not a posted document.
        assertTrue(get(base + "/ajax/sum?a=4&b=5").contains("<sum><status>0</status><result>9</result></sum>"));
        assertTrue(post(base + "/stax/sum", "<sum><a>20</a><b>22</b></sum>")
                .endsWith("<sum><status>0</status><result>42</result></sum>"));
        int port = ServletExample.port(server);
        // For a redirect the reply reads "302 " and the target, which keeps path and query but
        // names localhost.
        assertEquals("302 http://localhost:" + port + "/old/a/b.html?x=1&y=2",
                get(base + "/old/a/b.html?x=1&y=2"));
        assertEquals("302 http://localhost:" + port + "/old/c", get(base + "/old/c"));

        // the filter writes its line on the server's thread once the answer has gone
        String log = sumLog();
        // Polls at most 1000 times, 10 ms apart, about ten seconds, until both sum paths appear in
        // the log.
        for (int i = 0; i < 1000 && !(log.contains(",/api/sum,") && log.contains(",/ajax/sum,")); i++) {
            Thread.sleep(10);
            log = sumLog();
        }
        // (?s) lets the line stand anywhere in the log: a yyyy/MM/dd HH:mm:ss time, the path, a
        // decimal number, then a newline.
        assertTrue(log, log.matches(
                "(?s)(.*\n)?\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,/api/sum,\\d+\\.\\d+\n.*"));
        assertTrue(log, log.contains(",/ajax/sum,"));
    }

    @Test
    public void staxServletAnswersARepeatedKeyFromItsCache() throws Exception {
        // computed counts sums really worked out; it is read first because other tests also post
        // to /stax/sum.
        int before = StaxSumServlet.computed.get();
        String first = post(base + "/stax/sum", "<sum><a>7</a><b>8</b></sum>");
        assertTrue(first.endsWith("<result>15</result></sum>"));
        // The repeated key gets the same answer without a new computation, so the count rises by
        // one only.
        assertEquals(first, post(base + "/stax/sum", "<sum><a>7</a><b>8</b></sum>"));
        assertEquals(before + 1, StaxSumServlet.computed.get());
        // Changing b makes a new key, so the count rises again.
        post(base + "/stax/sum", "<sum><a>7</a><b>9</b></sum>");
        assertEquals(before + 2, StaxSumServlet.computed.get());
    }

    @Test
    public void failuresAnswerAStatusUnderTheApiRoot() throws Exception {
        // an APIException's own code, in each API base
        assertTrue(post(base + "/api/sum", "<sum><a>2</a></sum>").matches("(?s).*<sum><status>1</status><time>\\d+</time></sum>.*"));
        assertTrue(get(base + "/ajax/sum?a=4").contains("<sum><status>1</status>"));
        assertTrue(post(base + "/stax/sum", "<sum><b>2</b></sum>").endsWith("<sum><status>1</status></sum>"));
        // any other failure is 999: an unreadable document, a body that does not decrypt
        assertTrue(post(base + "/api/sum", "<sum><a>2</a>").contains("<sum><status>999</status>"));
        // The answer to a body that does not decrypt is still encrypted, so it is decrypted before
        // matching.
        assertTrue(decrypted(post(base + "/api/secure-sum", "AAAAAAAA")).contains("<sum><status>999</status>"));
        // the StAX base tells XML (12) and crypto (13) failures apart, encrypted in encrypted mode
        assertTrue(post(base + "/stax/sum", "<sum><a>2</a>").endsWith("<sum><status>12</status></sum>"));
        assertTrue(decrypted(post(base + "/stax/secure-sum", "AAAAAAAA")).endsWith("<sum><status>13</status></sum>"));
        // A non-numeric operand is neither an XML nor a crypto failure, so even the StAX base
        // answers 999.
        assertTrue(decrypted(post(base + "/stax/secure-sum", encrypted("<sum><a>1</a><b>x</b></sum>")))
                .endsWith("<sum><status>999</status></sum>"));
    }
}
