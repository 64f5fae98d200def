/*
 * Immutable key of two entity numbers, used by ConvertRuleCache.batchLoadRules to skip duplicate
 * paths in its map. equals and hashCode read the same two fields, so equal pairs always hash
 * alike.
 */
package kd.bos.entity.botp;

import java.util.Objects;

/**
 * A conversion path as a map key: the source and the target bill. Two pairs are equal when both
 * entity numbers are.
 */
public class ConvertRuleKeyPair {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public ConvertRuleKeyPair(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConvertRuleKeyPair)) {
            return false;
        }
        ConvertRuleKeyPair other = (ConvertRuleKeyPair) obj;
        // Objects.equals lets null match null, so new ConvertRuleKeyPair(null, "B") equals another
        // pair built the same way.
        return Objects.equals(sourceEntityNumber, other.sourceEntityNumber)
                && Objects.equals(targetEntityNumber, other.targetEntityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceEntityNumber, targetEntityNumber);
    }

    @Override
    public String toString() {
        // For display only: a null side prints as "null", e.g. "A->null".
        return sourceEntityNumber + "->" + targetEntityNumber;
    }
}
