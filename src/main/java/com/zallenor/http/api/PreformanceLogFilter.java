/*
 * Times each request as it passes down the filter chain and appends the URI and elapsed seconds to
 * a log4j logger dedicated to that URI. The logger and its period-rolling file appender are built
 * on a URI's first request and kept as a servlet-context attribute named "logger." plus the URI,
 * so later requests reuse them; destroy removes every such attribute and its appenders. Directory,
 * file naming, layout and roll period come from filter init parameters with defaults.
 */
package com.zallenor.http.api;

import com.zallenor.utils.log.PeriodRollingFileAppander;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class PreformanceLogFilter implements Filter {

    private ServletContext ctx;
    private String directory;
    private String datePattern;          
    private String suffix;
    private String layout;
    private long period;
    
	public void init(FilterConfig filterConfig) throws ServletException {
        
	    ctx = filterConfig.getServletContext();        
        // The default directory embeds the context's display name, e.g. log/shop/performance for a
        // context named shop.
        directory =readParameter(filterConfig, "directory", "log/"+ ctx.getServletContextName() +"/performance");
		datePattern = readParameter(filterConfig, "datePattern", ".yyyyMMdd-HHmm");
        suffix = readParameter(filterConfig, "suffix",".plg");	    
	    layout = readParameter(filterConfig, "layout",
                                     "%d{yyyy/MM/dd HH:mm:ss},%m%n");        
        try {
            // A non-numeric period has its stack trace printed and is replaced with 1, the same
            // value as the default.
            period = Long.parseLong(readParameter(filterConfig, "period", "1"));            
        } catch (Exception e) {
            e.printStackTrace();
            period = 1;
        }
	}

    private static String readParameter(FilterConfig filterConfig, String key, String default_value) {
        String v = filterConfig.getInitParameter(key);
        return (v !=  null) ? v : default_value;
    }
	
	public void destroy() {
	    // Matching names are collected first so attributes are not removed while the enumeration
	    // over them is still being walked.
	    List<String> keys = new ArrayList<String>();
	    Enumeration<?> names = ctx.getAttributeNames();
	    while (names.hasMoreElements()) {
	        Object name = names.nextElement();
	        if (name instanceof String && ((String) name).startsWith("logger.")) {
	            keys.add((String) name);
	        }
	    }
	    for (String key : keys) {
	        Object o = ctx.getAttribute(key);
	        if (o instanceof Logger) {
	            // Closes each appender while removing it.
	            ((Logger) o).removeAllAppenders();
	        }
	        ctx.removeAttribute(key);
	    }
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain chain)
	    throws IOException, ServletException {
	       
	    long start = System.currentTimeMillis();
	    // Elapsed time covers everything downstream in the chain, including the servlet itself.
	    chain.doFilter(req, rsp);
	    long end = System.currentTimeMillis();
	    HttpServletRequest hsq = (HttpServletRequest) req;
	    String uri = hsq.getRequestURI();
	    StringBuilder sb = new StringBuilder(uri);
	    // Milliseconds become float seconds, so a 1530 ms request to /api/login logs as
	    // "/api/login,1.53".
	    sb.append(',').append((end - start)/1000f);	    
	    
	    Logger log = (Logger) ctx.getAttribute("logger."+uri);
	    if(log == null) {
	        // The file base name is the URI's last path segment: /api/user/login gives login,
	        // while "/" splits into no elements and gives an empty name.
	        String[] strs = uri.split("/");
	        String s = (strs.length > 0) ? strs[strs.length-1] : ""; 
    	    Appender app = new PeriodRollingFileAppander(
    	            directory, datePattern, s, suffix, period);
    	    app.setLayout(new PatternLayout(layout));
    	    // getLogger returns the same named logger on every call, so any appenders already on
    	    // it are cleared before the new one is attached.
    	    log = Logger.getLogger(uri);
    	    log.removeAllAppenders();
    	    log.setLevel(Level.INFO);
    	    log.addAppender(app);
    	    ctx.setAttribute("logger."+uri, log);
	    }
	    
	    log.info(sb.toString());
	}
	
}
