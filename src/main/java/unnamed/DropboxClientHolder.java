package unnamed;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder {

    private static final String TAG = "rZbjPUK9";
    private static DbxClientV2 client;
    private static String token;

    /**
     * Throws until init has run once.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    public static void init(String accessToken) {
        // The same token keeps the client; another token (a newly linked account) gets a new one.
        if (client == null || !accessToken.equals(token)) {
            token = accessToken;
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            // Dropbox's own hosts, unless the system property "dropbox.host" names another (a test server).
            String host = System.getProperty("dropbox.host");
            client = new DbxClientV2(config, accessToken, host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host));
        }
    }
}
