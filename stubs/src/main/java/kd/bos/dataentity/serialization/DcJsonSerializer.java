// Stand-in for the host platform's class: writes objects of the given types as JSON that names
// the type ("_Type"), and reads them back as that type.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DcJsonSerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this(binder.getTypes());
    }

    /** The object as a map of its properties, with its type's name under "_Type". */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object option) {
        Map<String, Object> map = MAPPER.convertValue(obj, Map.class);
        map.put("_Type", obj.getClass().getName());
        return map;
    }

    public String serializeToString(Object obj, Object option) {
        try {
            ObjectNode node = (ObjectNode) MAPPER.readTree(SerializationUtils.toJsonString(obj));
            node.put("_Type", obj.getClass().getName());
            return node.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The object the JSON names the type of; the type must be one of the serializer's. */
    public Object deserializeFromString(String json, Object option) {
        try {
            ObjectNode node = (ObjectNode) MAPPER.readTree(json);
            String type = node.remove("_Type").asText();
            if (types.stream().noneMatch(t -> t.getName().equals(type))) {
                throw new IllegalArgumentException("Not a type of the serializer: " + type);
            }
            return MAPPER.treeToValue(node, TypesContainer.getOrRegister(type));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
