/*
 * Answers every request with a redirect to the host given by the redirectTo init parameter,
 * keeping the original scheme, port, path and query.
 */
package com.zallenor.http;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {

    String redirectTo; 

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        redirectTo = config.getInitParameter("redirectTo");
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse rsp)
        throws ServletException, IOException {

        String uri = req.getRequestURI();
        StringBuilder sb = new StringBuilder();
        sb.append(req.getScheme()).append("://");
        // The port comes from the incoming request, so the target host must listen on the same
        // port; the query string is appended only when the request has one.
        sb.append(redirectTo).append(':').append(req.getServerPort());
        sb.append(uri);
        String query = req.getQueryString();
        if (query != null) {
            sb.append('?').append(query);
        }
        rsp.sendRedirect(sb.toString());
        
    }

}
