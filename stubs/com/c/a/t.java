// Stand-in for the obfuscated image loader com.c.a.t (not served by any registry): a small loader
// under the callers' names that hands on to Picasso 2.5.2. Written from AccountActivity,
// FanAccountActivity and UserAccountActivity:
//   t.a(context).a(url).b(placeholderRes).a(errorRes).a(p.NO_CACHE, p.NO_STORE).a(target)
package com.c.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

public class t {

    /** Where a loaded image came from. */
    public enum d {
        MEMORY, DISK, NETWORK
    }

    private static t instance;

    // Picasso keeps targets weakly; the adapter for each ac is held here until its load ends.
    private static final Map<ac, Target> pending = new HashMap<>();

    private final Context context;
    private final Picasso picasso;

    private t(Context context) {
        this.context = context;
        this.picasso = Picasso.with(context);
    }

    public static synchronized t a(Context context) {
        if (instance == null) {
            instance = new t(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Starts a request for the image at url. */
    public Builder a(String url) {
        return new Builder(url);
    }

    /** A load request for one url. */
    public class Builder {
        private final String url;
        private final RequestCreator request;
        private int errorRes;

        Builder(String url) {
            this.url = url;
            // Picasso refuses an empty path; such a request fails in a(ac) instead.
            this.request = picasso.load(url == null || url.trim().isEmpty() ? null : url);
        }

        /** Placeholder image shown while loading. */
        public Builder b(int placeholderRes) {
            request.placeholder(placeholderRes);
            return this;
        }

        /** Error image handed over when the load fails. */
        public Builder a(int errorRes) {
            this.errorRes = errorRes;
            request.error(errorRes);
            return this;
        }

        /** Memory cache policy. */
        public Builder a(p policy, p... more) {
            MemoryPolicy[] rest = new MemoryPolicy[more.length];
            for (int i = 0; i < more.length; i++) {
                rest[i] = MemoryPolicy.valueOf(more[i].name());
            }
            request.memoryPolicy(MemoryPolicy.valueOf(policy.name()), rest);
            return this;
        }

        /** Loads into target. */
        public void a(final ac target) {
            if (url == null || url.trim().isEmpty()) {
                target.a(errorRes != 0 ? context.getResources().getDrawable(errorRes, context.getTheme()) : null);
                return;
            }
            Target adapter;
            synchronized (pending) {
                adapter = pending.get(target);
                if (adapter == null) {
                    adapter = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            release(target);
                            target.a(bitmap, d.valueOf(from.name()));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            release(target);
                            target.a(errorDrawable);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            target.b(placeHolderDrawable);
                        }
                    };
                    pending.put(target, adapter);
                }
            }
            request.into(adapter);
        }
    }

    private static void release(ac target) {
        synchronized (pending) {
            pending.remove(target);
        }
    }
}
