/*
 * Hosts the com.zallenor.http API servlets in embedded Jetty and exercises each one with the sum
 * of two numbers. start registers four servlet classes under six names and paths, with their init
 * parameters and a performance-log filter. main sends requests through post and get, prints the
 * answers, and then prints the log files. SumRequest is filled in three ways: from a parsed
 * document (SumServlet), from query parameters (AjaxSumServlet) or from StAX events
 * (StaxSumServlet). Its sum() builds a SumResponse, which each base writes out either as a
 * document or as an XML stream.
 */
package com.zallenor.http;

import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIServlet;
import com.zallenor.http.api.AjaxAPIServlet;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.http.api.HttpResponseWrapper;
import com.zallenor.http.api.KeyedRequestModel;
import com.zallenor.http.api.PreformanceLogFilter;
import com.zallenor.http.api.RequestModel;
import com.zallenor.http.api.ResponseModel;
import com.zallenor.http.api.StaxAPIServlet;
import com.zallenor.http.api.StaxRequestModel;
import com.zallenor.http.api.StaxResponseModel;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Deploys the com.zallenor.http servlets in embedded Jetty on 127.0.0.1 with a small "sum" API
 * built on each API base (a + b), sends each one a request and prints its answer, then the
 * performance log lines the filter wrote (see README). Run: mvn -q test-compile exec:exec@servlets
 */
public class ServletExample {

    /** AES key of the API servlets' encrypted mode. */
    public static final byte[] KEY = "CHANGE_ME_AESKEY".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure(); // the servlets' log4j lines on the console
        // A fresh temporary directory, so the files listed at the end are only those the filter
        // wrote during this run.
        File logDir = Files.createTempDirectory("performance").toFile();
        // Port 0 lets the OS pick a free port; port(server) reads back the one it chose.
        Server server = start(0, logDir);
        try {
            String base = "http://127.0.0.1:" + port(server);
            String sum = "<sum><a>2</a><b>3</b></sum>";
            System.out.println("POST /api/sum " + sum + "\n  -> " + post(base + "/api/sum", sum));
            AESCipher cipher = AESCipher.getInstance(KEY);
            // The request XML is encrypted with KEY and Base64-encoded; the reply comes back in
            // the same form, so it is Base64-decoded and decrypted for printing.
            String enc = new String(Base64.encodeToByte(cipher.encrypt(sum.getBytes("UTF-8"))), "UTF-8");
            String reply = post(base + "/api/secure-sum", enc);
            System.out.println("POST /api/secure-sum (encrypted) " + enc + "\n  -> " + reply + "\n  = "
                    + new String(cipher.decrypt(Base64.decodeFast(reply.getBytes("UTF-8"))), "UTF-8"));
            System.out.println("GET /ajax/sum?a=4&b=5\n  -> " + get(base + "/ajax/sum?a=4&b=5"));
            System.out.println("POST /stax/sum " + sum + "\n  -> " + post(base + "/stax/sum", sum));
            // The same body again; staxSum has caching enabled, and SumRequest.getKey gives "2+3"
            // for it, so the answer can come from the cache without StaxSumServlet.computed
            // growing.
            System.out.println("POST /stax/sum again (from the cache)\n  -> " + post(base + "/stax/sum", sum));
            System.out.println("GET /old/index.html?x=1\n  -> " + get(base + "/old/index.html?x=1"));
        } finally {
            // Stopping the server in finally frees the port even when a request throws; the log
            // files are read only after the stop.
            server.stop();
        }
        for (File f : logDir.listFiles()) {
            System.out.println("performance log " + f.getName() + ":");
            System.out.print(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }

    /** Starts Jetty on 127.0.0.1 (port 0: any free one); the filter logs into logDir. */
    public static Server start(int port, File logDir) throws Exception {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ctx.setDisplayName("example");
        // The key is passed as the system property api.aes.key and is set before server.start().
        System.setProperty("api.aes.key", new String(KEY, StandardCharsets.US_ASCII));
        // These context parameters are keyed by servlet name and turn encryption on only for
        // secureSum and secureStax; sum and staxSum share their classes but get no such parameter.
        ctx.setInitParameter("secureSum.encrypt", "true");
        ctx.setInitParameter("secureStax.encrypt", "true");
        ctx.addServlet(new ServletHolder("sum", SumServlet.class), "/api/sum");
        ctx.addServlet(new ServletHolder("secureSum", SumServlet.class), "/api/secure-sum");
        ctx.addServlet(new ServletHolder("ajaxSum", AjaxSumServlet.class), "/ajax/sum");
        ServletHolder stax = new ServletHolder("staxSum", StaxSumServlet.class);
        // Cache settings are init parameters of this holder, so they apply to staxSum alone and
        // not to secureStax, which uses the same class.
        stax.setInitParameter("cache.enable", "true");
        stax.setInitParameter("cache.repository.name", "sums");
        ctx.addServlet(stax, "/stax/sum");
        ctx.addServlet(new ServletHolder("secureStax", StaxSumServlet.class), "/stax/secure-sum");
        ServletHolder redirect = new ServletHolder("redirect", RedirectServlet.class);
        redirect.setInitParameter("redirectTo", "localhost");
        ctx.addServlet(redirect, "/old/*");
        FilterHolder perf = new FilterHolder(PreformanceLogFilter.class);
        perf.setInitParameter("directory", logDir.getPath());
        // The filter sees every path, but only for requests dispatched directly, not for forwards
        // or includes.
        ctx.addFilter(perf, "/*", EnumSet.of(DispatcherType.REQUEST));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(ctx);
        server.start();
        return server;
    }

    public static int port(Server server) {
        // Server(InetSocketAddress) creates a single ServerConnector; its local port is the real
        // port once the server has started.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static String post(String url, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // With output enabled, writing the body makes this a POST; reading the input stream sends
        // it and throws on an error status.
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The answer's body, or its status and Location for a redirect. */
    public static String get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        // Integer division by 100 picks out any status from 300 to 399; for example, 302 yields
        // "302 " followed by the Location header.
        if (con.getResponseCode() / 100 == 3) {
            return con.getResponseCode() + " " + con.getHeaderField("Location");
        }
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The request: two numbers, from the XML document, its events or the query. */
    public static class SumRequest implements RequestModel, KeyedRequestModel {
        /**
         * Raw text of the a and b elements or parameters; it stays null when one is missing, and
         * sum() rejects that.
         */
        String a;
        String b;

        @Override
        public void readXMLEvent(XMLEventReader reader) throws XMLStreamException {
            // Reads to the end of the stream and keeps the text of any a or b element at any
            // depth; a later duplicate overwrites an earlier one.
            while (reader.hasNext()) {
                XMLEvent e = reader.nextEvent();
                if (e.isStartElement()) {
                    String name = e.asStartElement().getName().getLocalPart();
                    if (name.equals("a")) {
                        a = reader.getElementText();
                    } else if (name.equals("b")) {
                        b = reader.getElementText();
                    }
                }
            }
        }

        @Override
        public Object getKey(HttpRequestWrapper req) {
            // The cache key is built from the untrimmed text, e.g. "2+3"; so " 2" and "2" give
            // different keys even though their sum is the same.
            return a + "+" + b;
        }

        SumResponse sum() throws APIException {
            // A missing number becomes APIException code 1; text that is not a number throws
            // NumberFormatException from parseLong instead.
            if (a == null || b == null) {
                throw new APIException(1);
            }
            // trim allows surrounding spaces, so " 2 " and "3" give 5; a sum beyond the range of
            // long wraps around without an error.
            return new SumResponse(Long.parseLong(a.trim()) + Long.parseLong(b.trim()));
        }
    }

    /** The answer: status 0 and the sum, under the API's root element "sum". */
    public static class SumResponse implements ResponseModel, StaxResponseModel {
        final long result;

        SumResponse(long result) {
            this.result = result;
        }

        @Override
        public Document toDocument() {
            Element root = new Element("sum");
            root.addContent(new Element("status").setText("0"));
            root.addContent(new Element("result").setText(String.valueOf(result)));
            return new Document(root);
        }

        @Override
        public void writeXMLStream(XMLStreamWriter w) throws XMLStreamException {
            w.writeStartDocument();
            w.writeStartElement("sum");
            w.writeStartElement("status");
            w.writeCharacters("0");
            w.writeEndElement();
            w.writeStartElement("result");
            w.writeCharacters(String.valueOf(result));
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
        }
    }

    public static class SumServlet extends APIServlet {
        @Override
        protected String getAPIRootElementName() {
            return "sum";
        }

        @Override
        protected RequestModel getRequestModel(Document doc) {
            // JDOM's getChildText returns null for a missing child, which sum() then turns into
            // APIException 1.
            SumRequest req = new SumRequest();
            req.a = doc.getRootElement().getChildText("a");
            req.b = doc.getRootElement().getChildText("b");
            return req;
        }

        @Override
        protected ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp,
                RequestModel apireq) throws APIException {
            return ((SumRequest) apireq).sum();
        }
    }

    public static class AjaxSumServlet extends AjaxAPIServlet {
        @Override
        protected String getAPIRootElementName() {
            return "sum";
        }

        @Override
        protected RequestModel getRequestModel(HttpServletRequest req) {
            SumRequest model = new SumRequest();
            // The numbers come from request parameters, e.g. a=4&b=5 in the query gives 9.
            model.a = req.getParameter("a");
            model.b = req.getParameter("b");
            return model;
        }

        @Override
        protected ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp,
                RequestModel apireq) throws APIException {
            return ((SumRequest) apireq).sum();
        }
    }

    public static class StaxSumServlet extends StaxAPIServlet {
        /** How many sums the StAX servlets worked out (a cached answer adds none). */
        public static final AtomicInteger computed = new AtomicInteger();

        @Override
        protected String getAPIRootElementName() {
            return "sum";
        }

        @Override
        protected StaxRequestModel newRequestModel() {
            // A new model for each request, filled by readXMLEvent, so nothing carries over
            // between requests.
            return new SumRequest();
        }

        @Override
        protected StaxResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp,
                StaxRequestModel apireq) throws APIException {
            // The count is taken before sum() runs, so a request that sum() rejects with
            // APIException is counted too.
            computed.incrementAndGet();
            return ((SumRequest) apireq).sum();
        }
    }
}
