package com.teltario.remote.utility;

/**
 * This class is used to define the attributes which 
 * are used for the unique identity of RemoteVFile.
 *
 */
public class FileIdentity{
	public String fileName;
	public String filePath;
	public int fileType;
	
	/**
	 * Two identities match only when type, path and name are all equal. Anything that is not a
	 * FileIdentity, including null, is unequal.
	 */
	@Override
	public boolean equals(Object another){
		boolean flag = false;

		if(another instanceof FileIdentity){
			FileIdentity anotherE = (FileIdentity)another;
			if(fileType == anotherE.fileType
					&& filePath .equals (anotherE.filePath)
					&& fileName.equals(anotherE.fileName)){

				flag = true;
			}
			else{
				flag = false;
			}
		}
		return flag;
	}

	@Override
	public int hashCode(){
		int result = fileType;
		result = 31 * result + (filePath == null ? 0 : filePath.hashCode());
		result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
		return result;
	}
}
