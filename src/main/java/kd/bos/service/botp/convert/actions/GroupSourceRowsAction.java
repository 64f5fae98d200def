package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;

/**
 * Groups the loaded (filtered and sorted) source rows by the rule's group-by policy: one group per
 * target bill, below it one per target entry row and one per target sub-entry row, with the group
 * keys the compiled key builders give. Groups keep the order in which their first row came.
 */
public class GroupSourceRowsAction extends AbstractConvertAction {

    public GroupSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        List<SourceRowsGroupKeyBuilder> groupKeyBuilders = linkEntityMap.getSourceRowsGroupKeyBuilders();

        // The root carries no key. Each source row is filed under it with one key per builder, in
        // builder order.
        SourceRowsGroup groupRoot = new SourceRowsGroup(null);
        for (DynamicObject sourceRow : linkEntityMap.getSourceRows()) {
            // The list holds exactly one key per builder, and in the builders' order, because
            // addSourceRow reads the keys in that order.
            List<SourceRowsGroupKey> groupKeys = new ArrayList<>(groupKeyBuilders.size());
            for (SourceRowsGroupKeyBuilder groupKeyBuilder : groupKeyBuilders) {
                groupKeys.add(groupKeyBuilder.getFldValues(fldProperties, sourceRow));
            }
            // Rows are added in the order the link entity map holds them, so each group's first
            // row decides where that group sits.
            groupRoot.addSourceRow(sourceRow, SourceRowId.create(linkEntityMap, sourceRow), groupKeys);
        }
        // The root is stored even when it has no children. Later steps then find an empty root,
        // not the one from an earlier run.
        linkEntityMap.setSourceRowsGroup(groupRoot);

        // Nothing left to convert: the following steps would build no target bill.
        if (groupRoot.getChildGroupList().isEmpty()) {
            setSkipNextAction(true);
        }
    }
}
