package kd.bos.service.botp.track.wblogicunit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.WRule;

/**
 * A step of the write-back, run on the write-back items of one source table whose source rows are
 * loaded (WSRow.getSrcActiveRow()); the compiled rules are the context's (getRules()).
 */
public interface IWriteBackLogic {

    /**
     * The steps in the order they run: write the values into the source commit fields, check the
     * excess, close the source rows (and ask for the bills to be closed), run the business rules.
     */
    static Collection<IWriteBackLogic> create(WriteBackContext writeBackContext) {
        // Order matters: the excess check and row closing read the values the commit step wrote,
        // and the business rules run after the close status is set.
        List<IWriteBackLogic> logics = new ArrayList<>(4);
        logics.add(new CommitAmountLogic(writeBackContext));
        logics.add(new ExcessCheckLogic(writeBackContext));
        logics.add(new CloseRowLogic(writeBackContext));
        logics.add(new BizRuleLogic(writeBackContext));
        return logics;
    }

    /**
     * @param rowDataModel a row model of the source table's entity over the source bill type as
     *            read, shared by the steps
     * @param wRules the items writing to rows of that table
     */
    void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules);
}
