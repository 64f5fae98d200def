// Stand-in for the host platform's class: the design of a balance update rule (a rule of another
// module of the platform); the metadata store keeps none unless a module registers where.
package kd.bos.metadata.balance;

import kd.bos.metadata.DesignMeta;

public class DesignBalanceRuleMeta extends DesignMeta {
}
