// Stand-in for the WebSocket client library the agent was written against (no published version has its timing callbacks).
package org.java_websocket.handshake;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header fields of a handshake in the order they were set; names are matched
 * case-insensitively.
 */
class HttpFields {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Iterator<String> iterateHttpFields() {
        return new ArrayList<String>(fields.keySet()).iterator();
    }

    public String getFieldValue(String name) {
        String key = find(name);
        return key == null ? "" : fields.get(key);
    }

    public void put(String name, String value) {
        String key = find(name);
        if (key != null) {
            fields.remove(key);
        }
        fields.put(name, value);
    }

    private String find(String name) {
        for (String key : fields.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
