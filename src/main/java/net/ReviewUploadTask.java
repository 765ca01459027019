/*
 * Posts review form fields to the server on a background thread and logs what the server answered.
 * doInBackground sends the first map through AppUtils.postData and turns an I/O failure into an
 * empty string. onPostExecute then parses a non-empty reply as DefaultJSON and logs by its code:
 * 'G' inserted, 'F' not inserted, anything else unknown.
 */
package net;

import android.os.AsyncTask;
import android.util.Log;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.JsonResponses.DefaultJSON;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Map;

public class ReviewUploadTask extends AsyncTask<Map<String, String>, Void, String> {

    public ReviewUploadTask() {
    }

    @Override
    protected String doInBackground(Map<String, String>... params) {
        // Only the first map is posted; any further maps passed to execute are not read.
        Map<String, String> data = params[0];
        // The empty default is how onPostExecute tells a failed post from a server reply.
        String result = "";
        try {
            result = AppUtils.postData(data);
        }
        catch (IOException e) {
            Log.e("FM", " !!! HTTP POST to insert reviews failed !!!");
        }
        return result;
    }

    @Override
    protected void onPostExecute(String msg) {
        if (msg.length() > 0) {
            Gson gson = new Gson();
            DefaultJSON resp;
            try {
                resp = gson.fromJson(msg, DefaultJSON.class);
            }
            catch (JsonParseException e) {
                Log.e("FM", "☻ Invalid JSON from server when inserting reviews!");
                return;
            }

            // A reply that parses to null, such as a JSON null, maps to '\0' and so falls to the
            // unknown-code branch.
            switch (resp == null ? '\0' : resp.code) {
                case 'G':
                    // successfully inserted review entries to server
                    Log.e("FM", "Successfully uploaded review!");
                    break;
                case 'F':
                    // failed to insert review entries to server
                    Log.e("FM", "Server response indicates reviews were not inserted!");
                    break;
                default:
                    // unknown response code
                    Log.e("FM", "☻ Invalid response from server when inserting reviews!");
                    break;
            }
        }
        else {
            // blank response
            Log.e("FM", "☻ Blank response or Invalid JSON from server when inserting reviews, indicates server-side error!");
        }
    }
}
