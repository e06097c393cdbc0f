/*
 * Builds the More tab menu and opens a screen for each menu row, based on the user's role and
 * account flags. onCreateView inflates one of two layouts by role; only the Fan layout has a
 * close-to-me row with a listener. refreshBadges copies the unread-message count into this view's
 * badge and into TabActivity's static badge views. Each onStart requests the profile, and a
 * successful PROFILE response is saved through projectApp.saveUser, keeping an existing session id
 * when the response has none.
 */
package toptrack.com.toptrack.Views.TabFragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.toptrack.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.lang.reflect.Type;
import java.util.ArrayList;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.AccountActivity;
import toptrack.com.toptrack.Views.Base.BaseFragment;
import toptrack.com.toptrack.Views.CloseToMeActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.FanAccountActivity;
import toptrack.com.toptrack.Views.HelpActivity;
import toptrack.com.toptrack.Views.MyFanClubActivity;
import toptrack.com.toptrack.Views.ShopUpgrades;
import toptrack.com.toptrack.Views.TabActivity;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class MoreFragment extends BaseFragment implements ResponseCallback {

	/**
	 * Static and shared by every instance. onResume and onStart refresh the badges only after some
	 * instance has inflated it.
	 */
	static View rootView = null;
	RelativeLayout
			closeToMeLayout,
			myAccountLayout,
			uploadMusicLayout,
			helpCenterLayout,
			shopUpgradesLayout;
	TextView
			musicLabel,
			closeToMeLabel;
	/**
	 * Assigned in onCreateView and refreshed from projectApp on each tap that passes the session
	 * check.
	 */
	User user;
	RelativeLayout redDotLayout;
	TextView messageCounter;
	private ProjectApp projectApp;

	ProgressBar progressBar = null;
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// Taps are ignored while the held user's session id is empty. The check uses the user
			// held before the refresh on the next line.
			if (!user.getSessionId().equalsIgnoreCase("")) {

				user = projectApp.getCurrentUser();

				Intent intent;

				switch (view.getId()) {
					case R.id.layout_my_account:
						if (user.getRole().equalsIgnoreCase("Fan")) {
							intent = new Intent(getActivity(), FanAccountActivity.class);
							getActivity().startActivity(intent);

						} else {
							intent = new Intent(getActivity(), AccountActivity.class);
							getActivity().startActivity(intent);
						}


						break;

					// A Fan with a fan account goes to MyFanClubActivity only when they lead a
					// club, and otherwise sees a message. A Fan without a fan account goes to
					// ShopUpgrades. Any other role opens the upload page when it has a premium or
					// pro account, and otherwise goes to ShopUpgrades.
					case R.id.layout_upload_music:
						Log.v("More", "fan1");
						if (user.getRole().equalsIgnoreCase("Fan")) {
							if (user.getHasFanAccount()) {
								Gson gson = new Gson();

								// The anonymous TypeToken subclass captures the generic type
								// ArrayList<Club>, which a plain class literal cannot express, so
								// that Gson builds Club objects.
								Type collectionType = new TypeToken<ArrayList<Club>>() {
								}.getType();
								Log.v("More", "fan1 " + user.getClubs());
								// getClubs() is expected to render as a JSON array of clubs when
								// converted to text.
								ArrayList<Club> clubs = gson.fromJson(user.getClubs().toString(), collectionType);
								Log.v("More", "fan2");
								Club leadingClub = null;
								// The first club marked as leader is used, and the search stops
								// there.
								for (Club club : clubs) {
									Log.v("More", "fanx");
									if (club.isLeader()) {
										Log.v("More", "fan4");
										leadingClub = club;
										break;
									}
								}
								if (leadingClub != null) {
									intent = new Intent(getActivity(), MyFanClubActivity.class);
									getActivity().startActivity(intent);
								} else {
									DialogHelper.showMessage(
											getActivity(),
											getString(R.string.message_donthave_fan_club),
											"",
											getString(R.string.btn_close));
								}

							} else {
								intent = new Intent(getActivity(), ShopUpgrades.class);
								getActivity().startActivity(intent);
							}
						} else {
							if (user.getHasPremiumAccount() || user.getHasProAccount()) {
								// ACTION_VIEW passes the address to whichever installed app
								// handles web links.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.upload-portal.example/tracks"));
								MoreFragment.this.startActivity(i);
							} else {
								intent = new Intent(getActivity(), ShopUpgrades.class);
								getActivity().startActivity(intent);
							}

						}

						break;
					case R.id.layout_help_center:
						intent = new Intent(getActivity(), HelpActivity.class);
						getActivity().startActivity(intent);


						break;
					case R.id.rl_shopupgrades: //Handle upgrade shop here
						intent = new Intent(getActivity(), ShopUpgrades.class);
						getActivity().startActivity(intent);

						break;
					case R.id.layout_close_to_me: //Handle close to me
						// Close-to-me opens only for Fans, matching the layout in which the row
						// has a listener.
						if (user.getRole().equalsIgnoreCase("Fan")) {
							intent = new Intent(getActivity(), CloseToMeActivity.class);
							getActivity().startActivity(intent);
						}
						break;
					default:
						break;

				}
			}
		}
	};

	/**
	 * Reload message counters here and in parent (TabActivity)
	 */
	private void refreshBadges(View badgeRoot) {

		User user = projectApp.getCurrentUser();
		redDotLayout = (RelativeLayout) badgeRoot.findViewById(R.id.relative_layout_red_dot);

		// Only the Fan role updates badges, so for any other role the badge views stay as they
		// are.
		if (user.getRole().equalsIgnoreCase("Fan")) { //Prepare for fan

			messageCounter = (TextView) badgeRoot.findViewById(R.id.tv_counter_messages);


			// With zero unread messages, both red dots are hidden and the counter text is left
			// unchanged.
			if (user.getUnreadMessages() == 0) {

				if (redDotLayout != null) {
					redDotLayout.setVisibility(View.INVISIBLE);
				}

				// TabActivity's static views may not exist yet, so each one is null-checked before
				// use.
				if (TabActivity.redDotLayout != null)
					TabActivity.redDotLayout.setVisibility(View.INVISIBLE);


			} else { //Show messages

				if (messageCounter != null)
					messageCounter.setText(String.valueOf(user.getUnreadMessages()));

				if (TabActivity.messageCountView != null)
					TabActivity.messageCountView.setText(String.valueOf(user.getUnreadMessages()));

				if (redDotLayout != null)
					redDotLayout.setVisibility(View.VISIBLE);

				if (TabActivity.redDotLayout != null)
					TabActivity.redDotLayout.setVisibility(View.VISIBLE);


			}

		}

	}

	@Override
	public void onFailure(ApiClient.RequestType type) {
		Log.d("Response", type.toString());
		// A failed request hides the spinner without changing the saved user.
		setLoading(false);
	}

	@Override
	public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model) {

		// PROFILE is the only handled type, and every type ends with the spinner hidden.
		switch (requestType) {

			case PROFILE: {
				User user = (User) model;

				// The profile is saved only when its status equals "ok", ignoring case.
				if (user.getStatus().equalsIgnoreCase("ok")) {

					// An empty session id in the response is filled first from AppCache.sessionId,
					// then from the stored user. For example, the values "", "" and "s1" give a
					// saved id of "s1". If all three are empty, the user is saved with an empty
					// id.
					if (user.getSessionId().equalsIgnoreCase("")) {
						if (!AppCache.sessionId.equalsIgnoreCase("")) {
							user.setSessionId(AppCache.sessionId);
						} else if (!projectApp.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
							user.setSessionId(projectApp.getCurrentUser().getSessionId());
						}
					}

					projectApp.saveUser(user);
				}


			}
			break;


		}

		setLoading(false);

	}


	public void setLoading(boolean status) {
		// progressBar must already have been assigned by onCreateView.
		progressBar.setVisibility((status) ? View.VISIBLE : View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The role is read only when the view is created, so a role change affects the layout only
		// after the view is created again.
		projectApp = (ProjectApp) getActivity().getApplicationContext();
		user = projectApp.getCurrentUser();
		if (user.getRole().equalsIgnoreCase("Fan")) {

			rootView =
					inflater.inflate(R.layout.fragment_tab_more_close_tome, container, false);
			closeToMeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_close_to_me);
			closeToMeLayout.setOnClickListener(menuClickListener);


		} else {
			rootView =
					inflater.inflate(R.layout.fragment_tab_more, container, false);

		}
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Back clears the whole back stack, switches to the first tab and consumes the
				// event.
				if (keyCode == KeyEvent.KEYCODE_BACK) {

					getFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);

					((TabActivity) getActivity()).selectFirstTab();

					return true;
				}
				return false;
			}
		});


		musicLabel = (TextView) rootView.findViewById(R.id.tv_music);
		// This label exists in both layouts, but it is set only for Fans.
		closeToMeLabel = (TextView) rootView.findViewById(R.id.tv_closetome);
		myAccountLayout = (RelativeLayout) rootView.findViewById(R.id.layout_my_account);
		uploadMusicLayout = (RelativeLayout) rootView.findViewById(R.id.layout_upload_music);
		helpCenterLayout = (RelativeLayout) rootView.findViewById(R.id.layout_help_center);
		shopUpgradesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_shopupgrades);

		shopUpgradesLayout.setOnClickListener(menuClickListener);

		myAccountLayout.setOnClickListener(menuClickListener);
		uploadMusicLayout.setOnClickListener(menuClickListener);
		helpCenterLayout.setOnClickListener(menuClickListener);
		progressBar = (ProgressBar) rootView.findViewById(R.id.mprogress);
		progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(getActivity())
				.colors(getResources().getIntArray(R.array.color_progress))
				.build());
		if (user.getRole().equalsIgnoreCase("Fan")) {

			musicLabel.setText(getString(R.string.fanclubtext));
			closeToMeLabel.setText(getString(R.string.local_fans_text));

		} else {

			musicLabel.setText(getString(R.string.uploadtext));


		}

		refreshBadges(rootView); //Refresh message counter

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
			// The home item switches to the first tab and consumes the selection.
			case R.id.home:
				((TabActivity) getActivity()).selectFirstTab();


				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume keeps the counts current after returning from another screen, such
		// as the message screens.
		if (rootView != null)
			refreshBadges(rootView);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (rootView != null)
			refreshBadges(rootView);

		// The spinner and the request run only when the device is online. With the session id
		// "abc" the path is "/v2/session/abc/profile".
		if (NetworkUtils.isOnline(AppCache.appContext)) {
			setLoading(true);
			ApiClient.request(this,
					ApiClient.RequestType.PROFILE,
					"/v2/session/" + AppCache.sessionId + "/profile", null);
		}
	}
}
