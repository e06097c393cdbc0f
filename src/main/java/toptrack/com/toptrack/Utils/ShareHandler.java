/*
 * Handles clicks on a set of share buttons for one track. onClick picks the outlet by view id and
 * hands shareUrl to that outlet's dialog, intent or API. For six of the outlets it also reports
 * the outlet to the backend through shareViaOutlet. shareUrl is built once in the constructor from
 * the track's share_track_url link and stays null if that fails. LinkedIn posts go through
 * postToLinkedIn, which first signs in through LISessionManager when no valid session exists. The
 * class is its own ResponseCallback for the backend report and ignores the result.
 */
package toptrack.com.toptrack.Utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.app.toptrack.R;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.loopj.android.http.RequestParams;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class ShareHandler implements View.OnClickListener, ResponseCallback {

    Activity activity;
    Track track;
    String shareUrl;

    public ShareHandler(Track track, Activity activity) {
        this.track = track;
        this.activity = activity;
        try {
            // The track's links are turned into text and parsed again as JSON so that getString
            // can read the relative share path, which is then appended to the fixed host.
            shareUrl = "https://api.tunepick.example" + new JSONObject(track.getLinks().toString()).getString("share_track_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return scope for app access.
     */
    private static Scope linkedInScope() {
        // Read basic profile and write share are the scopes requested when onClick has to start a
        // LinkedIn session before posting.
        return Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
    }


    public void postToLinkedIn(String text) {

        // Request body for the LinkedIn shares call: text goes inside the comment string after one
        // leading space, and the visibility code is anyone.
        String shareString = "{" +
                "\"comment\":\" " + text + "\"," +
                "\"visibility\":{" +
                "    \"code\":\"anyone\"" +
                "}" +
                "}";

// Request to share updates
        String url = "https://api.linkedin.com/v1/people/~/shares";
        APIHelper apiHelper = APIHelper.getInstance(activity);
        // The result arrives through the listener. Success and error each show a dialog with text
        // from string resources, so the user sees the outcome either way.
        apiHelper.postRequest(AppCache.appContext, url, shareString, new ApiListener() {

            @Override
            public void onApiSuccess(ApiResponse response) {
                Log.v("Succes", "Linked in----");
                DialogHelper.showMessage(activity, activity.getResources().getString(R.string.message_linkedin_dialog), activity.getResources().getString(R.string.title_linkedin_dialog), activity.getResources().getString(R.string.btn_close));

            }

            @Override
            public void onApiError(LIApiError error) {
                Log.v("Succes", "Linked in----" + error.toString());
                DialogHelper.showMessage(activity, activity.getResources().getString(R.string.message_ErrorLinkedin_dialog), activity.getResources().getString(R.string.title_ErrorLinkedin_dialog), activity.getResources().getString(R.string.btn_close));

            }
        });
    }


    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model) {
        // REGISTER_SHARE is the only request type this class sends, and its response needs no
        // handling.
        switch (requestType) {
            case REGISTER_SHARE:
                //nothing to do
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(ApiClient.RequestType requestType) {
    }

    /**
     * Tells the backend which outlet the track went to. For example, it posts outlet=Facebook to
     * "v2/session/<adUnitId>/tracks/<id>/share". onSuccess and onFailure ignore the result.
     */
    public void shareViaOutlet(String outlet) {
        String shareLink = "v2/session/" + AppCache.adUnitId + "/tracks/" + track.getId() + "/share";
        RequestParams params = new RequestParams();
        params.put("outlet", outlet);
        ApiClient.request(this, ApiClient.RequestType.REGISTER_SHARE, shareLink, params);
    }


    @Override
    public void onClick(View v) {
        // Every click is logged first, including ids that reach the default branch and do nothing
        // else.
        FlurryEvents.logSharesEvent(track);
        switch (v.getId()) {
            case R.id.share_facebook:
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareUrl))
                        .setContentTitle(activity.getString(R.string.SahreMessageAuto))
                        .build();
                ShareDialog.show(activity, content);
                // The backend report goes out right after the dialog is shown, not after the user
                // finishes the post; the same holds for the other reporting outlets.
                shareViaOutlet("Facebook");
                break;
            case R.id.share_twitter:
                TweetComposer.Builder builder = null;
                try {
                    builder = new TweetComposer.Builder(activity)
                            .text(activity.getString(R.string.SahreMessageAuto))
                            .url(new URL(shareUrl));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                builder.d();
                shareViaOutlet("Twitter");
                break;
            case R.id.share_google:
                Intent shareIntent = new PlusShare.Builder(activity)
                        .setType("text/plain")
                        .setText(activity.getString(R.string.SahreMessageAuto))
                        .addStream(null)
                        .setContentUrl(Uri.parse(shareUrl))
                        .getIntent();
                activity.startActivityForResult(shareIntent, 0);
                shareViaOutlet("GooglePlus");
                break;
            case R.id.share_email:
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/html");
                send.putExtra(Intent.EXTRA_SUBJECT, "Tunepick Sample");
                String link = "<a href=\"" + shareUrl + "\">" + shareUrl + "</a>";
                String name = AppCache.currentUserName;
                if (name.equalsIgnoreCase("--"))
                    name = "I";
                if (name.equalsIgnoreCase(""))
                    name = "I";
                String replacedString = activity.getString(R.string.SahreMessageAuto).replace("I", name);
                // Html.fromHtml turns the anchors into links, so the mail body shows clickable
                // text instead of raw tags.
                send.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(replacedString + ". Tap here to listen: " + link + ". See more at: <a href=http://www.tunepick.example>www.tunepick.example</a>."));
                activity.startActivity(Intent.createChooser(send, "Email:"));
                shareViaOutlet("Email");

                break;
            case R.id.share_message:
                // The sms scheme with an empty number opens a messaging app with only the body
                // filled in.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null)).putExtra("sms_body", activity.getString(R.string.SahreMessageAuto) + " " + shareUrl + "."));
                shareViaOutlet("Message");
                break;
            case R.id.share_whatsapp:
                PackageManager pm = activity.getPackageManager();
                try {
                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");
                    // When WhatsApp is absent, getPackageInfo throws NameNotFoundException. That
                    // skips the intent and the backend report and shows a toast instead.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    //Check if package exists or not. If not then code
                    //in catch block will be called
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.SahreMessageAuto) + " " + shareUrl + ".");
                    activity.startActivity(Intent.createChooser(waIntent, "Share with"));
                    shareViaOutlet("WhatsApp");
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.share_linkedin:
                // With a valid session the post goes out at once. Otherwise init starts sign-in,
                // and onAuthSuccess posts the same text. Unlike the email branch, currentUserName
                // is used as it is, with no "--" or empty check.
                if (LISessionManager.getInstance(AppCache.appContext).getSession().isValid()) {
                    postToLinkedIn(activity.getString(R.string.SahreMessageAuto).replace("I", AppCache.currentUserName) + " " + shareUrl + ".");
                } else {
                    LISessionManager.getInstance(AppCache.appContext).init(activity, linkedInScope(), new AuthListener() {

                        @Override
                        public void onAuthSuccess() {
                            Log.v("Succes", "Linked in----");
                            postToLinkedIn(activity.getString(R.string.SahreMessageAuto).replace("I", AppCache.currentUserName) + " " + shareUrl + ".");
                        }

                        @Override
                        public void onAuthError(LIAuthError error) {
                            // An auth failure is only logged; nothing is posted and no dialog is
                            // shown.
                            Log.v("Succes", "Linked in----" + error.toString());
                        }
                    }, true);
                }
                break;

            case R.id.share_copy:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                // Only shareUrl goes to the clipboard, under the label Tunepick, and a dialog
                // confirms the copy. No backend report is made for this outlet.
                clipboard.setPrimaryClip(ClipData.newPlainText("Tunepick", shareUrl));
                DialogHelper.showMessage(activity, activity.getResources().getString(R.string.message_copylink_dialog), activity.getResources().getString(R.string.title_copylink_dialog), activity.getResources().getString(R.string.btn_close));
                break;
            case R.id.share_pinterest:
                String url = shareUrl;
                String media = track.getImage();
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.pinterest.com/pin/create/button/?url=" + url + "&media=" + media + "&description=" + AppCache.currentUserName + " picked this 1 minute music track"));
                activity.startActivity(intent);
                break;
            default:
                // Unknown ids return without sharing anything.
                return;
        }
    }

    /**
     * Maps any image source to the green favourites icon, bounded to its intrinsic size. It
     * returns null if loading the drawable throws.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            try {
                drawable = activity.getResources().getDrawable(R.drawable.icon_favourites_green);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Exception thrown", e.getMessage());
            }
            return drawable;
        }
    };

}
