package kd.bos.metadata.botp;

import kd.bos.metadata.DesignMeta;

/**
 * A write-back rule as its design is kept: its id and the business app it belongs to (what the
 * developer portal reads of it).
 */
public class DesignWriteBackRuleMeta extends DesignMeta {
}
