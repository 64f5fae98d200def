package kd.bos.botp;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.entity.botp.mc.BotpMCParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Remembers, per user, bill type and operation ("push" or "draw"), the bill and rule last chosen
 * in the push and draw dialogs (entity botp_lastbillrule), so that the dialogs offer them first.
 * Switched by the management-center setting botp_lastbillrule.
 */
public class LastBillRuleService {
    private static final String ENTITY = "botp_lastbillrule";
    private static final String ALGO_KEY = "botp.lastbillrule";

    public boolean isEnabled() {
        // The setting is fetched on every call rather than held in a field.
        return BotpMCParam.getBolValue("botp_lastbillrule");
    }

    /** The user's record for the bill type and operation: the stored one, else a new empty one. */
    public LastBillRuleRecord getLastBillRuleRecord(long userId, String entityNumber, String opType) {
        LastBillRuleRecord record = new LastBillRuleRecord(userId, entityNumber, opType);
        // The three conditions together pick one user's record for one bill type and one
        // operation.
        QFilter filter = new QFilter("userid", "=", userId).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("optype", "=", opType));
        try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY, ENTITY, "id, bill, rule", new QFilter[] {filter})) {
            // If several rows match, each overwrites the one before, so the last row read wins.
            // With no row, no setter runs and the record is returned as built.
            for (Row row : ds) {
                record.setId(row.getLong("id"));
                record.setBill(row.getString("bill"));
                record.setRule(row.getString("rule"));
            }
        }
        return record;
    }

    /** Stores the record, replacing the user's earlier one. */
    public void addRecord(LastBillRuleRecord record) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        if (record.getId() != null) {
            obj.set("id", record.getId());
        }
        obj.set("userid", record.getUserId());
        obj.set("entitynumber", record.getEntityNumber());
        obj.set("optype", record.getOpType());
        obj.set("bill", record.getBill());
        obj.set("rule", record.getRule());
        ORM.create().save(new DynamicObject[] {obj});
        // The key is read back after save, so the record carries an id afterwards and a later
        // addRecord with it sets that id again.
        record.setId(obj.getPkValue());
    }
}
