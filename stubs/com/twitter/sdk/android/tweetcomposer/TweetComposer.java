// Stand-in for com.twitter.sdk.android.tweetcomposer.TweetComposer (not served by any registry).
// Written from ShareHandler: new TweetComposer.Builder(activity).text(..).url(..).d() shows the
// composer; here d() starts a plain ACTION_SEND intent with the text and url.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.net.URL;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text;
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /** Starts the share intent. */
        public void d() {
            StringBuilder body = new StringBuilder();
            if (text != null) {
                body.append(text);
            }
            if (url != null) {
                if (body.length() > 0) {
                    body.append(' ');
                }
                body.append(url.toString());
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
