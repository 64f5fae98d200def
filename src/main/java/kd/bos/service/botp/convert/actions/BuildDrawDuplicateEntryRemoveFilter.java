/*
 * Builds a draw (select-bill) filter that hides source data already linked to the target. The
 * constructor sorts each existing link row into a bill-level, entry-level or sub-entry-level id
 * set, and buildFilter turns the first non-empty set into a "not in" condition.
 */
package kd.bos.service.botp.convert.actions;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;

public class BuildDrawDuplicateEntryRemoveFilter extends BuildDrawFilter {

    /**
     * 父分录已生成的id
     */
    private Set<Object> sEntryIds = new HashSet<>(16);

    /**
     * 子分录已生成的id
     */
    private Set<Object> sSubEntryIds = new HashSet<>(16);

    /**
     * 源单已生成的id
     */
    private Set<Object> sBillIds = new HashSet<>(16);

    /**
     * 源单分录名称
     */
    private String entryName = "";

    /**
     * 源单子分录名称
     */
    private String subEntryName = "";

    /**
     * The entry and sub-entry names default to an empty string when the source has no such entry.
     */
    public BuildDrawDuplicateEntryRemoveFilter(BuildDrawFilterContext buildDrawFilterContext) {
        super(buildDrawFilterContext);
        EntryType entryType = buildDrawFilterContext.getSourceEntry();
        SubEntryType subEntryType = buildDrawFilterContext.getSourceSubEntry();
        if (entryType != null) {
            entryName = entryType.getName();
        }
        if (subEntryType != null) {
            subEntryName = subEntryType.getName();
        }
        // Ids are collected only when the draw arguments ask both for duplicate removal and for
        // entry-level removal; otherwise all three sets stay empty and buildFilter returns null.
        if (buildDrawFilterContext.getContext().getInputArgs() instanceof BeforeDrawArgs
                && ((BeforeDrawArgs) buildDrawFilterContext.getContext().getInputArgs()).isDuplicateRemove()
                && ((BeforeDrawArgs) buildDrawFilterContext.getContext().getInputArgs()).isDuplicateEntryRemove()) {
            String linkEntityKey = buildDrawFilterContext.getLinkSetItem().getLinkEntityKey();
            String sourceEntryKey = buildDrawFilterContext.getRuleContext().getRule().getLinkEntityPolicy().getSourceEntryKey();
            ExtendedDataEntity[] linkRows = buildDrawFilterContext.getTargetExtDataSet().FindByEntityKey(linkEntityKey);
            // A row's sid goes to the sub-entry set when the rule's source entry key names the
            // sub-entry, or to the entry set when it names the entry, in both cases only if the
            // sid differs from the sbillid. For example, sid 5 with sbillid 1 and a key equal to
            // the entry name adds 5 to sEntryIds. A row whose sid equals its sbillid falls through
            // to the bill set.
            for (ExtendedDataEntity row : linkRows) {
                if (row.getValue(linkEntityKey + "_sid") != null && subEntryType != null && subEntryName.equals(sourceEntryKey)
                        // 源单子分录去重
                        && !row.getValue(linkEntityKey + "_sbillid").equals(row.getValue(linkEntityKey + "_sid"))) {
                    sSubEntryIds.add(row.getValue(linkEntityKey + "_sid"));
                    // 源单分录去重
                } else if (row.getValue(linkEntityKey + "_sid") != null && entryType != null && entryName.equals(sourceEntryKey)
                        // 当子分录去重时，分录去重无效
                        && !row.getValue(linkEntityKey + "_sbillid").equals(row.getValue(linkEntityKey + "_sid"))) {
                    sEntryIds.add(row.getValue(linkEntityKey + "_sid"));
                    // 源单去重
                } else if (row.getValue(linkEntityKey + "_sbillid") != null) {
                    sBillIds.add(row.getValue(linkEntityKey + "_sbillid"));
                }
            }
        }
    }
    
    /**
     * Only one condition is returned, and the levels are checked in the order bill, entry,
     * sub-entry: with sBillIds {1} and sEntryIds {5} the result is id not in [1], and the entry
     * ids are ignored.
     */
    @Override
    public QFilter buildFilter() {
        // 源单去重执行，则分录去重不执行
        if (!CollectionUtils.isEmpty(sBillIds)) {
            return new QFilter("id", "not in", sBillIds.toArray());
        }
        if (!CollectionUtils.isEmpty(sEntryIds)) {
            return new QFilter(entryName + "." + "id", "not in", sEntryIds.toArray());
        }
        if (!CollectionUtils.isEmpty(sSubEntryIds)) {
            // The sub-entry id is addressed through the entry path, for example entry.subentry.id.
            return new QFilter(entryName + "."
                    + subEntryName + "." + "id", "not in", sSubEntryIds.toArray());
        }
        return null;
    }
}
