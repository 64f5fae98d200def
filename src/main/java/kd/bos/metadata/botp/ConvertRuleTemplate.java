package kd.bos.metadata.botp;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Makes blank convert rules, and writes a rule as what it holds that another rule does not: a rule
 * that inherits or extends a parent keeps only its difference from the parent, a rule of its own
 * its difference from a blank rule. The difference is an XML document of the rule's properties
 * (ConvertRuleMetadata as the rule's JSON names them, rule element included): a property the rule
 * sets differently is an element with the rule's value, an object an element with its differing
 * properties inside, a list an element with all its items, a property the rule leaves empty where
 * the other has a value an element marked t="null". Numbers and yes/no values are marked with
 * their type, so that the document reads back exactly.
 */
public class ConvertRuleTemplate {
    private static final String ROOT = "ConvertRuleMetadata";
    private static final String TYPE = "t";
    private static final String ITEM = "item";
    private static final String ENTRY = "entry";
    private static final String NAME = "name";
    /**
     * Property names that fit this pattern become element names. Any other name, such as one with
     * a colon, a space or a non-ASCII letter, is written as an entry element with the name in an
     * attribute.
     */
    private static final Pattern XML_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]*");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A new rule with an id and a name of its own, and everything else as a blank rule has it. */
    public ConvertRuleMetadata CreateBlankRule() {
        ConvertRuleMetadata rule = new ConvertRuleMetadata();
        rule.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        rule.getName().setLocaleValue(ResManager.loadKDString("新转换规则", "ConvertRuleTemplate_0", "bos-botp-core"));
        rule.setCreateDate(new Date());
        return rule;
    }

    /**
     * The XML of what the rule holds that the parent does not (a blank rule when parent is null);
     * indented when pretty, else on one line.
     */
    public String buildDiffXml(ConvertRuleMetadata rule, ConvertRuleMetadata parent, boolean pretty) {
        // With a blank rule as base, values equal to the defaults, such as devType "0", are left
        // out of the XML.
        return buildDiffXml(ROOT, rule, parent == null ? new ConvertRuleMetadata() : parent, pretty);
    }

    /** The XML, under an element of the root name, of what the rule holds that the base does not. */
    static String buildDiffXml(String rootName, Object rule, Object base, boolean pretty) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(rootName);
        if (rule != null) {
            // Both sides are compared as the JSON the serializer writes, so a property it leaves
            // out never shows in the difference.
            writeObject(root, diff((ObjectNode) toTree(rule), (ObjectNode) toTree(base)));
        }
        StringWriter out = new StringWriter();
        try {
            OutputFormat format = pretty ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
            // Both formats trim text otherwise, and a string value " a " would then read back as
            // "a".
            format.setTrimText(false);
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    /** The rule the XML describes: the parent (a blank rule when null) with the XML's difference. */
    public ConvertRuleMetadata getMetadata(String xml, ConvertRuleMetadata parent) {
        // The base must be the same parent the XML was built against, else the result is not the
        // saved rule. The parent itself is not changed, because the tree is a new one read from
        // its JSON.
        ObjectNode rule = (ObjectNode) toTree(parent == null ? new ConvertRuleMetadata() : parent);
        // Null or blank XML gives a copy of the parent, or a blank rule.
        if (xml != null && !xml.trim().isEmpty()) {
            try {
                apply(rule, readObject(DocumentHelper.parseText(xml).getRootElement()));
            } catch (DocumentException e) {
                throw new IllegalArgumentException("Not a convert rule's XML: " + e.getMessage(), e);
            }
        }
        return SerializationUtils.fromJsonString(rule.toString(), ConvertRuleMetadata.class);
    }

    private static JsonNode toTree(Object rule) {
        try {
            return MAPPER.readTree(SerializationUtils.toJsonString(rule));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The properties of the rule that differ from the base's; one the rule lacks is a null. */
    private static ObjectNode diff(ObjectNode rule, ObjectNode base) {
        // For example, rule {a:1, b:{c:2, d:3}} against base {a:1, b:{c:2, d:4}, e:"x"} gives
        // {b:{d:3}, e:null}.
        ObjectNode diff = JsonNodeFactory.instance.objectNode();
        Set<String> names = new LinkedHashSet<>();
        rule.fieldNames().forEachRemaining(names::add);
        base.fieldNames().forEachRemaining(names::add);
        for (String name : names) {
            JsonNode value = rule.get(name);
            JsonNode baseValue = base.get(name);
            if (value == null || value.isNull()) {
                if (baseValue != null && !baseValue.isNull()) {
                    diff.putNull(name);
                }
            } else if (value.isObject() && baseValue != null && baseValue.isObject()) {
                ObjectNode inner = diff((ObjectNode) value, (ObjectNode) baseValue);
                if (inner.size() > 0) {
                    diff.set(name, inner);
                }
            } else if (!value.equals(baseValue)) {
                diff.set(name, value);
            }
        }
        return diff;
    }

    /**
     * Undoes diff. A null removes the property, an object is merged into the object already there,
     * and anything else, lists included, replaces it.
     */
    private static void apply(ObjectNode target, ObjectNode diff) {
        for (Iterator<Map.Entry<String, JsonNode>> it = diff.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            JsonNode current = target.get(field.getKey());
            if (value.isNull()) {
                target.remove(field.getKey());
            } else if (value.isObject() && current != null && current.isObject()) {
                apply((ObjectNode) current, (ObjectNode) value);
            } else {
                target.set(field.getKey(), value);
            }
        }
    }

    private static void writeObject(Element element, ObjectNode object) {
        // Marks an empty object so it does not read back as empty text.
        if (object.size() == 0) {
            element.addAttribute(TYPE, "object");
        }
        object.fields().forEachRemaining(field -> {
            Element child;
            if (XML_NAME.matcher(field.getKey()).matches()) {
                child = element.addElement(field.getKey());
            } else {
                child = element.addElement(ENTRY).addAttribute(NAME, field.getKey());
            }
            writeValue(child, field.getValue());
        });
    }

    private static void writeValue(Element element, JsonNode value) {
        if (value.isObject()) {
            writeObject(element, (ObjectNode) value);
        } else if (value.isArray()) {
            // The mark also keeps an empty list from reading back as "".
            element.addAttribute(TYPE, "array");
            value.forEach(item -> writeValue(element.addElement(ITEM), item));
        } else if (value.isNull()) {
            element.addAttribute(TYPE, "null");
        } else if (value.isNumber()) {
            // asText keeps the JSON form, e.g. 3 as "3" and 2.5 as "2.5", which readValue parses
            // back as a JSON number.
            element.addAttribute(TYPE, "number").setText(value.asText());
        } else if (value.isBoolean()) {
            element.addAttribute(TYPE, "boolean").setText(value.asText());
        } else {
            element.setText(value.asText());
        }
    }

    private static ObjectNode readObject(Element element) {
        ObjectNode object = JsonNodeFactory.instance.objectNode();
        for (Element child : element.elements()) {
            // The name attribute counts only on an entry element, so a property named entry
            // round-trips as a plain element.
            String name = ENTRY.equals(child.getName()) && child.attribute(NAME) != null ? child.attributeValue(NAME) : child.getName();
            object.set(name, readValue(child));
        }
        return object;
    }

    private static JsonNode readValue(Element element) {
        String type = element.attributeValue(TYPE);
        // The null and list marks are checked before children. An element with children and no
        // mark reads as an object.
        if ("null".equals(type)) {
            return JsonNodeFactory.instance.nullNode();
        } else if ("array".equals(type)) {
            ArrayNode array = JsonNodeFactory.instance.arrayNode();
            element.elements(ITEM).forEach(item -> array.add(readValue(item)));
            return array;
        } else if ("object".equals(type) || !element.elements().isEmpty()) {
            return readObject(element);
        } else if ("number".equals(type)) {
            try {
                return MAPPER.readTree(element.getText());
            } catch (IOException e) {
                // Text under a number mark that is not a number fails the whole read.
                throw new IllegalArgumentException("Not a number: " + element.getText(), e);
            }
        } else if ("boolean".equals(type)) {
            return JsonNodeFactory.instance.booleanNode(Boolean.parseBoolean(element.getText()));
        }
        return JsonNodeFactory.instance.textNode(element.getText());
    }
}
