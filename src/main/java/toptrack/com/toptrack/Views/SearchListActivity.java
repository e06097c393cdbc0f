/*
 * Runs a track search for the text passed in the intent and shows the results, or jumps straight
 * to an account screen when the server says so. onCreate resets AppCache.searchItems and sends one
 * SEARCH request; onSuccess uses requestMode to tell the first reply from later pages. The first
 * reply fills AppCache.searchItems and calls populateResults, which binds the list, opens
 * UserAccountActivity for tapped rows, and requests the next page from a scroll listener. Page
 * replies append rows to the same shared list and refresh the adapter; nextPageUrl carries the
 * paging position between them.
 */
package toptrack.com.toptrack.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;

import java.util.ArrayList;

import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Search;
import toptrack.com.toptrack.Model.SearchItems;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Views.Base.BasePlayerTrending;
import toptrack.com.toptrack.adapters.SearchResultsAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ApiClient.RequestType;
import toptrack.com.toptrack.api.ResponseCallback;

public class SearchListActivity extends BasePlayerTrending implements
		ResponseCallback {
	private ListView listView;
	private SearchResultsAdapter resultsAdapter;
	private ProgressBar progressBar = null;
	RelativeLayout contentLayout;
	/**
	 * Static, so pages outlive this screen. Every new search result appends all stored pages to
	 * AppCache.genreListTracks again.
	 */
	public static ArrayList<ArrayList<Track>> pagedTracks = new ArrayList<ArrayList<Track>>();
	/**
	 * Null until a response sets it; "0" means there are no more pages.
	 */
	private String nextPageUrl;
	/**
	 * Item count at the last end-of-list trigger; stops onScroll from acting again while the list
	 * size is unchanged.
	 */
	private int lastLoadedIndex;


	/**
	 * 0 means the next response is the search result; 1 means it is a further page of it. It is
	 * set to 1 on the first page request and never reset.
	 */
	private int requestMode = 0;

	int pageCount = 0;
	int loadCounter = 0;

	/**
	 * Called once per first reply; it builds the adapter over AppCache.searchItems, so page rows
	 * added to that list later appear after notifyDataSetChanged.
	 */
	private void populateResults() {

		MessageOverlay.removeMessage(contentLayout);

		// An empty result leaves the list bound to an empty adapter behind the overlay message.
		if (AppCache.searchItems.size() == 0) {
			MessageOverlay.showMessage(contentLayout, asActivity(),
					getString(R.string.label_search));
		}

		resultsAdapter = new SearchResultsAdapter(
				asActivity(), AppCache.searchItems);

		listView.setAdapter(resultsAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// Header rows for tracks, users and fans do nothing when tapped.
				if (!AppCache.searchItems.get(pos).isSectionTrack()
						&& !AppCache.searchItems.get(pos).isSectionUser()
						&& !AppCache.searchItems.get(pos).isSectionFan()) {
					Intent intent = new Intent(SearchListActivity.this,
							UserAccountActivity.class);

					if (AppCache.searchItems.get(pos).isUser()) {
						intent.putExtra("links", AppCache.searchItems.get(pos)
								.getLinks().toString());
						intent.putExtra("name", AppCache.searchItems.get(pos)
								.getUsername().toString());
						intent.putExtra("role", String
								.valueOf(AppCache.searchItems.get(pos).getRole()));
						// For user rows the applause value depends on role: User rows send the
						// combined applause count, other roles send the generated count plus fan
						// status and share size.
						if (AppCache.searchItems.get(pos).getRole()
								.equalsIgnoreCase("User"))
							intent.putExtra(
									"combinedapplause",
									String.valueOf(AppCache.searchItems.get(pos)
											.getCombinedApplauseCount()));
						else {
							intent.putExtra("combinedapplause", String
									.valueOf(AppCache.searchItems.get(pos)
											.getCombinedApplauseGeneratedCount()));
							intent.putExtra("fanstatus", String
									.valueOf(AppCache.searchItems.get(pos)
											.getFanStatus()));
							intent.putExtra("totalshares", String
									.valueOf(AppCache.searchItems.get(pos)
											.getUniqueShareSize()));
						}
					} else {
						// Rows that are not users pass an empty applause value and tracks=1, and
						// read the name through getUserName.
						intent.putExtra("role", String
								.valueOf(AppCache.searchItems.get(pos).getRole()));
						intent.putExtra("links", AppCache.searchItems.get(pos)
								.getLinks().toString());
						intent.putExtra("name", AppCache.searchItems.get(pos)
								.getUserName().toString());
						intent.putExtra("combinedapplause", "");
						intent.putExtra("tracks", 1);
					}
					startActivity(intent);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Worked example: first visible 10, 10 visible, 20 total gives lastIndex 20, so a
				// page is requested once and lastLoadedIndex becomes 20; the next trigger needs
				// the list to grow. With an empty list all three are 0 and lastLoadedIndex is 0,
				// so nothing is sent.
				final int lastIndex = firstVisibleItem + visibleItemCount;

				// Request the next page once the end of the list is reached
				if (lastIndex == totalItemCount) {
					if (lastLoadedIndex != lastIndex) {
						Log.d("Last", "Last");
						// Set before the connection check, so an offline attempt is not repeated
						// until the item count changes.
						lastLoadedIndex = lastIndex;

						if (nextPageUrl != null
								&& !nextPageUrl.equalsIgnoreCase("0")) {
							if (NetworkUtils.isConnected(AppCache.appContext)) {
								requestMode = 1;
								ApiClient.request(
										SearchListActivity.this,
										ApiClient.RequestType.SEARCH,
										nextPageUrl, null);
							} else {
								Toast.makeText(asActivity(),
										"Connection error", Toast.LENGTH_SHORT)
										.show();
							}

						}
					}
				}
			}
		});
	}

	@Override
	public void onFailure(RequestType type) {

		// On a page failure with rows already shown, only the progress bar is hidden.
		Log.d("Response", type.toString());
		if (AppCache.searchItems.size() == 0) {

			MessageOverlay.showMessage(contentLayout, this,
					getString(R.string.label_newest));

		}

		showProgress(false);
	}

	@Override
	public void onSuccess(RequestType type, AbstractJSONModel model) {

		Log.d("Response", model.toString());
		if (requestMode == 0) {
			Search search = (Search) model;
			if (search.isGoToNextActivity()) {

				Intent intent = new Intent(SearchListActivity.this,
						UserAccountActivity.class);
				// Uses the second item of the reply, index 1, for the account screen; its role
				// decides which applause count is passed, as in the row click handler.
				if (search.getItems().get(1).getRole()
						.equalsIgnoreCase("User"))
					intent.putExtra("combinedapplause",
							String.valueOf(search.getItems().get(1)
									.getCombinedApplauseCount()));
				else {
					intent.putExtra("combinedapplause",
							String.valueOf(search.getItems().get(1)
									.getCombinedApplauseGeneratedCount()));
				}
				intent.putExtra("role",
						String.valueOf(search.getItems().get(1).getRole()));
				intent.putExtra("links", search.getItems().get(1).getLinks()
						.toString());
				intent.putExtra("name", search.getItems().get(1).getUsername()
						.toString());

				startActivity(intent);
				// Finishing removes the search screen, so Back from the account screen skips it.
				finish();
			} else {
				showProgress(false);
				// Replaces the shared list with the reply's items; the adapter built in
				// populateResults reads this same list.
				AppCache.searchItems = search.getItems();
				nextPageUrl = search.getNextPage();

				// Pages stored earlier are added to genreListTracks again, so genreListTracks may
				// hold repeats.
				if (pagedTracks.size() > 0) {
					for (ArrayList<Track> page : pagedTracks) {
						AppCache.genreListTracks.addAll(page);
					}

				}

				populateResults();
			}
		} else {
			Search result = (Search) model;
			// Later pages overwrite nextPageUrl, so the scroll listener follows the most recent
			// reply.
			nextPageUrl = result.getNextPage();

			ArrayList<SearchItems> tracks = result.getItems();

			if (tracks.size() > 0) {
				pageCount++;

				// The rows join the list shown, without the page's own "Tracks" header.
				for (SearchItems item : tracks)
					if (!item.isSectionTrack())
						AppCache.searchItems.add(item);
				resultsAdapter.notifyDataSetChanged();
			} else {
				// An empty page sets the "0" marker, which the scroll listener treats as no
				// further pages.
				nextPageUrl = "0";
			}

		}

	}

	/**
	 * progressBar stays null when onCreate found no connection, so the check avoids touching an
	 * unset view.
	 */
	public void showProgress(boolean show) {
		if (progressBar != null) {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public Activity asActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchlist);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		String toSearch = intent.getStringExtra("tosearch");

		String url;

		// With an empty session id the public track search path is used; otherwise the search goes
		// under the user's session path.
		if (app.getCurrentUser().getSessionId().equalsIgnoreCase(""))
			url = "v2/tracks?search=" + toSearch;
		else
			url = "v2/session/" + app.getCurrentUser().getSessionId() + "/tracks?search="
					+ toSearch;
		contentLayout = (RelativeLayout) findViewById(R.id.rel_content);

		listView = (ListView) findViewById(R.id.listView);
		if (NetworkUtils.isConnected(AppCache.appContext)) {
			progressBar = (ProgressBar) findViewById(R.id.mprogress);
			progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(
					this).colors(
					getResources().getIntArray(R.array.color_progress))
					.build());
			showProgress(true);
			// A fresh list is set before the request so onFailure's empty check and the first
			// reply see no items from an earlier search.
			AppCache.searchItems = new ArrayList<SearchItems>();

			ApiClient.request(this, ApiClient.RequestType.SEARCH, url,
					null);
		} else {
			// Offline, no request is sent and the list gets no adapter.
			Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes through onBackPressed, so it behaves like the Back key.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
