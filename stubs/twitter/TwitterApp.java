// Stand-in for the Twitter sign-in and posting helper: no Twitter server is reached. Signing in
// needs an active network and stores a token made on the device; a post needs that token and a
// network and is kept on the device (preferences "twitter", key "posts", one post a line).
package twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.beldeza.standin.DeviceNetwork;

import java.io.IOException;
import java.util.UUID;

public class TwitterApp {

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    private static final String PREFS = "twitter";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_POSTS = "posts";

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private TwDialogListener mListener;

    public TwitterApp(Context context, String consumerKey, String consumerSecret) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        return mPrefs.getString(KEY_TOKEN, null) != null;
    }

    /** Signs in on the main thread's next turn and tells the listener how it went. */
    public void authorize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!DeviceNetwork.isConnected(mContext)) {
                    if (mListener != null) {
                        mListener.onError("no active network");
                    }
                    return;
                }
                String token = UUID.randomUUID().toString();
                mPrefs.edit().putString(KEY_TOKEN, token).commit();
                if (mListener != null) {
                    mListener.onComplete(token);
                }
            }
        });
    }

    public void updateStatus(String status) throws Exception {
        if (!hasAccessToken()) {
            throw new IllegalStateException("not signed in");
        }
        if (!DeviceNetwork.isConnected(mContext)) {
            throw new IOException("no active network");
        }
        synchronized (TwitterApp.class) {
            mPrefs.edit().putString(KEY_POSTS, mPrefs.getString(KEY_POSTS, "") + status + "\n").commit();
        }
    }
}
