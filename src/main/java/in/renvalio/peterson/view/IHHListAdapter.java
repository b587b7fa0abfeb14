package in.renvalio.peterson.view;

import java.util.List;

/**
 * An adapter that HHApiListLoader fills page by page.
 */
public interface IHHListAdapter<T> {

    /**
     * The items shown now; a new empty list when there are none.
     */
    List<T> getListData();

    /**
     * Shows data in place of the current items. Returns true when no more pages should be loaded.
     */
    boolean setListData(List<T> data);
}
