/*
 * A key for one write-back item, pairing a rule version id with a formula item id. WRule.getId
 * builds one from its two ids, and Row keys its write-back items by it, so items with equal ids
 * share one map entry.
 */
package kd.bos.service.botp.track.bizentity;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of one write-back item: the rule version id and the id of the rule's formula item.
 */
public class WRuleItemId implements Serializable {

    private static final long serialVersionUID = 6580806932532226571L;

    private Long verId;

    private Long itemId;

    public WRuleItemId(Long verId, Long itemId) {
        this.verId = verId;
        this.itemId = itemId;
    }

    public Long getVerId() {
        return verId;
    }

    public Long getItemId() {
        return itemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WRuleItemId)) {
            return false;
        }
        WRuleItemId other = (WRuleItemId) obj;
        // Either id may be null, and a null id matches only null.
        return Objects.equals(verId, other.verId) && Objects.equals(itemId, other.itemId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(verId, itemId);
    }

    @Override
    public String toString() {
        return verId + "/" + itemId;
    }
}
