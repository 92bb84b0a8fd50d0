// Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK: it hands on to
// Apache HttpClient 4.5 with the user agent given.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

import java.io.IOException;

public final class AndroidHttpClient {
    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * Only the user agent is set; the platform class also set timeouts and turned
     * redirect-following off.
     */
    private AndroidHttpClient(String userAgent) {
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return client.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
