package kd.bos.botp.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;

/**
 * The host's part of the module, and no more: registers the bill types, rules and source bills of
 * the data file (botp-example.json, or the file named by -Dbotp.example) in the stand-in host, then
 * runs each job named on the command line through the module's own entry and prints what came back.
 */
public class BotpExample {
    public final List<ConvertRuleElement> convertRules = new ArrayList<>();
    public final List<WriteBackRuleElement> writeBackRules = new ArrayList<>();
    public final Map<String, List<DynamicObject>> bills = new HashMap<>();

    public static void main(String[] args) throws IOException {
        BotpExample example = load();
        for (String job : args) {
            System.out.println("== " + job);
            switch (job) {
                case "check":
                    example.check();
                    break;
                default:
                    System.out.println("unknown job: " + job);
            }
        }
    }

    /** Registers the data file's bill types, rules and bills. */
    public static BotpExample load() throws IOException {
        String file = System.getProperty("botp.example");
        String json;
        if (file != null) {
            json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BotpExample.class.getClassLoader().getResourceAsStream("botp-example.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JsonNode root = new ObjectMapper().readTree(json);
        DB.reset();
        MetadataDao.deployMetadata(json, null, null);
        BotpExample example = new BotpExample();
        for (JsonNode rule : root.path("convertRules")) {
            example.convertRules.add(SerializationUtils.fromJsonString(rule.toString(), ConvertRuleElement.class));
        }
        for (JsonNode rule : root.path("writeBackRules")) {
            example.writeBackRules.add(SerializationUtils.fromJsonString(rule.toString(), WriteBackRuleElement.class));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("bills").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entity = it.next();
            List<DynamicObject> list = new ArrayList<>();
            for (JsonNode bill : entity.getValue()) {
                list.add((DynamicObject) DataEntitySerializer.deSerializerFromString(bill.toString(),
                        EntityMetadataCache.getDataEntityType(entity.getKey())));
            }
            ORM.create().save(list.toArray(new DynamicObject[0]));
            example.bills.put(entity.getKey(), list);
        }
        return example;
    }

    /** Job check: the designer's rule check of every rule, with its check points and messages. */
    public void check() {
        for (ConvertRuleElement rule : convertRules) {
            CheckResult result = new CheckResult();
            rule.check(new CheckPoint(null, "convert rule"), result, new HashMap<>());
            print(rule.getId(), result);
        }
        for (WriteBackRuleElement rule : writeBackRules) {
            CheckResult result = new CheckResult();
            rule.check(new CheckPoint(null, "write-back rule"), result);
            print(rule.getId(), result);
        }
    }

    private static void print(String ruleId, CheckResult result) {
        System.out.println(ruleId + ": " + (result.isPass() ? "PASS" : "FAIL"));
        result.getErrorMessages().forEach(message -> System.out.println("  " + message));
    }
}
