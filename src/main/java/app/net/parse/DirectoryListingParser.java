/*
 * Builds an ItemList from a SAX directory listing: an entry start tag opens a new DirectoryEntry
 * and an attribute start tag opens a new DirectoryAttribute. Each closing child tag copies its
 * trimmed text into whichever of these is open, and each closed entry is appended to the list.
 * Outside entries only status and total are read, and getResult returns the same list as it fills.
 */
package app.net.parse;

import app.net.model.BaseItem;
import app.net.model.DirectoryAttribute;
import app.net.model.DirectoryEntry;
import app.net.model.EntryKind;
import app.net.model.ItemList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DirectoryListingParser is a simple SAX parser to parse the server response
 * to get the directory listing information.
 */
public class DirectoryListingParser extends ResponseParser 
{
	private ItemList listing = new ItemList();

	private DirectoryEntry entry;
	DirectoryAttribute attribute;

	/**
	 * These flags decide which object a closing tag writes to: the start tags set them, and the
	 * entry and attribute end tags clear them.
	 */
	private boolean inEntry;
	private boolean inAttribute;

	public DirectoryListingParser()
	{
		inEntry = false;
		inAttribute = false;
	}

    /**
     * Get the result of parsing
     */
    @Override
	public BaseItem getResult()
    {
        return listing;
    }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
	
		if (inEntry)
		{
			// While an attribute is open, only its end tag and the three time tags act; any other
			// tag, even id or time, is ignored.
			if (inAttribute)
			{
				if (localName.equalsIgnoreCase("attribute"))
				{
					entry.setAttribute(attribute);
					inAttribute = false;
				}
				else if (localName.equalsIgnoreCase("creationtime"))
				{
					attribute.setCreatedTime(text.toString().trim());
				}
				else if (localName.equalsIgnoreCase("lastaccesstime"))
				{
					attribute.setAccessedTime(text.toString().trim());
				}
				else if (localName.equalsIgnoreCase("lastwritetime"))
				{
					attribute.setModifiedTime(text.toString().trim());
				}
			}
			else if (localName.equalsIgnoreCase("entry"))
			{
				// A fresh DirectoryEntry is created at the next entry start tag, so each added
				// entry is a distinct object.
				listing.getItems().add(entry);
				inEntry = false;
			}
			else if (localName.equalsIgnoreCase("id"))
			{
				entry.setId(text.toString().trim());
            }
            else if (localName.equalsIgnoreCase("parent"))
            {
                entry.setParent(text.toString().trim());
            }
			else if (localName.equalsIgnoreCase("rawentryname"))
			{
				entry.setRawEntryName(text.toString().trim());
			}
			else if (localName.equalsIgnoreCase("kind"))
			{
                // Kind arrives as a number, so text " 2 " becomes 2 for fromValue; non-numeric
                // text throws NumberFormatException and stops the parse.
                EntryKind kind = EntryKind.fromValue(
                        Integer.parseInt(text.toString().trim()));

				entry.setKind(kind);
			}
			else if (localName.equalsIgnoreCase("time"))
			{
				entry.setTime(text.toString().trim());
			}
			else if (localName.equalsIgnoreCase("ispublic"))
			{
				// Only the text 1 gives true; 0, true or blank give false.
				entry.setPublic("1".equalsIgnoreCase(text.toString().trim()));
			}
			else if (localName.equalsIgnoreCase("isorigdeleted"))
			{
				entry.setOrigDeleted("1".equalsIgnoreCase(text.toString().trim()));
			}
			else if (localName.equalsIgnoreCase("marks"))
			{
				entry.setMarks(text.toString().trim());
			}
            else if (localName.equalsIgnoreCase("size"))
			{
				entry.setSize(Long.valueOf(text.toString().trim()).longValue());
			}
		}
		else
		{
			// Status and total are read only while no entry is open, so like-named tags inside an
			// entry are ignored.
			if (localName.equalsIgnoreCase("status"))
            {
                listing.setStatus(Integer.parseInt(text.toString().trim()));
            }
			else if (localName.equalsIgnoreCase("total"))
            {
                listing.setTotal(Integer.parseInt(text.toString().trim()));
            }
		}
		
		// The buffer is cleared at every end tag, so a parent tag's text holds only what follows
		// its last child.
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
                throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("entry"))
		{
			entry = new DirectoryEntry();
			inEntry = true;
		}
		else if (localName.equalsIgnoreCase("attribute"))
		{
			attribute = new DirectoryAttribute();
			inAttribute = true;
		}
	}
}
