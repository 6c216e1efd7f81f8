/*
 * Runs the same request cycle as APIServlet but without an XML request body or encryption: the
 * subclass builds its RequestModel straight from the HttpServletRequest and processes it, and the
 * ResponseModel's document is written back as plain XML. Failures produce a document under the
 * subclass's root element with a status code and a timestamp.
 */
package com.zallenor.http.api;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public abstract class AjaxAPIServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(AjaxAPIServlet.class);
    
    @Override
    public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {        

        try {            
            RequestModel apireq = getRequestModel(req);
            ResponseModel apirsp = processRequest(new HttpRequestWrapper(req), 
                                               new HttpResponseWrapper(rsp), apireq);
            sendResponseXML(apirsp.toDocument(), rsp);
        
        } catch (APIException apie) {
            // Only APIExceptions that wrap a cause are logged; one thrown without a cause is
            // answered without logging.
            if(apie.getCause() != null) {
                log.warn(getAPIRootElementName() + " error:", apie);
            }
            sendResponseXML(createErrorStatusDocument(getAPIRootElementName(), apie), rsp);
        } catch(Exception e) {
            log.warn(getAPIRootElementName() + " error:", e);
            // Any other exception, including a failure while writing the success response, is
            // answered with status 999 on the same response.
            sendResponseXML(createErrorStatusDocument(getAPIRootElementName(), new APIException(999)),
                    rsp);
        }

    }
    
    private static Document createErrorStatusDocument(String rootName, APIException apie) {

        Element rootEle = new Element(rootName);
        rootEle.addContent(new Element("status").addContent(String.valueOf(apie.getErrorCode())));
        rootEle.addContent(new Element("time").setText(String.valueOf(System.currentTimeMillis())));
        return new Document(rootEle);
    }

    /**
     * The stream is closed after writing, which ends the response.
     */
    private static void sendResponseXML(Document doc,  ServletResponse rsp) throws IOException {

            OutputStream os = rsp.getOutputStream();
            JDomXmlUtil.writeXML(doc, os);
            os.flush();
            os.close();
    }

    protected abstract String getAPIRootElementName();
    protected abstract RequestModel getRequestModel(HttpServletRequest req) throws APIException;
    protected abstract  ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, 
                                                  RequestModel apireq) throws APIException;
}
