package kd.bos.service.botp.track.bizentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * The outcome of comparing a current set of objects with an earlier one (the snapshot): the ones
 * added, the ones deleted, and the ones in both, as (current, earlier) pairs.
 */
public class AED<T> {

    /**
     * The lists start empty and the getters return them directly, so callers fill them through the
     * getters.
     */
    private List<T> addList = new ArrayList<>();

    private List<T> deleteList = new ArrayList<>();

    private List<Tuple<T, T>> editList = new ArrayList<>();

    /**
     * Only in the current set.
     */
    public List<T> getAddList() {
        return addList;
    }

    /**
     * Only in the earlier set.
     */
    public List<T> getDeleteList() {
        return deleteList;
    }

    /**
     * In both: item1 is the current object, item2 the earlier one.
     */
    public List<Tuple<T, T>> getEditList() {
        return editList;
    }
}
