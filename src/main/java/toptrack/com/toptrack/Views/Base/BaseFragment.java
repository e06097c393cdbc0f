/*
 * Loads the cached session state for fragments: onCreate copies the session id, user name and id,
 * applause multiplier, ads setting and premium flag from the app's preferences into the static
 * AppCache fields. Unlike the activity base, it keeps the stored premium flag even when the
 * session id is empty.
 */
package toptrack.com.toptrack.Views.Base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * Base fragment that loads the cached session values on creation.
 */
public class BaseFragment extends Fragment {
    public ProjectApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ProjectApp) this.getActivity().getApplicationContext();
        AppCache.sessionId = AppCache.adUnitId = app.getPreferences().getSessionId();
        AppCache.currentUserName = app.getPreferences().getCurrentUserName();
        AppCache.currentUserId = app.getPreferences().getCurrentUserId();
        AppCache.applauseMultiplier = app.getPreferences().getApplauseMultiplier();
        AppCache.adsEnabled = app.getPreferences().getAdsEnabled();
        AppCache.premiumFlag = app.getPreferences().getPremiumFlag();
    }
}
