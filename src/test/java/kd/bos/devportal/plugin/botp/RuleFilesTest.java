/*
 * Exercises the developer portal's convert rule files through its rule list: export to a zip of
 * .cr files with hash files, import into a host without the rules, refusal of a changed or
 * hash-less file over a locked factory rule, and check-in to SVN and commit to Git. Each test
 * points kd.devportal.repository at its own JUnit temporary folder before loading the example
 * data. kd.devportal.vcs picks svn or git. The @AfterEach hook clears both properties.
 */
package kd.bos.devportal.plugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.botp.example.BotpExample;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** The rule files of the developer portal: the convert rule list (BOTPListFilePlugin) as the host drives it. */
class RuleFilesTest {
    private BotpExample example;

    @BeforeEach
    void load(@TempDir Path repository) throws Exception {
        // Gives each test an empty repository folder, so files from one test's check-in cannot be
        // seen by another.
        System.setProperty("kd.devportal.repository", repository.toString());
        example = BotpExample.load();
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("kd.devportal.repository");
        System.clearProperty("kd.devportal.vcs");
    }

    @Test
    void exportZipsEachRuleFileWithItsHashUnderMetadata() throws Exception {
        Map<String, byte[]> entries = BotpExample.unzip(example.exportZip());
        // Each rule contributes a .cr and a .shacode entry, checked in the loop below; the zip
        // holds six entries in all.
        assertEquals(6, entries.size());
        for (ConvertRuleElement rule : example.convertRules) {
            String content = new String(entries.get("metadata/" + rule.getId() + ".cr"), StandardCharsets.UTF_8);
            // A hash file holds the SHA-256 of the .cr text salted with the .cr file name, read
            // back as UTF-8.
            assertEquals(ShaUtil.encryptSha256Salt(content, rule.getId() + ".cr"),
                    new String(entries.get("metadata/" + rule.getId() + ".shacode"), StandardCharsets.UTF_8));
        }
    }

    @Test
    void importIntoAFreshHostDeploysTheRulesAPushRunsBy() throws Exception {
        byte[] zip = example.exportZip();
        // load(false) gives a host without the rules, as the null loadMeta shows before the
        // import.
        BotpExample fresh = BotpExample.load(false);
        assertNull(ConvertMetaServiceHelper.loadMeta(example.convertRules.get(0).getId(), false));
        ListView list = BotpExample.importZip(zip);
        assertEquals("success: 引入成功。", list.getMessages().get(list.getMessages().size() - 1));
        for (ConvertRuleElement rule : example.convertRules) {
            assertEquals(rule.getName().toString(), ConvertMetaServiceHelper.loadMeta(rule.getId(), false).getName().toString());
        }
        // Gives the fresh host's example the imported rule list before its push arguments are
        // built.
        fresh.convertRules.addAll(example.convertRules);
        // Pushing SO-001 and SO-002 under the imported rules succeeds with one target bill.
        ConvertOperationResult result = ConvertServiceHelper.push(fresh.pushArgs("SO-001", "SO-002"));
        assertTrue(result.isSuccess());
        assertEquals(1, BotpExample.targets(result).size());
    }

    @Test
    void aRuleFileChangedAfterTheExportIsRefusedAndNothingIsDeployed() throws Exception {
        // The first rule file is changed after export, so it no longer matches its hash; the whole
        // import is refused and no rule is stored, not even the unchanged ones.
        byte[] zip = BotpExample.changeFirstRuleFile(example.exportZip());
        BotpExample.load(false);
        ListView list = BotpExample.importZip(zip);
        assertEquals("error: 出厂规则存在引入防篡改控制，仅允许引入符合出厂规则管控策略的转换规则。", list.getMessages().get(list.getMessages().size() - 1));
        for (ConvertRuleElement rule : example.convertRules) {
            assertNull(ConvertMetaServiceHelper.loadMeta(rule.getId(), false));
        }
    }

    @Test
    void aFileWithoutHashesIsRefusedOverAFactoryRuleWithLockedFieldMaps() throws Exception {
        Map<String, byte[]> entries = BotpExample.unzip(example.exportZip());
        // Rebuilds the export with every .shacode entry left out and the .cr files kept.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                if (!entry.getKey().endsWith(".shacode")) {
                    out.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                    out.write(entry.getValue());
                }
            }
        }
        ConvertRuleMetadata factory = ConvertMetaServiceHelper.loadMeta(example.convertRules.get(0).getId(), false);
        // Locks the customer field map on the stored factory rule with a multi-select condition on
        // field mapping, so a file without hashes may not overwrite it.
        ExtControlElement lock = new ExtControlElement();
        lock.setType(ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType());
        lock.setModelType(ExtControlModelEnum.FIELD_MAPING.getType());
        lock.getExtControlParam().addParam(new ExtControlParam.Param("customer", true));
        factory.getRuleElement().getExtElements().add(lock);
        ConvertMetaServiceHelper.save(factory);

        ListView list = BotpExample.importZip(zip.toByteArray());
        assertEquals("error: 销售订单下推发货单引入失败，出厂规则存在引入防篡改控制，仅允许引入符合出厂规则管控策略的转换规则。",
                list.getMessages().get(list.getMessages().size() - 1));
        // The refused import names the path in its error and leaves the factory rule with exactly
        // its one lock element.
        assertEquals(1, ConvertMetaServiceHelper.loadMeta(factory.getId(), false).getRuleElement().getExtElements().size());
    }

    @Test
    void checkInGivesTheRuleFilesToSvnAndCommitToGit() throws Exception {
        // The first and third rules; their ids are the two paths in the Git log checked below.
        List<ConvertRuleElement> botpRules = Arrays.asList(example.convertRules.get(0), example.convertRules.get(2));
        System.setProperty("kd.devportal.vcs", "svn");
        ListView list = BotpExample.openRuleList();
        Toolbar toolbar = list.getControl("toolbarap");
        // With no rule selected, check-in only shows a tip asking for a selection.
        toolbar.itemClick("btncheckin", null);
        assertEquals("tip: 请选择需要签入的规则。", list.getMessages().get(0));
        BotpExample.selectRules(list, botpRules);
        toolbar.itemClick("btncheckin", null);
        // Check-in asks for a login whose url picks the SVN repository; each selected rule's .cr
        // and .shacode then exist under metadata there.
        FormView login = BotpExample.last(list);
        login.getModel().setValue("username", "developer");
        login.getModel().setValue("url", "svn://localhost/botp");
        login.getControl("btnok").click();
        Path svn = SVNUtil.repository("svn://localhost/botp");
        for (ConvertRuleElement rule : botpRules) {
            assertTrue(Files.exists(svn.resolve("metadata/" + rule.getId() + ".cr")));
            assertTrue(Files.exists(svn.resolve("metadata/" + rule.getId() + ".shacode")));
        }

        System.setProperty("kd.devportal.vcs", "git");
        list = BotpExample.openRuleList();
        BotpExample.selectRules(list, botpRules);
        ((Toolbar) list.getControl("toolbarap")).itemClick("commit", null);
        list.answerConfirm(MessageBoxResult.Yes);
        login = BotpExample.last(list);
        login.getModel().setValue("username", "developer");
        login.getControl("btnok").click();
        FormView commit = BotpExample.last(list);
        commit.getModel().setValue("message", "rules");
        commit.getControl("btnok").click();
        assertEquals("success: 提交成功。", list.getMessages().get(list.getMessages().size() - 1));
        Path git = GitOperateHandler.folder("botp", "local");
        assertEquals(Arrays.asList("developer rules: botp/metadata/1700000000000001.cr,botp/metadata/1700000000000003.cr"),
                Files.readAllLines(git.resolve(".gitlog")));
    }
}
