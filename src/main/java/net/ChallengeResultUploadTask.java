/*
 * Posts one map of challenge-result fields in the background, then parses the JSON reply on the
 * main thread and acts on its one-character code. On 'G', if the context is still reachable, it
 * opens ChallengeResultStore for the index given at construction, marks its rows uploaded and
 * shows a short saved toast. Other codes, unparsable text and an empty reply are only logged. The
 * callback, if any, gets the outcome at the end.
 */
package net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.prirovo.healthcare.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import app.data.ChallengeResultStore;
import app.data.UploadCallback;

public class ChallengeResultUploadTask extends AsyncTask<Map<String, String>, Void, String> {
    /**
     * A plain Context is enough for both the store and Toast.makeText. It is held weakly so the
     * task does not keep it alive.
     */
    private WeakReference<Context> contextRef;
    private UploadCallback callback;
    /**
     * Passed unchanged to ChallengeResultStore when the reply is 'G'; it is not part of the posted
     * data.
     */
    private int resultIndex;

    public ChallengeResultUploadTask(Context context, int resultIndex, UploadCallback callback) {
        contextRef = new WeakReference<>(context);
        this.resultIndex = resultIndex;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only params[0] is sent, so execute needs at least one map.
        Map<String, String> data = params[0];
        // Empty when the post throws, which leads to the blank-reply branch.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert challenge results failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        // True only for a 'G' reply while the context is still available.
        boolean uploaded = false;

        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp = null;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting challenge results!");
            }

            // A null reply becomes '\0' and falls to default. After a parse error the catch has
            // already logged once.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted challenge entries to server
                    if (contextRef.get() != null) {
                        Context context = contextRef.get();
                        ChallengeResultStore db = new ChallengeResultStore(context, resultIndex);
                        db.markAllUploaded();
                        // Shown only on this success path; 'F' and invalid replies give the user
                        // no message.
                        Toast.makeText(context, R.string.toast_data_saved, Toast.LENGTH_SHORT).show();
                        uploaded = true;
                    }
                    break;
                case 'F':
                    // failed to insert challenge entries to server
                    Log.e("FM", "Server response indicates challenge results were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting challenge results!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting challenge results, indicates server-side error!");
        }

        // Reached on every path, so each reply produces one report to the caller.
        if (callback != null)
            callback.onUploadFinished(uploaded);
    }
}
