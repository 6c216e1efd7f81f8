package app.request;

/** Gives a folder a new name at the info relay. */
public class RenameFolderRequest extends RenameFileRequest {
	public RenameFolderRequest(String entryId, String name) {
		super(entryId, name, "folder");
	}
}
