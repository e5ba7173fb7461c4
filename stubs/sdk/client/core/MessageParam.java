// Stand-in for the cloud/hub SDK: one name/value item of a notification body.
package sdk.client.core;

public class MessageParam {
    private final String key;
    private final String value;

    public MessageParam(String key, String value) { this.key = key; this.value = value; }

    public String getKey() { return key; }

    public String getValue() { return value; }

    @Override
    public String toString() { return key + "=" + value; }
}
