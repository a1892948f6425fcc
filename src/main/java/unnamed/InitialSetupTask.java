/*
 * Posts the parameters to the install endpoint through ServerSyncTask.post on a background thread
 * and stores a too-old answer as a preference.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welretix.digitalcallrecorder.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * First-run call to the vendor's server with the request parameters. If the server answers "old",
 * this version is too old and the OLD_VERSION flag is set (MainActivity then shows the
 * old-version dialog); any other answer, or a failed send, changes nothing.
 */
public class InitialSetupTask extends AsyncTask<Void, Void, Void> {
    private final HashMap<String, String> params;
    private final Context context;

    public InitialSetupTask(HashMap<String, String> params, Context context) {
        this.params = params;
        // Keeps the application context, so the task holds no activity while the request runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            String answer = ServerSyncTask.post(context, "install", params);
            // trim drops surrounding whitespace, so "old " with a trailing space also counts; the
            // match is case-sensitive.
            if (answer.trim().equals("old")) {
                RecorderPrefs.saveBoolean(context.getString(R.string.OLD_VERSION), true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
