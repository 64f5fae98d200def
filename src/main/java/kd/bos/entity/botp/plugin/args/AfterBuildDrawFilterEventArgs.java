package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The arguments of the convert event raised after the filter of a draw's source list is built:
 * the open target bill, the layout of the source list and a filter a plugin adds to the list's.
 */
public class AfterBuildDrawFilterEventArgs {
    /**
     * Final and without a setter: a plugin reads the target bill here but can set only the layout
     * and the filter.
     */
    private final DynamicObject targetDataEntity;
    /**
     * Both stay null until a plugin sets them.
     */
    private String sourceLayout;
    private QFilter plugFilter;

    public AfterBuildDrawFilterEventArgs(DynamicObject targetDataEntity) {
        this.targetDataEntity = targetDataEntity;
    }

    public DynamicObject getTargetDataEntity() {
        return targetDataEntity;
    }

    public String getSourceLayout() {
        return sourceLayout;
    }

    public void setSourceLayout(String sourceLayout) {
        this.sourceLayout = sourceLayout;
    }

    public QFilter getPlugFilter() {
        return plugFilter;
    }

    public void setPlugFilter(QFilter plugFilter) {
        this.plugFilter = plugFilter;
    }

    @Override
    public String toString() {
        // Unset values print as "null".
        return "layout: " + sourceLayout + "; filter: " + plugFilter;
    }
}
