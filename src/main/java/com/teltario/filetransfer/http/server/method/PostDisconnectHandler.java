/*
 * Ends a receiving session on a disconnect POST. It needs a receive handler and a session id
 * parsed from the headers, and answers 403 without the handler, 400 without the id, and 200 after
 * telling the handler.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.receive.IReceiveFileHandler;

import fi.iki.elonen.NanoHTTPD;

public class PostDisconnectHandler extends PostHandler {
	
	public PostDisconnectHandler(NanoHTTPD.IHTTPSession session, FileManager fileManager, IReceiveFileHandler receiveFileHandler) {
		super(session, fileManager, receiveFileHandler);
	}

	@Override
	public NanoHTTPD.Response executeMethod(){
		NanoHTTPD.Response response = null;
		// 沒有接收處理器就拒絕
		if(receiveFileHandler == null){
			response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, null, null);
		} else {
			// 解析得到的sessionId
			String  sessionId = parseSessionId(session.getHeaders());
			// 沒有session
			if(sessionId == null){
				response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, null, null);
			} else {
				// Only a non-null session id reaches the handler, and the 200 reply is built after
				// this call.
				receiveFileHandler.onSessionDisconnect(sessionId);
				response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, null, null);
			}
		}
		return response;
	}


}
