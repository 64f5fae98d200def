package kd.bos.service.botp.convert.actions;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Builds one part of the filter of a draw's source list from the draw filter context; null means
 * the part does not restrict the list.
 */
public abstract class BuildDrawFilter {

    protected BuildDrawFilterContext buildDrawFilterContext;

    public BuildDrawFilter(BuildDrawFilterContext buildDrawFilterContext) {
        this.buildDrawFilterContext = buildDrawFilterContext;
    }

    public abstract QFilter buildFilter();

    /**
     * Both filters joined by "and"; either may be null, and two nulls give null. The first filter
     * takes the second in, as QFilter.and does.
     */
    public static QFilter joinFilter(QFilter filter1, QFilter filter2) {
        if (filter1 == null) {
            return filter2;
        }
        if (filter2 == null) {
            return filter1;
        }
        return filter1.and(filter2);
    }

    /**
     * All filters of the list joined by "and"; null for an empty list.
     */
    protected static QFilter joinFilters(List<QFilter> filters) {
        QFilter result = null;
        if (filters != null) {
            for (QFilter filter : filters) {
                // joinFilter passes over null entries, so a list of nulls gives null. The first
                // non-null filter of the list takes in all the later ones.
                result = joinFilter(result, filter);
            }
        }
        return result;
    }
}
