/*
 * Performs one GET and reads the whole response into memory before returning, so it blocks its
 * thread until the body arrives or a timeout is reached. Any failure ends in null: a bad URL, a
 * timeout or a non-2xx status. The connection is disconnected in finally on every path once it
 * exists.
 */
package dalrebex.partner.Services;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP call for AsyncTasks: makeServiceCall(url, GET) returns the body as text, or null
 * when the request fails.
 */
public class ServiceHandler {

    public final static int GET = 1;

    public String makeServiceCall(String url, int method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Allows 15 s each for connecting and for waiting on data; going past either throws,
            // which yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Integer division groups status codes: 204 / 100 is 2 and passes, while 404 / 100 is
            // 4 and returns null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ServiceHandler", "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
