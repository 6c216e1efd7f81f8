/*
 * Reads an XML request into a StaxRequestModel with StAX and writes a StaxResponseModel back as
 * XML. init fixes per-instance encrypt and cache flags; service, when encrypting, decrypts the
 * whole body into memory and buffers doProcess output for encryption, otherwise streams directly.
 * doProcess can serve a stored response string for keyed request models instead of calling
 * processRequest. Every failure becomes an APIException, saved as request attribute
 * "key.apiexception" and answered by sendError with a status-only document.
 */
package com.zallenor.http.api;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.cache.CacheRepository;
import com.zallenor.utils.cache.CacheRepositoryManager;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.xml.StaxUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public abstract class StaxAPIServlet extends HttpServlet {

   private static final Logger log = Logger.getLogger(StaxAPIServlet.class);   
   /**
    * The cipher is static and shared by all subclasses, while encrypt, cache and repos belong to
    * each servlet instance and are set in init.
    */
   protected static AESCipher cipher;
   protected boolean cache;
   protected boolean encrypt; 
   /**
    * repos is assigned only when caching is enabled, and doProcess reads it only under the same
    * flag.
    */
   protected CacheRepository<Object, String> repos;
   
   static {
       // Fails class loading the same way as APIServlet if the cipher cannot be built.
       // The key is the system property api.aes.key, as in APIServlet.
       try {           
           String key = System.getProperty("api.aes.key");
           cipher = key == null ? null : AESCipher.getInstance(key.getBytes());
       } catch (CryptoException ce) {           
           log.fatal("FAILED to initialize cipher", ce);
           throw new RuntimeException(ce);
       }
   }

   @Override 
   public void init(ServletConfig config) throws ServletException {

       super.init(config);
       ServletContext ctx = config.getServletContext();
       String servletName = config.getServletName();
       //encrypt?
       String strEncrypt = ctx.getInitParameter(servletName + ".encrypt");

       String strCache = config.getInitParameter("cache.enable");
       encrypt = StringUtils.toBoolean(strEncrypt, false);
       cache = StringUtils.toBoolean(strCache, false);

       log.info(servletName + " encrypt:" + encrypt + " cache:" + cache);

       if(cache) {
           String reponame = config.getInitParameter("cache.repository.name");
           repos = CacheRepositoryManager.getRepository(reponame);            
       }
    
   }

   @Override
   protected void service(HttpServletRequest req, HttpServletResponse rsp) throws  IOException  {      
		   try {
		       //parse xml
			   if (encrypt) {
				   // The full body is decoded and decrypted before parsing, and doProcess writes
				   // into a memory buffer so the response can be encrypted as one array and sent
				   // as Base64 text.
				   byte[] clrBytes = cipher.decrypt(Base64.decodeFast(ByteUtils.readBytes(req.getInputStream())));
				   ByteArrayInputStream in = new ByteArrayInputStream(clrBytes);
				   ByteArrayOutputStream out = new ByteArrayOutputStream();
				   doProcess(req, rsp, in, out);
				   byte[] b64Bytes = Base64.encodeToByte(cipher.encrypt(out.toByteArray()));
				   //对rsp写服务器响应
				   rsp.getOutputStream().write(b64Bytes);
				   rsp.getOutputStream().flush();
				   rsp.getOutputStream().close();
			   } else {
				   // In plain mode doProcess reads the request stream and writes the response
				   // stream directly, with no buffering here.
				   doProcess(req, rsp, req.getInputStream(), rsp.getOutputStream());
				   rsp.getOutputStream().flush();
				   rsp.getOutputStream().close();
			   }
		   } catch (XMLStreamException e) {
		       // Exceptions map to codes: XML stream errors 12, crypto errors 13, an APIException
		       // keeps its own code, anything else 999; each is stored on the request before the
		       // error is sent.
		       APIException apie = new APIException(12, e);
		       req.setAttribute("key.apiexception", apie);
		       sendError(rsp, getAPIRootElementName(), apie);
		   } catch (CryptoException e) {
		       APIException apie = new APIException(13, e);
               req.setAttribute("key.apiexception", apie);
               sendError(rsp, getAPIRootElementName(), apie);
		   } catch (APIException e) {
		       req.setAttribute("key.apiexception", e);
               sendError(rsp, getAPIRootElementName(), e);
		   } catch (Exception e) {
		       APIException apie = new APIException(999, e);
               req.setAttribute("key.apiexception", apie);
               sendError(rsp, getAPIRootElementName(), apie);
		   }
   }


   protected void sendError(HttpServletResponse rsp, String rootName, APIException apie) {
       try {   

           // A code of -999 is rewritten to 999 before it is logged and sent.
           if(apie.getErrorCode() == -999) {
               apie.setErrorCode(999);
           }

           log.warn("error code:" + apie.getErrorCode(), apie);
           
           ByteArrayOutputStream out = null;
           XMLStreamWriter xmlsw;
           // In encrypted mode the error XML is built in memory, then encrypted and Base64-encoded
           // like a normal response; otherwise it streams straight out.
           if(encrypt) {
               out = new ByteArrayOutputStream();
               xmlsw = StaxUtils.createXMLStreamWriter(out);
           } else {
               xmlsw = StaxUtils.createXMLStreamWriter(rsp.getOutputStream());
           }
               
           xmlsw.writeStartDocument();
           // The error document holds only the root and a status element, e.g. status 12 after an
           // XMLStreamException, with no time element.
           xmlsw.writeStartElement(getAPIRootElementName());
           xmlsw.writeStartElement("status");
           xmlsw.writeCharacters(String.valueOf(apie.getErrorCode()));
           xmlsw.writeEndElement();
           xmlsw.writeEndElement();
           xmlsw.writeEndDocument();
           xmlsw.flush();
           xmlsw.close();         
           if(encrypt && out != null) {               
               byte[] b64Bytes = Base64.encodeToByte(cipher.encrypt(out.toByteArray()));
               ByteUtils.saveBytes(b64Bytes, rsp.getOutputStream());
           }
           rsp.getOutputStream().flush();
           rsp.getOutputStream().close();
       } catch (Exception e) {
           // Any failure while sending the error is only logged, so the client may get a partial
           // or empty response.
           log.error("exception on sendError().", e);
       }
   }

   //读取请求XML，处理后写出响应XML；可缓存的请求按key取缓存
    protected void doProcess(HttpServletRequest req, HttpServletResponse rsp, InputStream in, OutputStream out) 
            throws APIException, XMLStreamException, IOException {
	
	    // Request and response text are always treated as UTF-8, whatever charset the HTTP headers
	    // declare.
	    InputStreamReader reader = new InputStreamReader(in, "utf-8");
	    OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8"); 
	    HttpRequestWrapper reqWrapper = new HttpRequestWrapper(req);
	    HttpResponseWrapper rspWrapper = new HttpResponseWrapper(rsp);
	    XMLEventReader xmler = StaxUtils.createXMLEventReader(reader);
	
	    StaxRequestModel apireq = newRequestModel();
	
	    //parse to java model
	    apireq.readXMLEvent(xmler);

	    // Caching applies only when enabled and the parsed model is a KeyedRequestModel; the key
	    // comes from that model and the request wrapper.
	    if(cache && apireq instanceof KeyedRequestModel) {
	        KeyedRequestModel keyreq = (KeyedRequestModel)apireq;
	        Object key = keyreq.getKey(reqWrapper);
	        // This local String shadows the boolean field cache for the rest of the block.
	        String cache = repos.getCache(key);
	        
	        // On a miss the response is rendered into a string, stored under the key, then
	        // written; processRequest runs only on misses.
	        if(cache == null) {
	            log.debug("cache not found with key:" + key);
    	        StringWriter sw = new StringWriter();
    	        XMLStreamWriter tempxmlsw = StaxUtils.createXMLStreamWriter(sw);
    	        StaxResponseModel apirsp = processRequest(reqWrapper, rspWrapper, apireq); 
    		    //create to xml
    	        apirsp.writeXMLStream(tempxmlsw);
    		    tempxmlsw.flush();
    		    tempxmlsw.close();  
                cache = sw.toString();	        
    		    repos.putCache(key, cache);
	        } else {	            
	            // On a hit processRequest is skipped, and the key and request model are left as
	            // request attributes for code that runs later on this request.
	            req.setAttribute("com.zallenor.api.cache.key", key);
	            req.setAttribute("com.zallenor.api.cache.reqmodel", keyreq);
	        }
	        
	        writer.write(cache);
            writer.flush();
            // Closing the writer also closes the stream beneath it, so the response body is
            // complete at this point.
            writer.close(); 
	        
	    } else {
	        XMLStreamWriter xmlsw = StaxUtils.createXMLStreamWriter(writer);
            StaxResponseModel apirsp = processRequest(reqWrapper, rspWrapper, apireq); 
            //create to xml
            apirsp.writeXMLStream(xmlsw);
            xmlsw.flush();
            xmlsw.close();  
	    }

	  
    }

    /**
     * Subclass contract: newRequestModel is called once per doProcess, and its model is filled
     * from the XML events before processRequest sees it; either may throw APIException to answer
     * with that exception's code.
     */
    protected abstract  StaxResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp,
                                                         StaxRequestModel apireq) throws APIException;

    protected abstract  StaxRequestModel newRequestModel() throws APIException;

    protected abstract String getAPIRootElementName();
              
}
