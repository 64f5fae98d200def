// Stand-in for the host platform's class: the names of a balance update rule's design in each
// language (a design's second, language table).
package kd.bos.metadata.balance;

public class DesignBalanceRuleMetaL {
}
