/*
 * Loads the current Dropbox account off the UI thread and hands it to a callback on the UI thread.
 * The caller supplies an authorised client.
 */
package unnamed;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the signed-in Dropbox account in the background and reports it on the UI thread.
 */
public class DropboxAccountTask extends AsyncTask<Void, Void, FullAccount> {
    private final DbxClientV2 client;
    private final AccountCallback callback;

    public interface AccountCallback {
        void onAccount(FullAccount account);

        void onError();
    }

    public DropboxAccountTask(DbxClientV2 client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            // Any failure, from the network or the API, is caught here and turned into a null
            // result, which onPostExecute routes to onError.
            return client.users().getCurrentAccount();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null account means the fetch failed.
     */
    @Override
    protected void onPostExecute(FullAccount account) {
        if (account == null) {
            callback.onError();
        } else {
            callback.onAccount(account);
        }
    }
}
