package biz.teldeno.webmetrics.core.api;

import java.util.List;

/**
 * One page of a list: its items, where the page starts, how many items there are in all, and
 * whether more follow.
 */
public class ResultSet<T> {

    /**
     * Nothing ties these fields together, and more is not derived. For example, offset 20 with 10
     * items and a total of 50 needs more set to true by whoever fills the page.
     */
    private List<T> items;
    private int offset;
    private int total;
    private boolean more;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}
