package app.ui2;

import android.app.Application;

import com.prirovo.healthcare.R;

/**
 * Reads the YouTube API key from the app's string resources.
 */
public class YouTubeKeys {

    /**
     * Looks the key up in the given Application's resources on every call.
     */
    public static String getYouTubeApiKey(Application context) {
        String YouTubeApiKey = context.getResources().getString(R.string.YOUTUBE_API_KEY);
        return YouTubeApiKey;
    }

}
