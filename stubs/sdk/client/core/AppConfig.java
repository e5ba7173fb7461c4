// Stand-in for the cloud/hub SDK: connection state and app-wide selection held by the SDK.
package sdk.client.core;

public class AppConfig {
    public static int currentOpuIndex;
    public static int selectedOpuIndex;
    public static int currentPage;
    public static boolean quietLog;
    private static volatile boolean connected;

    public interface AnnouncementCallback { void onLoaded(); }

    /** True once the cloud connection is up and the first IPDLIST has been delivered. */
    public static boolean isConnected() { return connected; }

    public static void setConnected(boolean value) { connected = value; }

    public static void setCurrentPage(int page) { currentPage = page; }

    /** Event thumbnails are shown when the account's "thumbnails" setting is on. */
    public static boolean mustShowThumbnail() { return CloudState.get().flag("thumbnails", true); }
}
