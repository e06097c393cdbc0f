// Stand-in for com.facebook.share.widget.ShareDialog (the served SDK cannot run here; see
// com.facebook.FacebookSdk). Written from ShareHandler: ShareDialog.show(activity, content).
// Here show() starts a plain ACTION_SEND intent (no chooser) with the content's title as subject
// and the title followed by the URL as text.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private ShareDialog() {
    }

    /** Starts the share intent for content. */
    public static void show(Activity activity, ShareLinkContent content) {
        String title = content == null ? null : content.getContentTitle();
        String url = content == null || content.getContentUrl() == null
                ? null : content.getContentUrl().toString();
        StringBuilder body = new StringBuilder();
        if (title != null) {
            body.append(title);
        }
        if (url != null) {
            if (body.length() > 0) {
                body.append(' ');
            }
            body.append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(intent);
    }
}
