/*
 * Base for servlets that take an XML request body and answer with XML. service parses the body,
 * Base64-decoding and AES-decrypting it when encryption is on, hands the document to the subclass
 * to build a RequestModel, lets the subclass process it, and writes the ResponseModel's document
 * back in the same mode. Any failure is answered with a document under the subclass's root element
 * carrying a status code and a timestamp. The cipher is one static instance shared by every
 * subclass.
 */
package com.zallenor.http.api;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;

public abstract class APIServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(APIServlet.class);
    private static AESCipher cipher;
    
    static {
        // If the cipher cannot be built, the RuntimeException fails class initialization, and
        // neither this class nor any subclass can load.
        // The key is the system property api.aes.key; without it no cipher is built, and encrypted
        // mode fails.
        try {
            String key = System.getProperty("api.aes.key");
            cipher = key == null ? null : AESCipher.getInstance(key.getBytes());
        } catch (CryptoException ce) {
            log.fatal("FAILED to initialize cipher", ce);
            throw new RuntimeException(ce);
        }
    }
    
    protected boolean isEncrypt() {
        return false;
    }
    
    /**
     * Boolean.parseBoolean makes any value other than "true" in any letter case, including a
     * missing parameter, mean plain XML for both the request and the response.
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {     
        
        //是否encrypt? --配在<context-param>内，命名规则为servletName.encrypt
        boolean encrypt = Boolean.parseBoolean(getServletContext()
                .getInitParameter(getServletName() + ".encrypt")); 
        
        //get request root tag
        String root = getAPIRootElementName();
        try {         

            Document xmlDoc = parseRequestDocument(req, encrypt);//解密拼装xml  
            //根据requestXML内容构造HttpRequestModel
            RequestModel apireq = getRequestModel(xmlDoc);
            ResponseModel apirsp = processRequest(new HttpRequestWrapper(req),
                                               new HttpResponseWrapper(rsp), apireq);
            // If writing this response throws, the generic catch below tries to send an error
            // document on the same response.
            sendResponseXML(apirsp.toDocument(), encrypt, rsp);
        
        } catch (APIException apie) {
            // An APIException without a cause is answered without logging; only ones wrapping
            // another exception are logged.
            if(apie.getCause() != null) {
                log.warn(root + " error:", apie);
            }
            sendResponseXML(createErrorStatusDocument(root, apie), encrypt,  rsp);
        } catch(Exception e) {
            log.warn(root + " error:", e);            
            // Any other exception, including XML parse and decryption failures rethrown by
            // parseRequestDocument, is answered with status 999.
            sendResponseXML(createErrorStatusDocument(root, new APIException(999)),
                            encrypt, rsp);
        }

    }
    
    /**
     * return request document
     */
    private static Document parseRequestDocument(HttpServletRequest req, boolean isEncrypt) 
        throws  JDOMException, CryptoException, IOException {

        Document doc = null;
        if (isEncrypt) {
            // The whole encrypted body is read into memory first because Base64 decoding and
            // decryption work on the complete byte array.
            byte[] encBytes = ByteUtils.readBytes(req.getInputStream());
            // Each catch logs the raw body and the User-Agent header, then rethrows the same
            // exception; JDOMParseException is a subclass of JDOMException, so its clause must
            // come before the broader one.
            try {   
                //base64 decode and decrypt
                byte[] clrBytes = cipher.decrypt(Base64.decodeFast(encBytes)); 
                doc = JDomXmlUtil.readXML(new ByteArrayInputStream(clrBytes));
            } catch (CryptoException e) {
                //若encrypt解密出错的話
                log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"
                         + req.getHeader("User-Agent"));                
                throw e;
            } catch (JDOMParseException e) {
                //若encrypt解密出错的話
                log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"
                        + req.getHeader("User-Agent"));                
               throw e;
            } catch (JDOMException e) {
                //若encrypt解密出错的話
                log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"
                        + req.getHeader("User-Agent"));                
               throw e;
            }
                    
        } else {
            doc = JDomXmlUtil.readXML(req.getInputStream());
        }

        return doc;
    }
    
    private static Document createErrorStatusDocument(String rootName, APIException apie) {

        // For code 999 this yields a root element with a status child holding 999 and a time child
        // holding System.currentTimeMillis() at build time.
        Element rootEle = new Element(rootName);
        rootEle.addContent(new Element("status").addContent(String.valueOf(apie.getErrorCode())));
        rootEle.addContent(new Element("time").setText(String.valueOf(System.currentTimeMillis())));
        return new Document(rootEle);
    }

    private static void sendResponseXML(Document doc, boolean isEncrypt,
                                                      ServletResponse rsp) throws IOException {

        if (isEncrypt) {
            // The document is serialized fully into memory so the cipher can encrypt it as one
            // array; the body sent is the Base64 text of the ciphertext.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JDomXmlUtil.writeXML(doc, baos);         
            try {
                byte[] clrBytes = baos.toByteArray();
                byte[] encBytes = cipher.encrypt(clrBytes);
                //base64
                byte[] b64Bytes = Base64.encodeToByte(encBytes);
                rsp.getOutputStream().write(b64Bytes);
                rsp.getOutputStream().flush();
                rsp.getOutputStream().close();
             } catch (CryptoException e) {
                 // Wrapping keeps the IOException-only signature, so when this runs inside
                 // service's catch blocks the failure escapes to the container.
                 throw new IOException(e);
             }
        } else {
            OutputStream os = rsp.getOutputStream();
            JDomXmlUtil.writeXML(doc, os);
            os.flush();
            // Closing the output stream ends the response, so nothing can be appended after this
            // document.
            os.close();
         }
    }
    
    /**
     * Subclass contract: the root name is fetched before parsing and names the error document;
     * getRequestModel and processRequest may throw APIException to answer with that exception's
     * error code.
     */
    protected abstract String getAPIRootElementName();
    protected abstract RequestModel getRequestModel(Document doc) throws APIException;
    protected abstract  ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp,
                                                  RequestModel apireq) throws APIException;
    
    
}
