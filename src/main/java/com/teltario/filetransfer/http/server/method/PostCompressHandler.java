/*
 * Handles a compress POST: it reads a JSON body whose length comes from the Content-Length header,
 * adds each listed item to an archive created at the path after /compress in the URI, and replies
 * with the archive's path. executeMethod parses the request and picks the status, while
 * compressFile builds the archive through the FileManager and deletes it if building fails.
 */
package com.teltario.filetransfer.http.server.method;

import com.teltario.filemanager.filesystem.FileManager;
import com.teltario.filetransfer.filesystem.FileCompressor;
import com.teltario.filetransfer.http.HttpConstants;
import com.teltario.filetransfer.utility.HttpFileServerAnalyzer;
import com.teltario.filetransfer.utility.HttpServerEvents;
import com.teltario.filetransfer.utility.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCompressHandler extends IHttpMethodHandler{
	private FileManager fileManager = null;
	
	public PostCompressHandler(NanoHTTPD.IHTTPSession session, FileManager fileManager) {
		super(session);
		this.fileManager = fileManager;
	}

	@Override
	public NanoHTTPD.Response executeMethod() {
		NanoHTTPD.Response response = null;
		
		// 解析POST要壓縮什麼檔案
		try {
			HttpFileServerAnalyzer.commandExecuted(new HttpServerEvents(HttpServerEvents.Action.Compress));
			// 解析POST要壓縮的檔案，與Content-Length相關得到json
			String jsonString = StringUtils.getFixLengthStringFromInputStream(session.getInputStream(), Long.valueOf(session.getHeaders().get(HttpConstants.HttpHeaderField.CONTENT_LENGTH.toString())));
			JSONObject json = new JSONObject(jsonString);
			// 把要壓縮的全部加入
			String compressedPath = compressFile(session.getUri().substring("/compress".length()), json.getJSONArray("items"));
			// A null path means a listed file was not found, which answers 404 rather than 400.
			if(compressedPath != null){
				// 如果壓縮成功回傳200
				response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, HttpConstants.HTTP_MIME_TYPE_PLAINTEXT, compressedPath);
				response.addHeader(HttpConstants.HttpHeaderField.CONTENT_DISPOSITION.toString(), 
						HttpConstants.HTTP_CONTENT_DISPOSITION_PREFIX+"files.zip");
			}else{
				// 如果失敗就回傳404
				response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, null, null);
			}
		} catch (IOException | JSONException | NumberFormatException e) {
			// 如果出現例外就回傳400，代表格式錯誤
			e.printStackTrace();
			response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, null, null);
		} 

		return response;
	}

	private String compressFile(String path, JSONArray arr) throws JSONException, IOException {
		String result = null;
		FileCompressor compressor = null;
		try{
			// create zip
			compressor = fileManager.createFileCompressor(path);
			// add into zip
			for(int i = 0; i<arr.length(); i++){
				compressor.addFile(fileManager.getInputFile(arr.getJSONObject(i).getString("path")));
			}
			result = compressor.getCompressedFilePath();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			if(compressor != null)
				compressor.delete();
		}catch(IOException | JSONException e){
			// Other failures also delete the partial archive but are rethrown so that
			// executeMethod answers 400.
			if(compressor != null)
				compressor.delete();
			throw e;
		}
		return result;
	}

}
