/*
 * Gson target read by PageController.connectSocket, holding the socket address and the name of the
 * callback function.
 */
package lt.lanlelin.protegus_gmseg.objects.simplejsonobjects;

/**
 * Where the page's live socket connects, and the page function that gets each message.
 */
public class SocketParams {
    private String url;
    private String callback;

    public String getUrl() {
        return url;
    }

    public String getCallback() {
        return callback;
    }
}
