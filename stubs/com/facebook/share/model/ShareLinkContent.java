// Stand-in for com.facebook.share.model.ShareLinkContent (the served SDK cannot run here; see
// com.facebook.FacebookSdk). Written from ShareHandler:
// new ShareLinkContent.Builder().setContentUrl(..).setContentTitle(..).build().
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds a link and title set on the Builder; build() copies both into a new content object, and
 * any field left unset stays null.
 */
public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String contentTitle;

    private ShareLinkContent(Builder builder) {
        this.contentUrl = builder.contentUrl;
        this.contentTitle = builder.contentTitle;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String contentTitle;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
