/*
 * Entry-level model that reads the enabled keys of its multi-select configuration as the primary
 * keys of entry rows to lock.
 */
package kd.bos.designer.botp.extcontrol.model;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;

public abstract class AbstractEntryExtControlModel extends AbstractFieldExtControlModel implements LockEntryExtControlModel,CarryEntryRowExtControlModel {

    @Override
    public Set<String> getPkIdsFromEntryRow(IFormView parentFormView) {
        // Collecting into a set drops duplicate keys. An element with no enabled keys gives an
        // empty set, which matchEntryRow then matches against no row.
        return
                Arrays.stream(getPkIdsFromMultiSelect(parentFormView))
                        .collect(Collectors.toSet());
    }

    @Override
    public Method getReadMethodFromEntryPk() throws Exception {
        return null;
    }

}
