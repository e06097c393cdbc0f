/*
 * Opens the login screen, adding a one-second splash only the first time this activity is created
 * in the process. splashShown is static, so it outlives activity recreation, and later launches
 * skip the delay and bring LoginActivity forward at once. The Twitter kit is configured on every
 * creation, before the layout is set.
 */
package toptrack.com.toptrack.Views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import c.a.a.a.c_2;

import com.app.toptrack.R;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

public class SplashActivity extends AppCompatActivity {
    private static boolean splashShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        c_2.a(this, new Twitter(authConfig));
        setContentView(R.layout.splash_screen);
        // First run: a start of LoginActivity is posted 1000 ms ahead, and the flag is set so
        // every later creation takes the else branch.
        if (!splashShown) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    SplashActivity.this.finish();
                }
            }, 1000);
            splashShown = true;
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            // REORDER_TO_FRONT brings an existing LoginActivity in the task to the front instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }
}
