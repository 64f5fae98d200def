/*
 * Compares two loaded source rows by the entry sequence read through the map's reader and, on a
 * tie, by the sub-entry sequence, each turned into a long by toLong. The field properties and the
 * readers are fetched from the link entity map on every comparison.
 */
package kd.bos.service.botp.convert.sort;

import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

/**
 * Orders the loaded rows of one source bill as they stand in the bill: by entry sequence, then by
 * sub-entry sequence, read through the link entity map.
 */
public class SourceRowComparator implements Comparator<DynamicObject> {

    private final SingleRuleContext ruleContext;

    private final LinkEntityMap linkEntityMap;

    public SourceRowComparator(SingleRuleContext ruleContext, LinkEntityMap linkEntityMap) {
        this.ruleContext = ruleContext;
        this.linkEntityMap = linkEntityMap;
    }

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        Map<String, DynamicProperty> fldProperties = linkEntityMap.getSrcFldPropertys();
        // e.g. rows with entry sequences 2 and 1 order as 1 then 2; equal entry sequences fall
        // through to the sub-entry sequence.
        int ret = Long.compare(toLong(linkEntityMap.getSrcEntrySeqReader().getValue(fldProperties, o1)),
                toLong(linkEntityMap.getSrcEntrySeqReader().getValue(fldProperties, o2)));
        if (ret != 0) {
            return ret;
        }
        return Long.compare(toLong(linkEntityMap.getSrcSubEntrySeqReader().getValue(fldProperties, o1)),
                toLong(linkEntityMap.getSrcSubEntrySeqReader().getValue(fldProperties, o2)));
    }

    /**
     * Missing or unparseable sequences count as 0 and so sort before rows with positive sequences;
     * e.g. "3 " parses to 3, while "x" and null both give 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
