// Stand-in for com.google.android.gms.plus.PlusShare (not served by any registry).
// Written from ShareHandler: new PlusShare.Builder(activity).setType(..).setText(..)
// .addStream(null).setContentUrl(..).getIntent() gives an ACTION_SEND intent with what was set.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private String text;
        private Uri contentUrl;

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text == null ? null : text.toString();
            return this;
        }

        /** Attaches a stream; null attaches nothing. The only overload, so null is not ambiguous. */
        public Builder addStream(Uri stream) {
            if (stream != null) {
                intent.putExtra(Intent.EXTRA_STREAM, stream);
            }
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.contentUrl = url;
            return this;
        }

        /** The share intent: the text, followed by the content url when one was set. */
        public Intent getIntent() {
            Intent result = new Intent(intent);
            String body = text == null ? "" : text;
            if (contentUrl != null) {
                body = body.isEmpty() ? contentUrl.toString() : body + " " + contentUrl;
            }
            result.putExtra(Intent.EXTRA_TEXT, body);
            return result;
        }
    }
}
