package network;

import android.content.Context;

// POSTs a body to a URL and hands the answer to a ResponseCallback on the main thread.
public class PostRequestTask extends ConfigFetchTask {
    /**
     * A non-null body makes the parent send a POST instead of a GET.
     */
    public PostRequestTask(Context context, String url, String body, ResponseCallback callback) {
        super(context, url, body, callback);
    }
}
