package app.net.model;

/**
 * A search of a user's entries at the search server: a keyword in the names, a mark (the kind of
 * media: image, audio or video), the folder searched under, a page and its size.
 */
public class QueryRequest extends ServiceGatewayRequest {
    private final String userId;
    private final int offset;
    private final int limit;
    private String keyword;
    private String markId;
    private String ancestorId;
    private String ext;
    private int pageSize = 10;

    public QueryRequest(String userId, int offset, int limit) {
        this.userId = userId;
        this.offset = offset;
        this.limit = limit;
    }

    public void setKeyword(String keyword) { this.keyword = keyword; }

    public void setMarkId(String markId) { this.markId = markId; }

    public void setAncestorId(String ancestorId) { this.ancestorId = ancestorId; }

    public void setExt(String ext) { this.ext = ext; }

    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><sqlquery><userid>" + escape(userId) + "</userid>"
                + (keyword != null ? "<keyword>" + escape(keyword) + "</keyword>" : "")
                + (markId != null ? "<markid>" + escape(markId) + "</markid>" : "")
                + (ancestorId != null ? "<ancestorid>" + escape(ancestorId) + "</ancestorid>" : "")
                + (ext != null ? "<ext>" + escape(ext) + "</ext>" : "")
                + "<offset>" + offset + "</offset><limit>" + limit + "</limit><pagesize>" + pageSize + "</pagesize></sqlquery>";
    }
}
