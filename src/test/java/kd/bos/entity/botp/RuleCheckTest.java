/*
 * Runs the designer's rule checks on the example's first convert rule and first write-back rule,
 * and asserts on the CheckResult each check fills. The untouched rules pass. A mapped source field
 * that does not exist yields an error, and so does a blank source bill. Each check helper builds a
 * new result and a check point with a null parent, so errors from one call never show up in the
 * next.
 */
package kd.bos.entity.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;

/** The designer's rule checks, on the example's rules. */
class RuleCheckTest {
    private BotpExample example;

    /**
     * Tests change the loaded rules in place, so the example is loaded again before each test.
     */
    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    private static CheckResult check(ConvertRuleElement rule) {
        CheckResult result = new CheckResult();
        // The convert rule's check takes an extra map argument, passed empty here; the write-back
        // check below takes none.
        rule.check(new CheckPoint(null, "rule"), result, new HashMap<>());
        return result;
    }

    private static CheckResult check(WriteBackRuleElement rule) {
        CheckResult result = new CheckResult();
        rule.check(new CheckPoint(null, "rule"), result);
        return result;
    }

    @Test
    void goodRulesPass() {
        assertTrue(check(example.convertRules.get(0)).isPass());
        assertTrue(check(example.writeBackRules.get(0)).isPass());
    }

    @Test
    void convertRuleWithMissingFieldOrNoSourceBillIsReported() {
        ConvertRuleElement rule = example.convertRules.get(0);
        // Index 1 is the rule's second field map. Giving it an unknown source key must produce
        // exactly one error that names the key.
        FieldMapItem material = rule.getFieldMapPolicy().getFieldMaps().get(1);
        material.setSourceFieldKey("entryentity.nosuchfield");
        CheckResult result = check(rule);
        assertFalse(result.isPass());
        assertEquals(1, result.getErrorMessages().size());
        assertTrue(result.getErrorMessages().get(0).getMessage().contains("entryentity.nosuchfield"));
        // The full point ends with the field-map section's caption, so the error is filed under
        // that policy rather than under the rule as a whole.
        assertTrue(result.getErrorMessages().get(0).getFullPoint().endsWith("字段映射"));

        // The bad field key is still set, yet the empty-source error is the first message once the
        // source bill is cleared.
        rule.setSourceEntityNumber(null);
        result = check(rule);
        assertEquals("转换源单不能为空", result.getErrorMessages().get(0).getMessage());
    }

    @Test
    void writeBackRuleWithMissingFieldOrNoSourceBillIsReported() {
        WriteBackRuleElement rule = example.writeBackRules.get(0);
        rule.getFormulas().get(0).setSourceCommitFieldKey("nosuchfield");
        CheckResult result = check(rule);
        assertFalse(result.isPass());
        assertTrue(result.getErrorMessages().get(0).getMessage().contains("nosuchfield"));

        // An empty string is reported like the null source bill in the convert case, with the
        // write-back wording.
        rule.setSourceEntityNumber("");
        result = check(rule);
        assertEquals("反写源单不能为空", result.getErrorMessages().get(0).getMessage());
    }

    /** A source bill without a bill type field may still have a map whose items cover all its types. */
    @Test
    void billTypeMapOfAllSourceTypesNeedsNoSourceBillTypeField() {
        ConvertRuleElement rule = example.convertRules.get(0);
        BillTypeMapItem item = new BillTypeMapItem();
        item.setSourceType(BillTypeMapItem.SOURCETYPE_ALL);
        item.setPushType(BillTypeMapItem.PUSHTYPE_SPEC);
        item.setTargetBillTypeId(1L);
        // The item maps every source type to one fixed target type id, so the no-bill-type-field
        // error must not appear even though the source bill lacks that field.
        rule.getBillTypeMapPolicy().getItems().add(item);
        assertTrue(check(rule).getErrorMessages().stream()
                .noneMatch(m -> m.getMessage().equals("源单没有单据类型字段，不能设置单据类型映射")));
    }
}
