/*
 * Builds a FolderListResponse from a SAX stream of a folder listing. startElement opens a
 * ShareInfo or FileInfo on a folder or file element. endElement routes each closed element's
 * trimmed text into the open entry, or into the response's top fields when no entry is open, and
 * moves the entry into its list when its own element closes. Element names match without regard to
 * case.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.FileInfo;
import app.net.model.FolderListResponse;
import app.net.model.ShareInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills a FolderListResponse from a folder listing: status, folder, its display, parent, parent
 * name and total at the top; each folder and file element with its id, display, creation time and
 * (files) size.
 */
public class FolderListParser extends ResponseParser {
	private final FolderListResponse result = new FolderListResponse();
	private ShareInfo folder;
	private FileInfo file;

	public BaseItem getResult() { return result; }

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("folder")) {
			folder = new ShareInfo();
		} else if (localName.equalsIgnoreCase("file")) {
			file = new FileInfo();
		}
		// Clearing here keeps whitespace or text that came before a child out of that child's
		// value.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String value = text.toString().trim();
		// An open folder is checked first, so its display goes to the entry rather than to the
		// listed folder's name. For example, <folder><id>12</id><display>Docs</display></folder>
		// adds a ShareInfo with title 12 and owner Docs.
		if (folder != null) {
			if (localName.equalsIgnoreCase("folder")) {
				result.getFolders().add(folder);
				folder = null;
			} else if (localName.equalsIgnoreCase("id")) {
				folder.setTitle(value);
			} else if (localName.equalsIgnoreCase("display")) {
				folder.setOwner(value);
			} else if (localName.equalsIgnoreCase("createdtime")) {
				folder.setLink(value);
			}
		} else if (file != null) {
			if (localName.equalsIgnoreCase("file")) {
				result.getFiles().add(file);
				file = null;
			} else if (localName.equalsIgnoreCase("id")) {
				file.setName(value);
			} else if (localName.equalsIgnoreCase("display")) {
				file.setMimeType(value);
			} else if (localName.equalsIgnoreCase("createdtime")) {
				file.setThumbnail(value);
			} else if (localName.equalsIgnoreCase("size")) {
				// Long.parseLong throws NumberFormatException on an empty or non-numeric size, and
				// that ends the parse.
				file.setSize(Long.parseLong(value));
			}
		} else if (localName.equalsIgnoreCase("status")) {
			// Without a status element the result keeps BaseItem's starting status of -1.
			result.setStatus(Integer.parseInt(value));
		} else if (localName.equalsIgnoreCase("folderid")) {
			result.setFolderId(Long.parseLong(value));
		} else if (localName.equalsIgnoreCase("display")) {
			result.setFolderInfo(value);
		} else if (localName.equalsIgnoreCase("parent")) {
			result.setParentId(Long.parseLong(value));
		} else if (localName.equalsIgnoreCase("parentname")) {
			result.setParentName(value);
		} else if (localName.equalsIgnoreCase("totalcount")) {
			result.setTotalCount(Integer.parseInt(value));
		}
		text.setLength(0);
	}
}
