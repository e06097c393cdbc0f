/*
 * Shows one of the current user's fan clubs with its member list. onCreate parses the user's clubs
 * from JSON, picks the first club the user leads, and showSelectedClub fills the header views and
 * asks the server for that club's members. The SHOW_FAN_CLUB answer in onSuccess replaces the
 * member list and builds a fresh adapter. When the user has more than one club, the choose button
 * opens a dialog of led clubs, and a choice reruns showSelectedClub.
 */
package toptrack.com.toptrack.Views;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.toptrack.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Model.ClubData;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.adapters.MemberListAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class MyFanClubActivity extends BaseActivity implements ResponseCallback {

	public ProgressBar progressBar = null;
	/**
	 * Static, so every instance shares it; set in onCreate before showSelectedClub builds a
	 * request path from it.
	 */
	public static ProjectApp projectApp;
	AppCompatButton chooseClubButton;
	private User currentUser;
	private ArrayList<Club> clubs;
	/**
	 * Replaced by each SHOW_FAN_CLUB answer; removeMember edits the current list, which is the one
	 * handed to the latest adapter.
	 */
	private ArrayList<Member> members = new ArrayList<>();
	private MemberListAdapter memberAdapter;
	HashMap<String,ArrayList<User>> usersByKey = new HashMap<String,ArrayList<User>>();
	ListView memberListView;
	TextView clubNameView, membersCountView, extraPointsView;
	Club selectedClub;
	public ProgressDialog loadingDialog;


	// Shows the selected club in the screen by setting all the club information
	// and performing the query to get the club's members.
	private void showSelectedClub(){
		// With no club the user leads, nothing happens: the header stays empty and no request is
		// sent.
		if (selectedClub != null){

			// Moves the selected club to the front of clubs; removing before adding keeps it from
			// appearing twice.
			clubs.remove(selectedClub);
			clubs.add(0, selectedClub);

			clubNameView = (TextView) findViewById(R.id.tv_name_club);
			membersCountView = (TextView) findViewById(R.id.tv_members_fan_club);
			extraPointsView= (TextView) findViewById(R.id.tv_extra_points);

			clubNameView.setText(selectedClub.getName());
			membersCountView.setText(String.valueOf(selectedClub.getTotalMembers()));
			extraPointsView.setText(String.valueOf(selectedClub.getExtraPoints()));

			// setLoading depends on this lookup, and the only request that ends in setLoading is
			// sent just below it.
			progressBar = (ProgressBar) findViewById(R.id.mprogress);
			Drawable folding = new FoldingCirclesDrawable.Builder(this)
					.colors(getResources().getIntArray(R.array.color_progress))
					.build();
			progressBar.setIndeterminateDrawable(folding);

			setLoading(true);
			RequestParams requestParams = new RequestParams();
			// The path joins the session id and club id, so session "abc" and club 7 give
			// "v2/session/abc/fan_clubs/7".
			ApiClient.request(this, ApiClient.RequestType.SHOW_FAN_CLUB, "v2/session/"+projectApp.getCurrentUser().getSessionId()+"/fan_clubs/"+String.valueOf(selectedClub.getId()), requestParams);

		}
	}

	private void populateMemberList(){
		// A new adapter is built per answer, given the current user's id along with the member
		// list.
		memberAdapter = new MemberListAdapter(this, this, this.members, this.currentUser.getId(), this);
		memberListView.setAdapter(memberAdapter);
	}

	public void removeMember(Member member){
		this.members.remove(member);
	}

	@Override
	public void onFailure(ApiClient.RequestType requestType) {
		// Only SHOW_FAN_CLUB failures hide the spinner; no message is shown to the user.
		Log.d("Response", requestType.toString());
		switch (requestType) {
			case SHOW_FAN_CLUB:
				this.setLoading(false);
				break;
		}
	}

	@Override
	public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel abstractJSONModel) {
		switch (requestType) {
			case SHOW_FAN_CLUB:
				this.members = ((ClubData) abstractJSONModel).getMemberArrayList();
				this.populateMemberList();
				this.setLoading(false);
				break;
		}
	}

	public void setLoading(boolean visible){
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fan_club);
		projectApp = (ProjectApp) getApplicationContext();
		currentUser=projectApp.getCurrentUser();
		// Refreshes the shared AppCache fields from the current user each time this screen is
		// created.
		AppCache.sessionId=AppCache.adUnitId=currentUser.getSessionId();
		AppCache.currentUserName=projectApp.getCurrentUser().getName();
		AppCache.adsEnabled=projectApp.getCurrentUser().getHasProAccount();
		AppCache.premiumFlag=projectApp.getCurrentUser().getShowAds();
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Setup Actionbar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading");

		chooseClubButton = (AppCompatButton) findViewById(R.id.btn_chooseclubg);
		ColorStateList buttonTint = new ColorStateList(new int[][]{new int[]{}}, new int[]{
				-10730360
		});
		chooseClubButton.setSupportBackgroundTintList(buttonTint);


		Gson gson = new Gson();
		Type typeOfT = new TypeToken <ArrayList<Club>> (){}.getType();
		// The user's clubs are parsed from their string form into Club objects.
		clubs = gson.fromJson(currentUser.getClubs().toString(), typeOfT);

		selectedClub = null;
		// Defaults to the first club the user leads; with none, selectedClub stays null.
		for (Club club: clubs) {
			if (club.isLeader()){
				selectedClub = club;
				break;
			}
		}

		memberListView = (ListView) findViewById(R.id.listFanClub);
		// Exactly one club hides the button; any other count, zero included, gets the chooser
		// listener.
		if (clubs.size() == 1)
			chooseClubButton.setVisibility(View.INVISIBLE);
		else
			chooseClubButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {

					final List<CharSequence> clubNameList = new ArrayList<CharSequence>();
					final ArrayList<Club> clubList = new ArrayList<Club>();

					// Only clubs the user leads are offered in the dialog.
					for (Club club: clubs) {
						if (club.isLeader()) {
							clubList.add(club);
							clubNameList.add(club.getName());
						}
					}

					final CharSequence clubNameArray [] = clubNameList.toArray(new CharSequence[clubNameList.size()]);

					DialogHelper.showSingleChoice(
							MyFanClubActivity.this,
							"",
							"Your Fan Clubs",
							"Close",
							clubNameArray,
							new DialogHelper.ChoiceListener() {
								// The chosen index is mapped back to a club by name, taking the
								// first match in clubs.
								public void onChoice(int index) {
									for (Club club : clubs) {
										if (club.getName() == clubNameList.get(index)) {
											selectedClub = club;
											showSelectedClub();
											break;
										}
									}
								}
							}
					);
				}
			});


		// Perform the query to get the information about the FC and its members.
		showSelectedClub();
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow acts like the Back button.
				onBackPressed();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}
}
