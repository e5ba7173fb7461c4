// Stand-in for the cloud/hub SDK: a notification from the cloud or a hub (type plus name/value pairs).
package sdk.client.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivationMessage {
    private final String type;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final MessageBody body = new MessageBody();

    /** kv: alternating key, value. */
    public ActivationMessage(String type, String... kv) {
        this.type = type;
        for (int i = 0; i + 1 < kv.length; i += 2) put(kv[i], kv[i + 1]);
    }

    public ActivationMessage put(String key, String value) {
        values.put(key, value);
        body.add(key, value);
        return this;
    }

    /** Adds a body item only (repeated names such as PARAMNAME/PARAMVALUE). */
    public ActivationMessage addParam(String key, String value) {
        body.add(key, value);
        return this;
    }

    public String getType() { return type; }

    public String getValue(String key) { return values.get(key); }

    public MessageBody getBody() { return body; }

    @Override
    public String toString() { return type + values; }
}
