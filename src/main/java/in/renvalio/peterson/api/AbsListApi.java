package in.renvalio.peterson.api;

/**
 * A call that returns one page of a list: limit items from offset on. HHApiListLoader moves offset
 * from page to page.
 */
public abstract class AbsListApi<T> extends AbsApi<T[]> {

    private static final long serialVersionUID = 1L;

    protected int offset;
    protected int limit;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }
}
