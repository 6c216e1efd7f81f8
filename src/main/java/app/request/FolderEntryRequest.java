package app.request;

/** Removes a folder at the info relay. */
public class FolderEntryRequest extends FileEntryRequest {
	public FolderEntryRequest(String entryId) {
		super(entryId, "folder");
	}
}
