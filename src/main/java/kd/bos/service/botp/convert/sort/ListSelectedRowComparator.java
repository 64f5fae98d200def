package kd.bos.service.botp.convert.sort;

import java.util.Comparator;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Orders selected rows as they stand in the list they were picked from (by their list row index).
 * Used with a stable sort, rows of the same index keep the order they were selected in.
 */
public class ListSelectedRowComparator implements Comparator<ListSelectedRow> {

    @Override
    public int compare(ListSelectedRow o1, ListSelectedRow o2) {
        // Integer.compare avoids the overflow that subtracting two row keys could give at extreme
        // values.
        return Integer.compare(o1.getRowKey(), o2.getRowKey());
    }
}
