/*
 * Sells three in-app products through the Google Play billing service and sends each purchase to
 * the app's server for validation. onCreate copies the current user's session into AppCache and
 * binds to the billing service. Once connected, the connection callback fills the three price
 * labels and consumes the owned purchases. A button click either starts a purchase flow through
 * billingHelper with request code 10001 or restores owned items. Both paths end in a
 * VALIDATE_PURCHASE request; a valid receipt triggers a PROFILE request that refreshes the stored
 * user, and progressDialog is mostly dismissed from onActivityResult, onFailure or onSuccess.
 */
package toptrack.com.toptrack.Views.Base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.app.toptrack.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.SimpleModel;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;
import toptrack.com.toptrack.exception.BillingHelper;
import toptrack.com.toptrack.exception.BillingResult;
import toptrack.com.toptrack.exception.Inventory;

/**
 * billingHelper, progressDialog and the three price TextViews are never assigned in this class, so
 * they must be set before a click or the billing connection reaches them.
 */
public class BasePurchaseActivity extends AppCompatActivity implements ResponseCallback {

    public BillingHelper billingHelper;
    public IInAppBillingService billingService;
    public LinearLayout containerLayout;
    public Bundle ownedItemsBundle;
    public TextView trackPackPrice,weblinkPrice,fanClubPrice;
    public ProgressBar progressBar = null;
    public String successMessage = "Purchase successfully";
    public ProjectApp app;
    public ProgressDialog progressDialog;
    /**
     * Static, so the value is shared by every instance of every subclass; purchaseFinishedListener
     * sets it for the track pack and weblink purchases and leaves it unchanged for the fan club.
     */
    public static String pendingSku = "";

    /**
     * billingService stays null until onServiceConnected runs after the bindService call in
     * onCreate, and onServiceDisconnected resets it to null.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            billingService = IInAppBillingService.Stub.asInterface(binder);

            //Load item skus and prices
            ArrayList<String> list = new ArrayList<>();
            list.add("com.trackpack.toptrack");
            list.add("com.weblink.toptrack");
            list.add("com.fanclub.toptrack");
            Bundle b = new Bundle();
            // ITEM_ID_LIST is the bundle key from which billing API version 3 reads the SKUs to
            // query.
            b.putStringArrayList("ITEM_ID_LIST", list);

            try {
                // Response code 0 means the query succeeded; any other code skips both the price
                // display and the consumption below.
                Bundle bSkusDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", b);
                int responseCode = bSkusDetails.getInt("RESPONSE_CODE");
                if (responseCode == 0)
                {
                    ArrayList<String> responseList = bSkusDetails.getStringArrayList("DETAILS_LIST");

                    // Each entry is a JSON string; productId is matched case-insensitively to
                    // route its localized price text to that product's label, and unknown products
                    // are ignored.
                    for (Object thisResponse : responseList)
                    {
                        JSONObject objec   = new JSONObject((String)thisResponse);
                        String sku         = objec.getString("productId");
                        String price       = objec.getString("price");
                        if (sku.equalsIgnoreCase("com.trackpack.toptrack"))
                        {

                            trackPackPrice.setText(price);
                        }
                        else if (sku.equalsIgnoreCase("com.weblink.toptrack"))
                        {
                            weblinkPrice.setText(price);
                        }
                        else if (sku.equalsIgnoreCase("com.fanclub.toptrack"))
                        {
                            fanClubPrice.setText(price);
                        }
                    }
                    //Lets consume purchases
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response != 0)
                    {}

                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // Consuming an owned item makes it purchasable again, so the three products
                    // behave as repeatable purchases rather than permanent unlocks.
                    for (int m = 0; m < ownedSkus.size(); m++) {
                        JSONObject objec3 = new JSONObject(ownedSkus.get(m));
                        // The token is read from a "token" field and falls back to "purchaseToken"
                        // when that field is absent.
                        String token = objec3.optString("token", objec3.optString("purchaseToken"));

                        Log.d("INAPPBILLING", "CONSUME PURCHASE(" + getPackageName());
                        int response3 = billingService.consumePurchase(3, getPackageName(), token);
                    }

                }

            } catch (RemoteException e) {
                // Because the catch sits outside both loops, one malformed JSON entry stops the
                // remaining price updates and consumptions.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCurrentUser must return a user at this point, since its session id, username and pro
        // flag are read straight away.
        app = (ProjectApp) getApplicationContext();
        // The chained assignment stores the same session id in both AppCache fields; onSuccess
        // later builds the profile URL from adUnitId.
        AppCache.sessionId = AppCache.adUnitId = app.getCurrentUser().getSessionId();
        AppCache.currentUserName = app.getCurrentUser().getUsername();
        AppCache.adsEnabled = app.getCurrentUser().getHasProAccount();

        // Setting the package restricts the binding to the Play Store app; bindService returns at
        // once and the connection callback fires later.
        Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingServiceIntent.setPackage("com.android.vending");
        bindService(billingServiceIntent, billingConnection, Context.BIND_AUTO_CREATE);


    }

    /**
     * Dispatches on the clicked view id with separate ifs, so one view matches at most one branch.
     * The progress dialog is shown before any branch, and several branches that end without a
     * server request dismiss it themselves.
     */
    public View.OnClickListener buttonClickListener = view -> {
        if(NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
            progressDialog.show();
            if(view.getId() == R.id.btn_buy_track_pack) {
                successMessage = "Purchase successfully.";
                // Request code 10001 is the value onActivityResult checks for, and
                // purchaseFinishedListener receives the outcome of the flow.
                billingHelper.launchPurchaseFlow(
                        BasePurchaseActivity.this,
                        "com.trackpack.toptrack",
                        10001,
                        this.purchaseFinishedListener,
                        "mypurchasetoken"
                    );
            }
            if(view.getId() == R.id.btn_buy_weblink) {
                successMessage = "Purchase successfully.";
                billingHelper.launchPurchaseFlow(
                        BasePurchaseActivity.this,
                        "com.weblink.toptrack",
                        10001,
                        this.purchaseFinishedListener,
                        "mypurchasetoken"
                );
            }
            if(view.getId() == R.id.btn_buy_fanclub) {
                // A user who already has a fan club must confirm first; only option 1 from the
                // confirm dialog launches the same flow.
                if (!app.hasFanClub())
                {
                    successMessage = "Purchase successfully.";
                    billingHelper.launchPurchaseFlow(
                            BasePurchaseActivity.this,
                            "com.fanclub.toptrack",
                            10001,
                            this.purchaseFinishedListener,
                            "mypurchasetoken"
                    );
                }
                else
                {
                    DialogHelper.showConfirm(BasePurchaseActivity.this,"",getString(R.string.alrady_have_fan_club_dialog),getString(R.string.yes),
                            getString(R.string.no), option -> {
                                if(option==1)
                                {
                                    successMessage = "Purchase successfully.";
                                    billingHelper.launchPurchaseFlow(
                                            BasePurchaseActivity.this,
                                            "com.fanclub.toptrack",
                                            10001,
                                            this.purchaseFinishedListener,
                                            "mypurchasetoken"
                                    );
                                }
                            }
                    );
                }

            }

            if(view.getId() == R.id.restore_layout) {
                successMessage="Purchase restored successfully.";
                try {
                    // Owned items are fetched again on each restore; the ITEM, DATA and SIGNATURE
                    // lists are parallel, so index i in each one describes the same purchase.
                    ownedItemsBundle = billingService.getPurchases(3,getPackageName(), "inapp", null);
                    if(ownedItemsBundle.getInt("RESPONSE_CODE") == 0)
                    {
                        ArrayList<String> ownedSkus = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItemsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken = ownedItemsBundle.getString("INAPP_CONTINUATION_TOKEN");
                        // An empty list means there is nothing to restore, and the dialog is
                        // dismissed here because no server request will follow.
                        if(purchaseDataList.size()==0) {
                            DialogHelper.showMessage(
                                    BasePurchaseActivity.this,"You don't have purcahses.", "", "Close");
                            progressDialog.dismiss();
                        }
                        else {
                            // Set once any consumption succeeds; it decides between the success
                            // dialog and the no-purchases message.
                            boolean isProcess = false;
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);
                                String purchaseToken;
                                try {
                                    JSONObject purchaseJson = new JSONObject(purchaseData);
                                    // Uses the same token fallback as the connection callback;
                                    // entries whose JSON fails to parse or that yield an empty
                                    // token are skipped rather than ending the loop.
                                    purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                if (purchaseToken == null || purchaseToken.isEmpty()) {
                                    continue;
                                }
                                // Only a purchase consumed with code 0 is reported. One
                                // VALIDATE_PURCHASE request goes out per item, so restoring two
                                // items sends two validations and up to two profile reloads.
                                int response3 = billingService.consumePurchase(3, getPackageName(), purchaseToken);

                                if(response3==0) {
                                    isProcess = true;
                                    Log.d("Consumed","Consumed");
                                    RequestParams jsonParams33 = new RequestParams();
                                    jsonParams33.add("purchase_id", sku);
                                    jsonParams33.add("purchase_token", purchaseToken);
                                    ApiClient.request(BasePurchaseActivity.this, ApiClient.RequestType.VALIDATE_PURCHASE, "v2/session/" + app.getCurrentUser().getSessionId() + "/validate_iap/google", jsonParams33);
                                }
                            }
                            // The success dialog does not dismiss progressDialog; that is left to
                            // onSuccess or onFailure of the validation requests.
                            if(isProcess) {
                                DialogHelper.showNonCancelableInput(
                                        BasePurchaseActivity.this,
                                        "Purchase restored successfully.",
                                        "Congratulations","Close",input -> {
                                });
                            }
                            else {
                                DialogHelper.showMessage(BasePurchaseActivity.this,"You don't have purcahses.", "", "Close");
                                progressDialog.dismiss();
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // Thrown by getPurchases or consumePurchase; a failure midway leaves earlier
                    // items already consumed and their validations already sent.
                    e.printStackTrace();
                    DialogHelper.showMessage(BasePurchaseActivity.this,"An error ocurred, try again later.", "", "Close");
                    progressDialog.dismiss();
                }
            }
        }
        else
        {
            Toast.makeText(BasePurchaseActivity.this,"Already you have an account premium",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * billingHelper calls this when a flow started from the click listener ends, and failures
     * return at once. For each of the three products it starts an asynchronous inventory query,
     * then consumes the token so the product can be bought again; the server validation for these
     * purchases is sent from onActivityResult, not here.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = (result, info) -> {

        if (result.isFailure()) {
            return;
        }

        // Track pack maps pendingSku to the upgrade SKU, and weblink below maps it to the premium
        // SKU.
        if (info.getSku().equals("com.trackpack.toptrack")){
            //consume the purchase and update inventory
            pendingSku ="com.upgrade.toptrack";
            queryInventory();
            try {
                int response = billingService.consumePurchase(3, getPackageName(), info.getToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else if (info.getSku().equals("com.weblink.toptrack")){
            //consume the purchase and update inventory
            pendingSku ="com.premium.toptrack";
            queryInventory();
            try {
                int response = billingService.consumePurchase(3, getPackageName(), info.getToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        else if (info.getSku().equals("com.fanclub.toptrack")){
            //consume the purchase and update inventory
            queryInventory();
            try {
                int response = billingService.consumePurchase(3, getPackageName(), info.getToken());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Receives the result of queryInventory; it inspects only the failure flag and never reads the
     * returned Inventory.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
        {
            if(result.isFailure())
            {

            }
        }
    };

    BillingHelper.ConsumeListener  setupListener = new BillingHelper.ConsumeListener() {
    };


    /**
     * Any failed request, whether validation or profile, dismisses the progress dialog and reports
     * nothing else to the user.
     */
    @Override
    public void onFailure(ApiClient.RequestType requestType) {
        progressDialog.dismiss();
    }

    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel result)
    {
        switch (requestType) {
            case VALIDATE_PURCHASE:
                SimpleModel string = (SimpleModel) result;
                // The receipt flag is compared as text, so only a case-insensitive "true" counts;
                // an invalid receipt just dismisses the dialog. Unlike the validation URL, the
                // profile URL begins with a slash.
                if (string.getReceiptIsValid().equalsIgnoreCase("true")) {
                    AppCache.sessionId = AppCache.adUnitId = app.getCurrentUser().getSessionId();
                    ApiClient.request(BasePurchaseActivity.this, ApiClient.RequestType.PROFILE, "/v2/session/" + AppCache.adUnitId + "/profile", null);
                }
                // Dismissed here even while the profile request just sent is still pending.
                progressDialog.dismiss();
                break;
            case PROFILE:
                User user = (User) result;
                if (user.getStatus().equalsIgnoreCase("ok")) {
                    // The profile response may carry an empty session id. It is filled from
                    // AppCache.adUnitId first and from the current user second. Example: a
                    // response id of "" with adUnitId "abc" stores a user whose session is "abc".
                    if (user.getSessionId().equalsIgnoreCase("")) {
                        if (!AppCache.adUnitId.equalsIgnoreCase("")) {
                            user.setSessionId(AppCache.adUnitId);
                        } else if (!app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
                            user.setSessionId(app.getCurrentUser().getSessionId());
                        }
                    }
                    app.setUser(user);
                    // A fan without a fan club is sent to FanAccountActivity once the refreshed
                    // profile is stored.
                    if(user.getRole().equalsIgnoreCase("Fan") && !app.hasFanClub()) {
                        Intent i = new Intent(this,FanAccountActivity.class);
                        startActivity(i);
                    }
                }
                progressDialog.dismiss();
                break;
        }
    }

    public void queryInventory()
    {
        billingHelper.queryInventoryAsync(inventoryListener);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("INAPPBILLING", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // billingHelper gets the result first, which is how purchaseFinishedListener is reached;
        // the code below runs whether or not the helper handled it.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 10001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d("INAPPBILLING", "PURCHASE DATA received");

            // Only RESULT_OK sends the purchase to the server, with productId and purchaseToken as
            // the same purchase_id and purchase_token pair the restore path sends. getString
            // throws if developerPayload is missing, which dismisses the dialog without
            // validating.
            if (resultCode == Activity.RESULT_OK) {

                try {
                    JSONObject jo                = new JSONObject(purchaseData);
                    String consumePurchaseId     = jo.getString("productId");
                    String consumePurchaseToken  = jo.getString("purchaseToken");
                    String developerPayload      = jo.getString("developerPayload");


                    RequestParams jsonParams = new RequestParams();
                    jsonParams.add("purchase_id", consumePurchaseId);
                    jsonParams.add("purchase_token", consumePurchaseToken);

                    ApiClient.request(BasePurchaseActivity.this, ApiClient.RequestType.VALIDATE_PURCHASE, "v2/session/" + app.getCurrentUser().getSessionId() + "/validate_iap/google", jsonParams);



                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
            else
            {
                progressDialog.dismiss();
            }
        }
        else
        {
            // Any other request code also closes the progress dialog.
            progressDialog.dismiss();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is disposed and dropped first. Unbinding only when billingService is set ties
        // the unbind to a completed connection, and the catch keeps errors from leaving onDestroy.
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
            billingHelper = null;

            if (billingService != null) {
                unbindService(billingConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
