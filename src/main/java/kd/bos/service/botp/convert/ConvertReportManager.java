package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * The conversion report of one request: which rule took each selected source bill, the reports of
 * the bills that failed as a whole or in some rows, and the messages that broke off a rule.
 * <p>
 * Bills are keyed by the text of their id, so a key read back from the database as a Long meets
 * the same bill selected with a key of another type.
 */
public class ConvertReportManager {

    /**
     * 选中的源单及其匹配的规则，按选择顺序
     */
    private Map<String, BillAndRule> billAndRules = new LinkedHashMap<>();

    /**
     * 源单编号
     */
    private Map<String, String> billNos = new LinkedHashMap<>();

    /**
     * 有失败信息的源单报告，按首次出错的顺序
     */
    private Map<String, SourceBillReport> billReports = new LinkedHashMap<>();

    /**
     * 中断规则执行的消息，按规则ID，按出现顺序
     */
    private Map<String, String> breakMessages = new LinkedHashMap<>();

    /**
     * Every map key goes through here, so ids such as 1001L and "1001" name the same bill. A null
     * id becomes the key "null".
     */
    private static String key(Object billId) {
        return String.valueOf(billId);
    }

    /**
     * Registers every selected bill once, in selection order, with no rule yet.
     */
    public void initBillAndRules(List<ListSelectedRow> selectedRows) {
        if (selectedRows == null) {
            return;
        }
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            if (billId == null) {
                continue;
            }
            // computeIfAbsent keeps the first entry. A bill selected in several rows stays once,
            // at its first position, and keeps any rule already set on it.
            billAndRules.computeIfAbsent(key(billId), k -> new BillAndRule(billId));
            // Blank numbers are passed over, so a later row without a number does not clear a
            // number already kept.
            if (StringUtils.isNotBlank(selectedRow.getBillNo())) {
                setBillNo(billId, selectedRow.getBillNo());
            }
        }
    }

    public Collection<BillAndRule> getBillAndRules() {
        return billAndRules.values();
    }

    /**
     * The selected bills that no rule has taken yet, in selection order.
     */
    public List<Object> getNoRuleBillIds() {
        List<Object> billIds = new ArrayList<>(billAndRules.size());
        for (BillAndRule billAndRule : billAndRules.values()) {
            // A blank rule id counts as no rule, the same as null.
            if (StringUtils.isBlank(billAndRule.getRuleId())) {
                billIds.add(billAndRule.getBillId());
            }
        }
        return billIds;
    }

    /**
     * Records the rule that took a bill; a report already made for the bill names the rule too.
     */
    public void updateRuleId(Object billId, String ruleId, String ruleName) {
        // A bill that was not in the selection is added here, at the end of the selection order.
        BillAndRule billAndRule = billAndRules.computeIfAbsent(key(billId), k -> new BillAndRule(billId));
        billAndRule.setRuleId(ruleId);
        billAndRule.setRuleName(ruleName);
        SourceBillReport billReport = billReports.get(key(billId));
        if (billReport != null) {
            billReport.setRuleId(ruleId);
            billReport.setRuleName(ruleName);
        }
    }

    /**
     * Remembers the number of a source bill, shown in its report.
     */
    public void setBillNo(Object billId, String billNo) {
        if (billId == null || StringUtils.isBlank(billNo)) {
            return;
        }
        billNos.put(key(billId), billNo);
        SourceBillReport billReport = billReports.get(key(billId));
        // A number already on the report is never overwritten; only a blank one is filled.
        if (billReport != null && StringUtils.isBlank(billReport.getBillNo())) {
            billReport.setBillNo(billNo);
        }
    }

    /**
     * Fails a whole source bill with a message.
     */
    public void failBill(Object billId, String message) {
        getBillReport(billId).addFailMessage(message);
    }

    /**
     * The report of a source bill, made on first use with the bill's number and rule.
     */
    public SourceBillReport getBillReport(Object billId) {
        SourceBillReport billReport = billReports.get(key(billId));
        if (billReport == null) {
            // The report takes the number and rule known at this moment. Later calls to
            // updateRuleId and setBillNo reach it through billReports.
            billReport = new SourceBillReport(billId, billNos.get(key(billId)));
            BillAndRule billAndRule = billAndRules.get(key(billId));
            if (billAndRule != null) {
                billReport.setRuleId(billAndRule.getRuleId());
                billReport.setRuleName(billAndRule.getRuleName());
            }
            billReports.put(key(billId), billReport);
        }
        return billReport;
    }

    public Collection<SourceBillReport> getBillReports() {
        return billReports.values();
    }

    /**
     * Adds a message that broke off a rule. Messages of one rule are kept together, each once, in
     * the order they came.
     */
    public void addBreakMessage(ConvertRuleElement rule, String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        // A null rule, or a rule with a null id, files under the empty key, so all such messages
        // share one entry.
        String ruleKey = rule == null || rule.getId() == null ? "" : rule.getId();
        String old = breakMessages.get(ruleKey);
        if (old == null) {
            breakMessages.put(ruleKey, message);
        } else if (!old.contains(message)) {
            breakMessages.put(ruleKey, old + "; " + message);
        }
    }

    /**
     * The break messages by rule id, in the order the rules broke off; the first one is what a
     * failed conversion shows.
     */
    public Map<String, String> getBreakMessages() {
        // This is the live map, so the caller sees later messages and its own changes show here.
        return breakMessages;
    }
}
