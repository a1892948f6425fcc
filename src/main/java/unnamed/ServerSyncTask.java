/*
 * Collects the request parameters, adds every stat_ preference as a decimal string and posts them
 * to the stats endpoint on a background thread. The static post helper is also used by
 * InitialSetupTask.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the request parameters and the usage counters DsUtils.recordStats keeps (every
 * "stat_..." preference) to the vendor's server. A failed send is ignored.
 */
public class ServerSyncTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... args) {
        HashMap<String, String> params = DsUtils.getRequestParams();
        // Scans every stored key, so new counters are picked up without a fixed list.
        for (String key : RecorderPrefs.prefs.getAll().keySet()) {
            if (key.startsWith("stat_")) {
                // A stat key overrides a request parameter of the same name.
                params.put(key, String.valueOf(RecorderPrefs.getIntPref(key)));
            }
        }
        try {
            post(App.getAppContext(), "stats", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * POSTs params as form fields to R.string.server_url plus endpoint and returns the response
     * body.
     */
    static String post(Context context, String endpoint, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            // Keys and values are URL-encoded as UTF-8 and joined with & in map order, e.g.
            // a=1&b=x%26y.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // The endpoint is appended with no separator, so the configured base supplies any trailing
        // slash.
        URL url = new URL(context.getString(R.string.server_url) + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Both connecting and reading give up after 15 seconds with an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            // The form is fully written and closed before the response is requested.
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line answer comes back joined into one line.
            while ((line = reader.readLine()) != null)
                body.append(line);
            reader.close();
            return body.toString();
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
