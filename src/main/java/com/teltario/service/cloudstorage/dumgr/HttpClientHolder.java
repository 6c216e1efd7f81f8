/*
 * Lazily builds one Apache HttpClient per holder and sends GET and POST requests through it,
 * adding any given headers to each request. getHttpClient uses double-checked locking on the
 * volatile field, so concurrent first calls build only one client, and shutdown closes its
 * connection manager under the same lock. Lombok's @SneakyThrows rethrows checked exceptions from
 * setup and execution without declaring them, so callers can receive an IOException that their
 * signatures do not show.
 */
package com.teltario.service.cloudstorage.dumgr;

import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientHolder {
    /**
     * Connect and read timeouts in milliseconds, 30 seconds each, applied only when the client is
     * first built.
     */
    private static int connectTimeout = 30000;
    private static int socketTimeout = 30000;
    volatile DefaultHttpClient httpClient = null ; 

    @SneakyThrows
    private HttpResponse executeRequest(HttpUriRequest req, Map<String, String> headers) {    	 	
        // A null or empty map adds nothing; addHeader appends, so a name already on the request
        // gets a second value.
        if(headers != null && !headers.isEmpty()) {
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                req.addHeader(key, value);
            }
        }
        return getHttpClient().execute(req);
    }
    
    public HttpResponse get(String uri) {
        				
    	// The cast selects the Map overload of get, and null means no extra headers.
    	return this.get(uri, (Map)null);
    }
    
    public HttpResponse post(String uri, String data) {
        return this.post(uri, data, null);
    }
    
    @SneakyThrows
    public HttpResponse post(String uri, String data, Map<String, String> headers) {
        HttpPost post = new HttpPost(uri);
        // The body is sent as a UTF-8 string entity; the constructor's
        // UnsupportedEncodingException is rethrown unchecked.
        StringEntity entity = new StringEntity(data, "UTF-8");
        post.setEntity(entity);
        return this.executeRequest(post, headers);
    }
    
    public HttpResponse get(String uri, Map<String, String> headers) {
        HttpGet get = new HttpGet(uri);
        return this.executeRequest(get, headers);
    }
    
    @SneakyThrows
    public HttpClient getHttpClient() {
    	if(httpClient == null ) {    		
	  		 synchronized(this) {
	  			// The second null check inside the lock stops a thread that waited on the lock
	  			// from replacing a client another thread has just built.
	  			if(httpClient == null ) {
  		     		BasicHttpParams httpParams = new BasicHttpParams();

  		    		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
  		    		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

  		    		// Caps the pool at 100 connections across all routes.
  		    		ConnManagerParams.setMaxTotalConnections(httpParams, 100);
  		    		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

  		    		// registers schemes for both http and https
  		    		try {
  		    			SSLSocketFactory sslf = SSLSocketFactory.getSocketFactory();

  		     			SchemeRegistry registry = new SchemeRegistry();
  		     			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
  		     			registry.register(new Scheme("https", sslf, 443));

  		     			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);
  		    			httpClient = new DefaultHttpClient(manager, httpParams);
  		    		} catch(Exception e) {
  		    			throw new Exception(e.toString());
  		    		}	  				
	  			}
	  			return httpClient;
	  		 }
    	}
    	return httpClient;
   }
    
   public void shutdown() {
 	                  		 
	   // Takes the same lock as creation, so it cannot run while the client is being built.
	   synchronized(this) {
		   if(httpClient != null ){
			 	 httpClient.getConnectionManager().shutdown();
	 	     }
	    }	   			
    }
    
}
