/*
 * Shows one web page in a WebView, picked by the "type" string extra. Values "0" to "8" load fixed
 * site pages and "9" loads a page bundled in the app's assets. A cancelable progress dialog is
 * shown before loading starts, and ProgressChromeClient dismisses it once loading progress reaches
 * 95.
 */
package toptrack.com.toptrack.Views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.app.toptrack.R;

public class WebViewActivity extends AppCompatActivity {
    String howToBuildUrl = "https://www.songsite.example/how-to-build-a-track?fragment=true";
    String howToUploadUrl = "https://www.songsite.example/how-to-upload?fragment=true";
    String faqUrl = "https://www.songsite.example/faq?fragment=true";
    String termsUrl = "https://www.songsite.example/terms-of-use?fragment=true";
    String communityGuidelinesUrl = "https://www.songsite.example/community-guidelines?fragment=true";
    String privacyUrl = "https://www.songsite.example/privacy-policy?fragment=true";
    String copyrightUrl = "https://www.songsite.example/copyright-info?fragment=true";
    String helpUrl = "https://www.songsite.example/help?fragment=true";
    String upgradesUrl = "https://www.songsite.example/upgrades?fragment=true";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        // The dialog is shown before loadUrl so that it is already up when progress callbacks
        // start; it is cancelable so the user can close it if the page never gets to 95.
        progressDialog = ProgressDialog.show(WebViewActivity.this, "", "Loading");
        progressDialog.setCancelable(true);

        Intent intent = getIntent();
        String pageType = intent.getStringExtra("type");
        // The type values do not follow the field order: "0" loads the upload page and "1" the
        // build page. Any value outside "0" to "9" loads nothing, leaving the dialog up until it
        // is cancelled.
        switch (pageType) {
            case "0":
                webView.loadUrl(howToUploadUrl);
                break;
            case "1":
                webView.loadUrl(howToBuildUrl);
                break;
            case "2":
                webView.loadUrl(faqUrl);
                break;
            case "3":
                webView.loadUrl(termsUrl);
                break;
            case "4":
                webView.loadUrl(communityGuidelinesUrl);
                break;
            case "5":
                webView.loadUrl(privacyUrl);
                break;
            case "6":
                webView.loadUrl(copyrightUrl);
                break;
            case "7":
                webView.loadUrl(helpUrl);
                break;
            case "8":
                webView.loadUrl(upgradesUrl);
                break;
            case "9":
                // Loaded from the app's assets folder instead of the network.
                webView.loadUrl("file:///android_asset/10.html");
                break;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Uses the page load progress, from 0 to 100, to close the activity's progress dialog.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Dismissal happens at 95 rather than 100, so the dialog closes slightly before the
            // load ends; for example 80 leaves it up and 96 closes it. Later calls at higher
            // progress have no further effect on a dialog that is already dismissed.
            if (newProgress >= 95) progressDialog.dismiss();
            super.onProgressChanged(view, newProgress);
        }
    }
}
