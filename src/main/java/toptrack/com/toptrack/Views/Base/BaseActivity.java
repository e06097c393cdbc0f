/*
 * Gives each screen built on it two shared startup steps. onCreate copies the signed-in user's
 * session id, name and id, ads setting, applause multiplier and premium flag from the app's
 * preferences into the static AppCache fields. onActivityResult hands each result on to the
 * LinkedIn session manager, so a LinkedIn sign-in started from any subclass can complete.
 */
package toptrack.com.toptrack.Views.Base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.linkedin.platform.LISessionManager;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Utils.AppCache;

/**
 * Base activity that forwards activity results to the LinkedIn session manager and loads the cached session values.
 */
public class BaseActivity extends AppCompatActivity {
    public ProjectApp app;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(AppCache.appContext).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ProjectApp) this.getApplicationContext();
        AppCache.sessionId = AppCache.adUnitId = app.getPreferences().getSessionId();
        AppCache.currentUserName = app.getPreferences().getCurrentUserName();
        AppCache.currentUserId = app.getPreferences().getCurrentUserId();
        AppCache.adsEnabled = app.getPreferences().getAdsEnabled();
        AppCache.applauseMultiplier = app.getPreferences().getApplauseMultiplier();
        AppCache.premiumFlag = app.getPreferences().getPremiumFlag();

        // An empty stored session id overrides the stored premium flag with true.
        if (AppCache.sessionId.equalsIgnoreCase(""))
            AppCache.premiumFlag = true;
    }
}
