/*
 * Builds a JSON diff of two objects' top-level fields, returning an object with old_value and
 * new_value members that hold only the fields that differ or exist on just one side.
 */
package biz.teldeno.webmetrics.core.util;

import java.util.Iterator;
import java.util.Objects;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class AuditUtils {

    private final static Log log = new Log();

    public static JsonNode diffJSON(JsonNode oldObject, JsonNode newObject) {
        Objects.requireNonNull(oldObject, "old object must not be null");
        Objects.requireNonNull(newObject, "new object must not be null");
        
        ObjectMapper objectMapper = new ObjectMapper();
        
        ObjectNode oldValue = objectMapper.createObjectNode();
        ObjectNode newValue = objectMapper.createObjectNode();
        ObjectNode diffJson = objectMapper.createObjectNode();

        try {
            // Walks every field name of both objects; a name present in both is visited twice,
            // which only rewrites the same entries.
            Iterator<String> iterator = IteratorUtils.concat(oldObject.getFieldNames(), newObject.getFieldNames());
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                JsonNode oldFieldValue = oldObject.get(fieldName);
                JsonNode newFieldValue = newObject.get(fieldName);
                // A field missing on one side is still recorded, e.g. old {a:1} and new {a:1,b:2}
                // give old_value holding b with a null value and new_value holding b as 2.
                if ((oldFieldValue == null) || (newFieldValue == null)) {
                    oldValue.put(fieldName, oldFieldValue);
                    newValue.put(fieldName, newFieldValue);
                } else if (! oldFieldValue.equals(newFieldValue)) {
                    oldValue.put(fieldName, oldFieldValue);
                    newValue.put(fieldName, newFieldValue);
                }
            }
            diffJson.put("old_value", oldValue);
            diffJson.put("new_value", newValue);
        } catch (Exception e) {
            log.severe("diffJSON failed to compare JsonNodes.", e);
        }
        return diffJson;
    }
}
