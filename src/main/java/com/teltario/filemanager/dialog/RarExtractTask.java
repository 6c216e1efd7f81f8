/*
 * Extracts a RAR archive on a worker thread for an UnRarDialogFragment and reports to its handler.
 * run picks the destination folder and calls extract, which creates that folder and calls
 * extractArchive to write each entry. run then sends message 1 with a status: 0 done, 1 failed, 3
 * folder exists, 4 no space. While junrar reads, volumeProgressChanged posts message 0 with a
 * shared ProgressInfo, and cancel sets a volatile flag that the entry loop checks.
 */
package com.teltario.filemanager.dialog;

import android.os.Message;
import android.util.Log;

import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.provider.FileQueryProvider;
import com.teltario.filemanager.saf.DocFile;
import com.teltario.filemanager.saf.StorageAccessManager;
import com.teltario.filemanager.utility.LocalVFile;
import com.teltario.filemanager.utility.VFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class RarExtractTask implements com.github.junrar.UnrarCallback, Runnable{
	
	final UnRarDialogFragment state;
	
	/**
	 * cancel writes this from another thread and the entry loop reads it, hence volatile. It is
	 * checked once per entry, so the current entry finishes before the loop stops.
	 */
	private volatile boolean cancelled;
	
	private double ratio;
	
	/**
	 * One object is reused for every progress message, so the handler always reads the latest
	 * values.
	 */
	ProgressInfo progressInfo;
	
	RarExtractTask(UnRarDialogFragment state){
		this.state = state;
		this.cancelled = false;
		this.ratio = 0.0;
		this.progressInfo =  new ProgressInfo(this.state);
	}
	
	@SuppressWarnings("resource")
	private void extractArchive(File rarFile, File dstDir) throws com.github.junrar.exception.RarException, IOException{
		com.github.junrar.Archive archive = null;
		try {
			archive = new com.github.junrar.Archive(rarFile, this);
			// The archive is published on the fragment while extraction runs; the finally block
			// closes it on every exit.
			this.state.archive = archive;
			String dstPath = dstDir.getCanonicalPath();
			// dstPath ends with a separator so that the prefix test below cannot match a sibling
			// such as /out2 against /out.
			if (!dstPath.endsWith(File.separator)) {
				dstPath = dstPath + File.separator;
			}
			com.github.junrar.rarfile.FileHeader fileHeader = null;
			
			for (fileHeader = archive.nextFileHeader(); fileHeader != null; fileHeader = archive.nextFileHeader()) {

				if(this.cancelled){
					throw new IOException("cancel thread");
				}
				
				String entryName;
				if(fileHeader.isUnicode())
				{
					entryName = fileHeader.getFileNameW().trim();
				}
				else
					entryName = fileHeader.getFileNameString().trim();

				// RAR always using "\\" for directory seperator.
				entryName = entryName.replaceAll("\\\\", "/");
				File file = new File(dstDir, entryName);
				String filePath = file.getCanonicalPath();
				// Rejects any entry whose canonical path leaves the destination. For example, with
				// dst /sdcard/out/, the entry ../x resolves to /sdcard/x and is rejected. The
				// first test lets an entry that names the destination itself pass.
				if (!(filePath + File.separator).equals(dstPath) && !filePath.startsWith(dstPath)) {
					throw new IOException("Entry is outside of the target dir: " + entryName);
				}

				// On SD card paths, writes go through StorageAccessManager and DocFile instead of
				// java.io.
				boolean isSdcardPath = StorageAccessManager.getInstance().isSdcardPath(dstDir.getAbsolutePath());
				if (fileHeader.isDirectory()) {
					if (isSdcardPath) {
						// If the parent is missing, the whole chain is created. Otherwise only
						// this folder is created, through the parent's DocFile, and nothing is
						// created when that DocFile is not found.
						if (!file.getParentFile().exists()) {
							StorageAccessManager.getInstance().createDirectories(file);
						} else if (!file.exists() || file.isFile()){
                            DocFile tempDir = StorageAccessManager.getInstance().findDocFile(file.getParent());
                            if (tempDir != null)
                                tempDir.createDirectory(file.getName());
                        }
					} else {
						file.mkdirs();
					}
				}else{
					//Create parent first if the file will be extracted to a empty subfolder.
					File tempParent = file.getParentFile();
					if(tempParent != null && !tempParent.exists()){
						if (isSdcardPath)
                            StorageAccessManager.getInstance().createDirectories(file);
                        else
						    tempParent.mkdirs();
					}
					
					BufferedOutputStream outputStream;
					if(isSdcardPath){
						// The output file is created through the parent folder's DocFile when that
						// folder is found.
						DocFile tempDir = StorageAccessManager.getInstance().findDocFile(file.getParent());
						DocFile outputFile = null;
                        if (tempDir != null)
                            outputFile = tempDir.createFile("*/*", file.getName());
                        outputStream = StorageAccessManager.getInstance().openOutputStream(outputFile);
					}else{
						outputStream = new BufferedOutputStream(new FileOutputStream(file));
					}
					
					try {
						archive.extractFile(fileHeader, outputStream);
					} finally {

						// The stream is closed even when extractFile throws, before the error
						// reaches extract.
						outputStream.close();
					}
				}
			}
		} catch (Exception e) {
			throw e;
			
		} finally {
			
			if(archive != null){
                archive.close();
			}
		}
		return;
	}

	public CopyProgressInfo extract(VFile distDir, VFile rarFile){

		CopyProgressInfo result = new CopyProgressInfo();
		
		result.status = 0;
			
		try {

			// The destination folder is made first; on SD paths it is created through its parent's
			// DocFile.
			boolean isSdcardPath = StorageAccessManager.getInstance().isSdcardPath(distDir.getAbsolutePath());
			if (isSdcardPath) {
                DocFile tempDir = StorageAccessManager.getInstance().findDocFile(distDir.getParent());
                if (tempDir != null)
                    tempDir.createDirectory(distDir.getName());
			} else {
				distDir.mkdirs();
			}

			extractArchive(rarFile, distDir);
			
		} catch(Exception e)	{

            // A message that holds this text maps to status 4.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                Log.w("UnRarDialogFragment", "no space");
                result.status = 4;
            } else {
                // Any other failure gives status 1, including a cancel, which surfaces as an
                // IOException.
                e.printStackTrace();
                result.status = 1;
            }
        }
		
	
		
		return result;
	}
	
	public void cancel(){
		
		this.cancelled = true;
		
	}
	
	@Override
	public void volumeProgressChanged(long curtBytesTransmitted, long totalTransmittedBytes) {
		Message progressMessage = this.state.handler.obtainMessage(0);
		// Percent of bytes done, truncated: 512 of 2048 bytes gives 25.
		this.progressInfo.progress = (int) (((double) curtBytesTransmitted / totalTransmittedBytes) * 100.0);
		this.progressInfo.currentSize = curtBytesTransmitted;
		this.progressInfo.totalSize = totalTransmittedBytes;
		progressMessage.obj = this.progressInfo;
		// Pending progress messages are dropped first, so at most one update from here waits in
		// the queue.
		this.state.handler.removeMessages(0);
		this.state.handler.sendMessage(progressMessage);
	}
	
	@Override
	public boolean isNextVolumeReady(com.github.junrar.volume.Volume entry){
		
		// Returning false tells junrar that no next volume is available.
		return false;		
	}

	/**
	 * The thread task for decompressing rar file
	 * This class is to decompress rar files.  It implements Runnable to be put in a Thread object.  
	 */
	@Override
	public void run() {
			
		Log.d("UnRarDialogFragment", " Extract rarFile : " + this.state.rarFile.getAbsolutePath() + " to " + this.state.folderName);
		
		//progress bar handler related parameters
		Message message = null;
		
		CopyProgressInfo result = new CopyProgressInfo();
		
		LocalVFile distDir;
		if(this.state.tempFolderPath == null)
			// decompressing to same directory as rar file
			distDir = new LocalVFile(this.state.rarFile.getParentFolder(), this.state.folderName);			
		else{
			// When the archive sits in the temporary folder, output goes to defaultFolder instead
			// of beside the archive.
			if(this.state.rarFile.getParent().equals(this.state.tempFolderPath)){
				distDir = new LocalVFile(UnRarDialogFragment.defaultFolder, this.state.folderName);
			}else
				distDir = new LocalVFile(this.state.rarFile.getParentFolder(), this.state.folderName);
		}		
		
		if(this.cancelled){
			
			result.status = 1;
			
		}
		
		// An existing destination is never overwritten; status 3 skips extraction entirely.
		if(distDir.exists()){
			
			result.status = 3;
			
		} else{
			
			Log.i("UnRarDialogFragment", "start decompressing ...");
			result = extract(distDir, this.state.rarFile);
			Log.i("UnRarDialogFragment", "finish compress ...");

			// Partial output is removed only on status 1; a no-space result (status 4) leaves it
			// in place.
			if(result.status == 1)
				EditState.deleteFiles(new LocalVFile[]{distDir}, false);
		}	
		
		// Only a successful result registers the new folder with FileQueryProvider.
		if(result.status == 0)
			FileQueryProvider.insertFile(distDir, true);
		
		//sending decompress done message to main thread
		message = this.state.handler.obtainMessage(1);
		message.arg1 = result.status;
		this.state.handler.sendMessage(message);	
		
		this.state.isFinished = true;
		
		Log.i("UnRarDialogFragment", "unzip thread is terminated");
		
	}
	
}
