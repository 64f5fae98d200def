// Stand-in for the host platform's metadata store: deploys designed metadata. The stand-in reads
// the plainest JSON form of a designed bill type and registers it with EntityMetadataCache, makes
// its tables, and writes the design rows that the platform tables hold for it:
//   {"entities": [{"number": "my_bill", "name": "My bill", "type": "bill" | "basedata",
//     "alias": "t_my_bill", "billNo": "billno", "billStatus": "billstatus",
//     "fields": [{"key": "billno", "type": "text", "name": "Bill no"}, ...],
//     "entries": [{"key": "entryentity", "fields": [...], "entries": [...],
//                  "linkEntry": "entryentity_lk"}],
//     "writeBackPlugins": [{"className": "...", "type": 0, "enabled": true}]}]}
// Field types: text, long, integer, decimal, qty, amount, price, date, combo, billstatus, boolean,
// largetext, multilangtext, and the references basedata (needs "baseEntity": the basedata type's
// number; optional "orgProp": the key of the org field deciding its use org), org, mainorg
// (also the type's main org unless "mainOrg" names another), billtype (also the bill's bill
// type field) and refbill (a reference to a bill: "baseEntity" is the bill type's number). A field
// may say "mustInput": true, a text or combo field "defaultValue", a decimal field "scale" (2 unless given), a date field "relateDateTimeRange" (the key of its date range). A
// reference field also gets "<key>_id", its id.
// A basedata type ("type": "basedata") may give "masteridType", "masteridPropName" and
// "ctrlStrategy". An entry with a link entry may list "linkCtrlFields": the keys of its fields
// whose share each link row holds (in "<link entry>_<field>" and "<link entry>_<field>_old").
// A field's column is its alias, "f" + key unless given; an entry's table is "t_" + number + "_" + key.
// The head's key column is "fid" unless the entity gives "pkAlias"; the key is a long id unless
// "pkType" is "text".
// A bill with link entries also gets its link tracker table and write-back snapshot table
// ("trackerTable", "wbSnapTable"; <alias>_tc and <alias>_wb unless given), made with the columns of
// the module's botp_snapshot, botp_snapshot_tc and botp_snapshot_wb. "operations" may list the
// type's operations ({"key", "type", "name", "parameter", "bizRules"}, see
// EntityMetadataCache.registerOperations); without it a type has the standard ones.
// A form of the module ("type": "form") has no table: its fields and entries are the data of its
// page, "controls" names the class of each other control of its layout by key
// ({"btnok": "kd.bos.form.control.Button"}), and "operations" its operations.
// A bill type with a bill number is a business object the module converts: it gets a row of the
// platform's basedata bos_entityobject (id and number the bill type's number, name, botp "1").
// The host's own basedata (bos_org, bos_billtype) is in kd-platform-metadata.json, deployed with
// the module's metadata.
// An entity that keeps designs (a rule's DesignMeta) says so: "designMeta": {"class": the design's
// class, "key": the field of the design's id, "data": the field of the design as JSON}; its other
// fields hold the design's properties of the same name. A design's deploy file (getXxxDeployFile,
// the file of an export or a check-in; deployMetadata takes it back) is XML:
//   <DeployMetadata><DesignMetas><DesignConvertRuleMeta><Id>...</Id><DataXml>...</DataXml>...
// an element per property of the design that has a value.
package kd.bos.metadata.dao;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.serialization.SerializationUtils;

public class MetadataDao {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MODULE_METADATA = "botp-metadata.json";
    private static final String MODULE_FORM_METADATA = "botp-form-metadata.json";
    private static final String PLATFORM_METADATA = "kd-platform-metadata.json";
    private static final String ENTITY_OBJECT = "bos_entityobject";
    /** The entities that keep designs ("designMeta" of an entity), by the design class's name. */
    private static final Map<String, JsonNode> DESIGN_ENTITIES = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** Deploys metadata: bill types and forms (JSON, see above), or the designs of a deploy file (XML). */
    public static void deployMetadata(String content, String bizappId, String isv) {
        if (content.trim().startsWith("<")) {
            deployDesignMetas(content);
            return;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonNode entity : root.path("entities")) {
            deployEntity(entity);
        }
    }

    /**
     * Deploys the metadata that the module ships (botp-metadata.json on the classpath: its own
     * entities, and botp-form-metadata.json: its forms, in the form above), as the platform
     * deploys a module's metadata when installed.
     */
    public static void deployModuleMetadata() {
        try {
            for (String file : new String[] {PLATFORM_METADATA, MODULE_METADATA, MODULE_FORM_METADATA}) {
                java.util.Enumeration<java.net.URL> urls = MetadataDao.class.getClassLoader().getResources(file);
                while (urls.hasMoreElements()) {
                    try (java.io.InputStream in = urls.nextElement().openStream()) {
                        deployMetadata(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), null, null);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void deployEntity(JsonNode node) {
        String number = node.path("number").asText();
        String kind = node.path("type").asText();
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        if (type instanceof BasedataEntityType) {
            ((BasedataEntityType) type).setMasteridType(node.path("masteridType").asInt(0));
            ((BasedataEntityType) type).setMasteridPropName(node.path("masteridPropName").asText("masterid"));
            ((BasedataEntityType) type).setCtrlStrategy(node.path("ctrlStrategy").asText(null));
        }
        type.setAlias(node.path("alias").asText("t_" + number));
        type.setDisplayName(new LocaleString(node.path("name").asText(number)));
        type.setAppId(node.path("appId").asText(null));
        type.setMainOrg(node.path("mainOrg").asText(null));
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(node.path("billNo").asText(null));
            ((BillEntityType) type).setBillStatus(node.path("billStatus").asText(null));
            ((BillEntityType) type).setBillType(node.path("billType").asText(null));
        }
        LinkSetElement linkSet = new LinkSetElement();
        linkSet.setName(number);
        // a bill with link entries gets its link tracker and write-back snapshot tables
        linkSet.setTrackerTable(node.path("trackerTable").asText(type.getAlias() + "_tc"));
        linkSet.setWbSnapTable(node.path("wbSnapTable").asText(type.getAlias() + "_wb"));
        for (JsonNode plugin : node.path("writeBackPlugins")) {
            linkSet.getPlugIns().add(SerializationUtils.fromJsonString(plugin.toString(), CRPlugin.class));
        }
        build(type, type, node, 0, node.path("pkAlias").asText("fid"), linkSet);
        EntityMetadataCache.register(type, linkSet.getItems().isEmpty() ? null : linkSet);
        if (node.has("controls")) {
            kd.bos.form.FormMetadataCache.registerControls(number, MAPPER.convertValue(node.path("controls"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.Map<String, String>>() { }));
        }
        if (node.has("operations")) {
            EntityMetadataCache.registerOperations(number, MAPPER.convertValue(node.path("operations"),
                    new com.fasterxml.jackson.core.type.TypeReference<java.util.List<java.util.Map<String, Object>>>() { }));
        }
        if (node.has("designMeta")) {
            DESIGN_ENTITIES.put(node.path("designMeta").path("class").asText(), ((ObjectNode) node.path("designMeta")).put("entity", number));
        }
        if ("form".equals(kind)) {
            return;
        }
        ORM.create().createTables(type);
        MainEntityType entityObject = EntityMetadataCache.getDataEntityType(ENTITY_OBJECT);
        if (entityObject != null && type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null) {
            DB.execute(DBRoute.meta, "MERGE INTO " + entityObject.getAlias() + " (FId, FNumber, FName, FBotp) KEY (FNumber) VALUES (?, ?, ?, ?)",
                    new Object[] {number, number, type.getDisplayName().toString(), "1"});
        }
        if (!linkSet.getItems().isEmpty()) {
            createLinkTables(linkSet);
        }
        DB.execute(DBRoute.meta, "MERGE INTO T_META_ENTITYDESIGN (FId, FNumber) KEY (FId) VALUES (?, ?)", new Object[] {number, number});
        DB.execute(DBRoute.meta, "MERGE INTO T_META_FORMDESIGN (FId, FNumber, FEntityId, FBizAppId, FType, FModelType) KEY (FId)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {number, number, number, type.getAppId(), "0",
                        type instanceof BillEntityType ? "BillFormModel" : "BaseFormModel"});
        DB.execute(DBRoute.meta, "MERGE INTO T_META_FORMDESIGN_L (FId, FLocaleId, FName) KEY (FId, FLocaleId) VALUES (?, ?, ?)",
                new Object[] {number, LocaleString.DEFAULT_LANG, type.getDisplayName().toString()});
    }

    /** The deploy file of a convert rule's design (the rule's id with the extension cr); empty when none is saved. */
    public static List<DeployFile> getConvertRuleDeployFile(String ruleId) {
        return getDeployFile(DesignConvertRuleMeta.class.getName(), ruleId, "cr");
    }

    /** The deploy file of a write-back rule's design (extension wb); empty when none is saved. */
    public static List<DeployFile> getWriteBackRuleDeployFile(String ruleId) {
        return getDeployFile(DesignWriteBackRuleMeta.class.getName(), ruleId, "wb");
    }

    /**
     * The deploy file of the design of the type with the id, with the file type as extension; a
     * design here holds its names in every language, so no file of the language type is made.
     */
    public static List<DeployFile> getCustMetadataDeployFile(String id, IDataEntityType designType, IDataEntityType langType,
            String fileType) {
        return getDeployFile(designType.getName(), id, fileType);
    }

    private static List<DeployFile> getDeployFile(String className, String id, String fileType) {
        List<DeployFile> files = new ArrayList<>();
        for (DesignMeta meta : loadDesignMetas(className, new Object[] {id})) {
            Document doc = DocumentHelper.createDocument();
            Element element = doc.addElement("DeployMetadata").addElement("DesignMetas").addElement(meta.getClass().getSimpleName());
            readTree(SerializationUtils.toJsonString(meta)).fields().forEachRemaining(field -> element
                    .addElement(Character.toUpperCase(field.getKey().charAt(0)) + field.getKey().substring(1)).setText(field.getValue().asText()));
            StringWriter out = new StringWriter();
            try {
                OutputFormat format = OutputFormat.createPrettyPrint();
                format.setTrimText(false);
                XMLWriter writer = new XMLWriter(out, format);
                writer.write(doc);
                writer.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            files.add(new DeployFile(meta.getId() + "." + fileType, out.toString()));
        }
        return files;
    }

    /**
     * The saved designs of the class with the ids, in the ids' order (an id without a design is left
     * out; a class that no entity keeps has none).
     */
    public static List<DesignMeta> loadDesignMetas(String className, Object[] ids) {
        List<DesignMeta> metas = new ArrayList<>();
        JsonNode entity = DESIGN_ENTITIES.get(className);
        if (entity == null || ids == null || ids.length == 0) {
            return metas;
        }
        String key = entity.path("key").asText();
        Map<String, DesignMeta> found = new HashMap<>();
        try (DataSet ds = ORM.create().queryDataSet(MetadataDao.class.getName(), entity.path("entity").asText(),
                key + ", " + entity.path("data").asText(), new QFilter[] {new QFilter(key, "in", ids)})) {
            for (Row row : ds) {
                found.put(String.valueOf(row.get(0)), (DesignMeta) SerializationUtils.fromJsonString((String) row.get(1), designClass(className)));
            }
        }
        for (Object id : ids) {
            if (found.containsKey(String.valueOf(id))) {
                metas.add(found.get(String.valueOf(id)));
            }
        }
        return metas;
    }

    /** Writes the designs of a deploy file into the entities that keep them; a design with the same id is replaced. */
    private static void deployDesignMetas(String xml) {
        Element metas;
        try {
            metas = DocumentHelper.parseText(xml).getRootElement().element("DesignMetas");
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Not a deploy file: " + e.getMessage(), e);
        }
        for (Element element : metas == null ? new ArrayList<Element>() : metas.elements()) {
            Map.Entry<String, JsonNode> entity = DESIGN_ENTITIES.entrySet().stream()
                    .filter(e -> e.getKey().endsWith("." + element.getName())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No entity keeps the design " + element.getName()));
            ObjectNode values = MAPPER.createObjectNode();
            for (Element field : element.elements()) {
                values.put(Character.toLowerCase(field.getName().charAt(0)) + field.getName().substring(1), field.getText());
            }
            saveDesignMeta(entity.getValue(), (DesignMeta) SerializationUtils.fromJsonString(values.toString(), designClass(entity.getKey())));
        }
    }

    private static void saveDesignMeta(JsonNode entity, DesignMeta meta) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity.path("entity").asText());
        String key = entity.path("key").asText();
        DynamicObject row = new DynamicObject(type);
        try (DataSet ds = ORM.create().queryDataSet(MetadataDao.class.getName(), type.getName(), "id",
                new QFilter[] {new QFilter(key, "=", meta.getId())})) {
            if (ds.hasNext()) {
                type.getPrimaryKey().setValue(row, ds.next().get(0));
            }
        }
        Map<String, Object> values = new HashMap<>();
        try {
            for (PropertyDescriptor prop : Introspector.getBeanInfo(meta.getClass()).getPropertyDescriptors()) {
                if (prop.getReadMethod() != null) {
                    values.put(prop.getName().toLowerCase(), prop.getReadMethod().invoke(meta));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop != type.getPrimaryKey() && values.containsKey(prop.getName())) {
                row.set(prop.getName(), values.get(prop.getName()));
            }
        }
        row.set(key, meta.getId());
        row.set(entity.path("data").asText(), SerializationUtils.toJsonString(meta));
        ORM.create().save(new DynamicObject[] {row});
    }

    private static Class<?> designClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The id of the designed form or entity with the number (the stand-in's ids are the numbers), or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Form ? "T_META_FORMDESIGN" : "T_META_ENTITYDESIGN";
        return DB.query(DBRoute.meta, "SELECT FId FROM " + table + " WHERE FNumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The id of the business app a designed form belongs to, or null. */
    public static String getAppIdByFormId(String formId) {
        return DB.query(DBRoute.meta, "SELECT FBizAppId FROM T_META_FORMDESIGN WHERE FId = ?", new Object[] {formId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * The runtime design of a form (its layout: the stand-in's designed forms have no controls of
     * their own) or of an entity (an item per entity and field of the registered type; a basedata
     * field with the basedata type it refers to).
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new kd.bos.metadata.form.FormMetadata();
        }
        kd.bos.metadata.entity.EntityMetadata meta = new kd.bos.metadata.entity.EntityMetadata();
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        for (EntityType entity : type.getAllEntities().values()) {
            kd.bos.metadata.entity.EntityItem<?> entityItem = new kd.bos.metadata.entity.EntityItem<>();
            entityItem.setId(entity.getName());
            entityItem.setKey(entity.getName());
            entityItem.setName(entity.getDisplayName() != null ? entity.getDisplayName() : new LocaleString(entity.getName()));
            meta.getItems().add(entityItem);
            for (kd.bos.dataentity.metadata.IDataEntityProperty field : entity.getFields().values()) {
                kd.bos.metadata.entity.EntityItem<?> item;
                if (field instanceof BasedataProp) {
                    kd.bos.metadata.entity.businessfield.BasedataField ref = new kd.bos.metadata.entity.businessfield.BasedataField();
                    ref.setBaseEntityId(((BasedataProp) field).getBaseEntityId());
                    item = ref;
                } else {
                    item = new kd.bos.metadata.entity.commonfield.Field<>();
                }
                item.setId(field.getName());
                item.setParentId(entity.getName());
                item.setKey(field.getName());
                item.setName(field.getDisplayName() != null ? field.getDisplayName() : new LocaleString(field.getName()));
                meta.getItems().add(item);
            }
        }
        return meta;
    }

    /**
     * Makes the link set's tracker table (the columns of the module's link snapshot and entry
     * tracker entities, botp_snapshot and botp_snapshot_tc) and its write-back snapshot table (those
     * of the snapshot's entry wbsnapentity and of botp_snapshot_wb), as designing a bill with link
     * entries does.
     */
    private static void createLinkTables(LinkSetElement linkSet) {
        for (String number : new String[] {"botp_snapshot", "botp_snapshot_tc", "botp_snapshot_wb"}) {
            MainEntityType tracker = EntityMetadataCache.getDataEntityTypeNoCache(number);
            if (tracker == null) {
                continue;
            }
            tracker.setAlias("botp_snapshot_wb".equals(number) ? linkSet.getWbSnapTable() : linkSet.getTrackerTable());
            EntityType wbEntry = tracker.getAllEntities().get("wbsnapentity");
            if (wbEntry != null) {
                wbEntry.setAlias(linkSet.getWbSnapTable());
            }
            ORM.create().createTables(tracker);
        }
    }

    /** Adds the key, the fields and the entries of one entity; depth 0 is the head. */
    private static void build(MainEntityType main, EntityType entity, JsonNode node, int depth, String pkAlias, LinkSetElement linkSet) {
        DynamicSimpleProperty pk = depth == 0 && "text".equals(node.path("pkType").asText()) ? new TextProp() : new LongProp();
        pk.setPrimaryKey(true);
        pk.setName("id");
        pk.setAlias(pkAlias);
        entity.registerProperty(pk);
        if (depth > 0) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            entity.registerProperty(seq);
        }
        for (JsonNode field : node.path("fields")) {
            DynamicProperty prop = newField(field.path("type").asText("text"));
            prop.setName(field.path("key").asText());
            prop.setAlias(field.path("alias").asText("f" + prop.getName()));
            prop.setDisplayName(new LocaleString(field.path("name").asText(prop.getName())));
            if (field.has("defaultValue")) {
                prop.setDefaultValue(field.path("defaultValue").asText());
            }
            entity.registerProperty(prop);
            if (prop instanceof FieldProp) {
                ((FieldProp) prop).setMustInput(field.path("mustInput").asBoolean(false));
            }
            if (prop instanceof DecimalProp) {
                ((DecimalProp) prop).setScale(field.path("scale").asInt(2));
            }
            if (prop instanceof DateTimeProp) {
                ((DateTimeProp) prop).setRelateDateTimeRange(field.path("relateDateTimeRange").asText(null));
            }
            if (prop instanceof BasedataProp) {
                BasedataProp ref = (BasedataProp) prop;
                if (field.has("baseEntity")) {
                    ref.setBaseEntityId(field.path("baseEntity").asText());
                }
                ref.setOrgProp(field.path("orgProp").asText(null));
                ref.setMustInput(field.path("mustInput").asBoolean(false));
                entity.registerProperty(ref.getRefIdProp());
                if (prop instanceof MainOrgProp && main.getMainOrg() == null) {
                    main.setMainOrg(prop.getName());
                }
                if (prop instanceof BillTypeProp && main instanceof BillEntityType && ((BillEntityType) main).getBillType() == null) {
                    ((BillEntityType) main).setBillType(prop.getName());
                }
            } else if (prop instanceof RefBillProp) {
                ((RefBillProp) prop).setBillEntityId(field.path("baseEntity").asText(null));
                entity.registerProperty(((RefBillProp) prop).getRefIdProp());
            }
        }
        for (JsonNode entryNode : node.path("entries")) {
            String key = entryNode.path("key").asText();
            EntryType entry = depth == 0 ? new EntryType(key) : new SubEntryType(key);
            entry.setAlias(entryNode.path("alias").asText(main.getAlias() + "_" + key));
            entry.setDisplayName(new LocaleString(entryNode.path("name").asText(key)));
            entry.setParent(entity);
            main.addEntity(entry);
            build(main, entry, entryNode, depth + 1, depth == 0 ? "fentryid" : "fdetailid", linkSet);
            entity.registerProperty(new EntryProp(key, entry));
            entry.setMustInput(entryNode.path("mustInput").asBoolean(false));
            if (entryNode.has("linkEntry")) {
                addLinkEntry(main, entry, entryNode.path("linkEntry").asText(), linkSet, entryNode.path("linkCtrlFields"));
            }
        }
    }

    private static void addLinkEntry(MainEntityType main, EntryType entry, String key, LinkSetElement linkSet,
            JsonNode ctrlFields) {
        LinkEntryType link = new LinkEntryType(key);
        link.setAlias(main.getAlias() + "_" + key);
        link.setParent(entry);
        main.addEntity(link);
        LongProp pk = new LongProp(true);
        pk.setName("id");
        pk.setAlias("flinkid");
        link.registerProperty(pk);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias("fseq");
        link.registerProperty(seq);
        for (String column : new String[] {"stableid", "sbillid", "sid"}) {
            LongProp prop = new LongProp();
            prop.setName(key + "_" + column);
            prop.setAlias("f" + column);
            link.registerProperty(prop);
        }
        for (JsonNode ctrlField : ctrlFields) {
            String fieldKey = ctrlField.asText();
            for (String suffix : new String[] {"", "_old"}) {
                QtyProp prop = new QtyProp();
                prop.setName(key + "_" + fieldKey + suffix);
                prop.setAlias("f" + fieldKey + suffix);
                link.registerProperty(prop);
            }
            link.getCtrlFieldKeys().add(fieldKey);
        }
        entry.registerProperty(new LinkEntryProp(key, link));
        LinkSetItemElement item = new LinkSetItemElement();
        item.setParentEntityKey(entry.getName());
        item.setLinkEntityKey(key);
        item.setTableName(link.getAlias());
        linkSet.getItems().add(item);
    }

    private static DynamicProperty newField(String type) {
        switch (type) {
            case "long":
                return new LongProp();
            case "integer":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "qty":
                return new QtyProp();
            case "amount":
                return new AmountProp();
            case "price":
                return new PriceProp();
            case "date":
                return new DateTimeProp();
            case "combo":
                return new ComboProp();
            case "billstatus":
                return new BillStatusProp();
            case "boolean":
                return new BooleanProp();
            case "largetext":
                return new LargeTextProp();
            case "multilangtext":
                return new MuliLangTextProp();
            case "basedata":
                return new BasedataProp();
            case "org":
                return new OrgProp();
            case "mainorg":
                return new MainOrgProp();
            case "billtype":
                return new BillTypeProp();
            case "refbill":
                return new RefBillProp();
            default:
                return new TextProp();
        }
    }
}
