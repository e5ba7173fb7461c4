// Stand-in for the cloud/hub SDK: the body of a notification, an ordered list of name/value items.
package sdk.client.core;

import java.util.ArrayList;
import java.util.List;

public class MessageBody {
    private final List<MessageParam> params = new ArrayList<>();

    void add(String key, String value) { params.add(new MessageParam(key, value)); }

    public List<MessageParam> getParams() { return params; }

    public String getValue(String key) {
        for (MessageParam p : params) if (p.getKey().equals(key)) return p.getValue();
        return null;
    }
}
