// Stand-in for the cloud/hub SDK: general notification hub (session and sharing notices).
package sdk.client.core;

public class MessageCenter extends CloudObservable {
    private static MessageCenter instance;

    public static synchronized MessageCenter getInstance() {
        if (instance == null) instance = new MessageCenter();
        return instance;
    }
}
