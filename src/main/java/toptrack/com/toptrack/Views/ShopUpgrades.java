/*
 * Shows the in-app upgrade offers that match the current user's role and wires the buy buttons to
 * the purchase logic inherited from BasePurchaseActivity. onCreate fills the inherited views, the
 * progress dialog and billingHelper, then attaches the shared buttonClickListener to the three buy
 * buttons. It also starts billing setup, whose result is only logged here. A role of Fan, compared
 * case-insensitively, sees the fan club offer; any other role sees the track pack and web link
 * offers.
 */
package toptrack.com.toptrack.Views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;

import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Views.Base.BasePurchaseActivity;
import toptrack.com.toptrack.api.ResponseCallback;
import toptrack.com.toptrack.exception.BillingHelper;
import toptrack.com.toptrack.exception.BillingResult;

public class ShopUpgrades extends BasePurchaseActivity implements ResponseCallback {

    LinearLayout buyTrackPackButton;
  
    LinearLayout buyWebLinkButton;
 
    RelativeLayout trackPackLayout,restoreLayout,webLinkLayout,fanClubLayout;
  
    TextView titleView;

    RelativeLayout alreadyPurchasedLayout;

    User currentUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopupgrades);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The dialog is created here but not shown; it is kept in the inherited field for the
        // purchase code.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");

        // The inherited containerLayout holds the fan club buy button, which shares
        // buttonClickListener with the track pack and web link buttons.
        this.containerLayout = ((LinearLayout) findViewById(R.id.btn_buy_fanclub));
        this.trackPackLayout=((RelativeLayout) findViewById(R.id.rl_track_pack));
        this.webLinkLayout=((RelativeLayout) findViewById(R.id.rl_weblink));
        this.restoreLayout=((RelativeLayout) findViewById(R.id.restore_layout));
        this.fanClubLayout=((RelativeLayout) findViewById(R.id.rl_fanclub));
        this.alreadyPurchasedLayout=(RelativeLayout)findViewById(R.id.rel_already_purchased);


        // The three price labels go into inherited fields, and nothing in this class writes their
        // text.
        this.fanClubPrice = ((TextView) findViewById(R.id.price_fan_club));

        this.trackPackPrice = ((TextView) findViewById(R.id.price_track_pack));

        this.weblinkPrice = ((TextView) findViewById(R.id.price_weblink));

        this.titleView = ((TextView) findViewById(R.id.title_upgrades));
        buyWebLinkButton = (LinearLayout) findViewById(R.id.btn_buy_weblink);
        buyTrackPackButton = (LinearLayout) findViewById(R.id.btn_buy_track_pack);
        buyTrackPackButton.setOnClickListener(buttonClickListener);
        buyWebLinkButton.setOnClickListener(buttonClickListener);
        containerLayout.setOnClickListener(buttonClickListener);

        // Base64-encoded Google Play licensing public key
        billingHelper = new BillingHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Setup completes through the listener; both outcomes are only logged, and the buttons
        // stay clickable either way.
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess())
                    Log.d("INAPPBILLING", "In-app Billing is set up OK");
                else
                    Log.d("INAPPBILLING", "In-app Billing setup failed: " + result);
            }
        });

        currentUser = app.getCurrentUser();

        // Restore is hidden for every role, and the already-purchased banner is INVISIBLE, so it
        // keeps its space in the layout without being drawn.
        this.restoreLayout.setVisibility(View.GONE);
        this.alreadyPurchasedLayout.setVisibility(View.INVISIBLE);
        // For example, role "FAN" shows only the fan club row, while role "Artist" shows only the
        // track pack and web link rows.
        if (currentUser.getRole().equalsIgnoreCase("Fan")) {
            this.titleView.setText(R.string.upgrades_fan_title);
            this.trackPackLayout.setVisibility(View.GONE);
            this.webLinkLayout.setVisibility(View.GONE);
        } else {
            this.titleView.setText(R.string.upgrades_artist_title);
            this.restoreLayout.setVisibility(View.GONE);
            this.fanClubLayout.setVisibility(View.GONE);
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;

        // The up arrow behaves like the back button, and other items go to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }



}
