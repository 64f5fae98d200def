package kd.bos.service.botp.convert;

import java.util.Comparator;

import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Orders the rules of one source/target pair for a push without an explicit rule: the default rule
 * first, then by rule id, so the order does not depend on how the rules were loaded.
 */
public class CRComparator implements Comparator<ConvertRuleElement> {

    @Override
    public int compare(ConvertRuleElement o1, ConvertRuleElement o2) {
        if (o1.isDefRule() != o2.isDefRule()) {
            return o1.isDefRule() ? -1 : 1;
        }
        // A null id sorts as blank, before every other id of its kind.
        String id1 = o1.getId() == null ? "" : o1.getId();
        String id2 = o2.getId() == null ? "" : o2.getId();
        // Ids compare as strings, so "10" sorts before "9".
        return id1.compareTo(id2);
    }
}
