/*
 * Abstract base for a writable file addressed by a non-null path string; subclasses supply the
 * directory, rename, create, delete and size operations and the output stream.
 */
package com.teltario.filetransfer.filesystem;

import java.io.IOException;
import java.io.OutputStream;

public abstract class IOutputFile {
	protected String path;
	
	protected IOutputFile(String path){
		// Rejecting null here means getPath never returns null.
		if(path == null) throw new NullPointerException("Path can't be null");
		this.path = path;
	}
	
	public String getPath(){
		return path;
	}
	
	public abstract boolean isDirectory();
	
	public abstract boolean renameTo(String newPath);
	
	public abstract boolean mkdirs();
	
	public abstract boolean delete();
	
	public abstract long getSize();
	
	public abstract  String createNewFile();
	
	public abstract OutputStream getOutputStream() throws IOException;
}
