/*
 * Runs the fan account screen. onCreate reads the signed-in user from ProjectApp, fills the
 * profile labels, parses the user's clubs and puts the clubs the user leads at the top of an
 * expandable list. The screen also wires photo picking and capture, then uploads the photo, and it
 * handles fan club creation and the search for nearby fans. Every server call goes through
 * ApiClient with this activity as the ResponseCallback, so onSuccess and onFailure pick up each
 * flow by its RequestType. Static fields (projectApp, activeCallback, currentActivity, zipCode,
 * searchRadius, pageIndex) let the static helpers reach the live instance, so onCreate must have
 * run before they are called.
 */
package toptrack.com.toptrack.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Club;
import toptrack.com.toptrack.Model.ClubData;
import toptrack.com.toptrack.Model.Member;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Model.Users;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.AppLocationService;
import toptrack.com.toptrack.Utils.GeocoderHelper;
import toptrack.com.toptrack.Utils.MessageOverlay;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Utils.PermissionHelper;
import toptrack.com.toptrack.Views.Base.BaseActivity;
import toptrack.com.toptrack.Views.Dialogs.BlurDialogFanWelcomeMessage;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.adapters.FanClubExpandableAdapter;
import toptrack.com.toptrack.adapters.UserTrackAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;
import toptrack.com.toptrack.location.LocationTracker;

/**
 * Implements ResponseCallback so that every ApiClient request started here reports back into
 * onSuccess or onFailure on this same instance.
 */
public class FanAccountActivity extends BaseActivity implements ResponseCallback
{
	LinearLayout buyLayout;
	public ProgressBar loadingBar = null;
	/**
	 * Static so that the static requestCloseToMe can read the session id. It is set in onCreate,
	 * and calling the static helpers before that point fails on a null reference.
	 */
	public static ProjectApp projectApp;
	AppLocationService locationService;

	public ProgressDialog loadingDialog;
	TextView nameView,
			fanStatusView,
			applausePowerView,
			totalApplauseView,
			totalShareView;

	/**
	 * Holds the paging cursor from the latest nearby-fans response. The server's next-page value
	 * is stored here, and an empty follow-up page sets it to "0".
	 */
	private String nextCursor;
	/**
	 * Zero marks the next nearby-fans response as a first page that replaces the list. Any other
	 * value makes onSuccess append the response instead.
	 */
	static int pageIndex = 0;
	/**
	 * Search radius in miles, sent as text in the close-to-me query. showRangeDialog rewrites it,
	 * and it starts at "100".
	 */
	public static String searchRadius = "100";
	/**
	 * Postal code of the device, filled by LocationHandler once the geocoder reports one. It stays
	 * "" until that happens, and it is then sent empty in the query.
	 */
	static String zipCode = "";
	AppCompatButton createClubButton;
	ImageView profileImage;

	User currentUser;
	ArrayList<Club> clubs = new ArrayList<>();
	Club ownClub;
	ArrayList<Club> ownedClubs;
	private Button uploadButton;
	private ImageView imagePreview;
	private ImageView closeUploadButton;
	private FanClubExpandableAdapter clubAdapter;
	private ArrayList<Member> members = new ArrayList<>();
	/**
	 * Not read or written by any code shown here.
	 */
	boolean hasPendingFetch = false;
	RelativeLayout uploadLayout;
	RelativeLayout contentLayout;
	/**
	 * Absolute path of the file the camera writes into. createImageFile sets it, and
	 * onCameraPhotoTaken clears it after use.
	 */
	String photoPath;
	ProgressBar photoProgress;

	ExpandableListView clubList;

	ArrayList<Track> tracks;

	public TrackPlayerDialog playerDialog;

	/**
	 * Remembers which source the user picked, so that onRequestPermissionsResult can resume that
	 * source once storage permission is granted.
	 */
	private String pendingPhotoSource;
	/**
	 * The two request codes differ so that onActivityResult can tell a camera result from a
	 * gallery result.
	 */
	private int REQUEST_CAMERA = 0;
	private int REQUEST_PICK_IMAGE = 1;


	/**
	 * The image waiting for upload. uploadProfile compresses it, so it must be non-null by the
	 * time the upload button is pressed.
	 */
	Bitmap selectedBitmap = null;

	/**
	 * The callback used by the static range dialog and by LocationHandler. onCreate points it at
	 * the current instance.
	 */
	static ResponseCallback activeCallback;

	/**
	 * Maps each club name to its member list for the expandable adapter. Because the key is the
	 * name, two clubs with the same name share one entry and the later club wins.
	 */
	HashMap<String, ArrayList<User>> usersByClub = new HashMap<>();
	ArrayList<User> closeToMeUsers;
	/**
	 * Builds the close-to-me URL from the current session id, the zipCode and searchRadius fields,
	 * and role=Fan. The result goes to the given callback as CLOSE_TO_ME. When the device is
	 * offline the only effect is a short toast. This method is static so the static range dialog
	 * can call it.
	 */
	public static void requestCloseToMe(ResponseCallback callback){
		if(NetworkUtils.isConnected(AppCache.appContext)) {
			String urlCode = "v2/session/" + projectApp.getCurrentUser().getSessionId() + "/users?postal_code=" + zipCode + "&radius=" + searchRadius + "&role=Fan";

			ApiClient.request(callback, ApiClient.RequestType.CLOSE_TO_ME, urlCode, null);

		}
		else
		{
			Toast.makeText(AppCache.appContext,"Connection error",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Anchor for the static showRangeDialog, which needs a Context for its AlertDialog.Builder.
	 * onCreate assigns it.
	 */
	static Activity currentActivity;

	/**
	 * bitmap stays null when no data comes back or reading fails, and the upload layout is then
	 * not shown.
	 */
	private void handleImageResult(Intent data) {
		Bitmap bitmap = null;
		if (data != null) {
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		selectedBitmap = bitmap;
		if (bitmap != null)
			uploadLayout.setVisibility(View.VISIBLE);
		imagePreview.setImageBitmap(bitmap);

	}

	/**
	 * Lists the fixed radius choices. The tapped index picks the matching mile value, for example
	 * index 3 gives "25", and the search is then sent again through activeCallback with the new
	 * radius.
	 */
	public static void showRangeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle("Select range");
		String[] miles = new String[]{"1 mile", "5 miles", "10 miles", "25 miles", "50 miles", "100 miles", "200 miles", "300 miles", "400 miles", "500 miles", "1000 miles"};
		builder.setItems(miles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which){
					case 0:
						searchRadius = "1";
						// Resetting pageIndex to 0 makes onSuccess treat the next response as a
						// fresh first page instead of adding it to the old results.
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 1:
						searchRadius = "5";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 2:
						searchRadius = "10";
						requestCloseToMe(activeCallback);
						break;
					case 3:
						searchRadius = "25";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 4:
						searchRadius = "50";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 5:
						searchRadius = "100";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 6:
						searchRadius = "200";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 7:
						searchRadius = "300";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 8:
						searchRadius = "400";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 9:
						searchRadius = "500";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
					case 10:
						searchRadius = "1000";
						pageIndex = 0;
						requestCloseToMe(activeCallback);
						break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Each option is matched by comparing its label with the same string resources, so the labels
	 * and the checks must stay in step. The storage permission is checked before the chosen action
	 * runs. When it is missing, only pendingPhotoSource is recorded, and the action waits for the
	 * permission result.
	 */
	private void showPhotoSourceDialog() {

		final CharSequence[] options = {getString(R.string.photo_camera), getString(R.string.photo_library), getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.photo_message));
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				final boolean hasPermission = PermissionHelper.ensureStoragePermission(FanAccountActivity.this);
				if (options[item].equals(getString(R.string.photo_camera))) {
					pendingPhotoSource = getString(R.string.photo_camera);
					if (hasPermission) {
						takePhoto();
					}
				} else if (options[item].equals(getString(R.string.photo_library))) {
					pendingPhotoSource = getString(R.string.photo_library);
					if (hasPermission) {
						openGallery();
					}
				} else if (options[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Asks any app that can supply an image through a chooser. The result comes back to
	 * onActivityResult under REQUEST_PICK_IMAGE.
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_PICK_IMAGE);
	}

	private void takePhoto() {
		launchCamera();
	}

	/**
	 * Runs only when some app can handle the capture intent. The photo file is created first and
	 * handed to the camera as EXTRA_OUTPUT through a FileProvider URI, so the full-size image is
	 * written into that file rather than returned in the result intent.
	 */
	private void launchCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			File photoFile = null;

			try {
				// An IOException here leaves photoFile null, so the camera is simply not launched
				// and the user gets no message.
				photoFile = createImageFile();
			} catch (IOException e) {
				// Error occurred while creating the File

			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				Uri photoURI = FileProvider.getUriForFile(this, "com.example.android.fileprovider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_CAMERA);

			}
		}
	}

	/**
	 * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile adds a unique
	 * part and ".jpg", so two captures in the same second still get different files. The file is
	 * placed in the app's external Pictures directory.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */);

		// Remember the path of the new file
		photoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * photoPath is cleared afterwards, so a later camera result without a newly created file does
	 * nothing.
	 */
	private void onCameraPhotoTaken() {
		if (photoPath != null) {
			displaySelectedPhoto();
			scanNewPhoto();
			photoPath = null;
		}
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds; the second decodes with a
	 * sample size that brings the shorter side close to 400 px.
	 */
	private void displaySelectedPhoto() {

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;
		final int targetSize = 400;
		int scaleFactor = 1;
		// Integer division per side, taking the smaller result. For example, a 3000 x 4000 photo
		// gives min(7, 10) = 7 as the requested sample size.
		scaleFactor = Math.min(photoW / targetSize, photoH / targetSize);

		// Decode the image file scaled down by the sample size
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize =  scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
		showImagePreview(bitmap);

	}

	/**
	 * Tells the media scanner about the new file so the photo shows up in gallery apps.
	 */
	private void scanNewPhoto() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(photoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Besides showing the preview, this swaps the main content for the upload panel and stores the
	 * bitmap for uploadProfile.
	 */
	private void showImagePreview(Bitmap imageResult) {
		imagePreview.setImageBitmap(imageResult);
		uploadLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		selectedBitmap = imageResult;
	}

	/**
	 * Empty input is ignored. The name is saved in AppCache.createdClubName before the request, so
	 * that the CREATE_FAN_CLUB success branch can put it on the button.
	 */
	private void showCreateClubDialog(){
		DialogHelper.showInput(this,
				getString(R.string.tv_message_create_fan_club ),
				getString(R.string.tv_title_create_fan_club ),
				getString(R.string.tv_button_create ),
				getString(R.string.cancel ),
				new DialogHelper.InputListener() {
					@Override
					public void onInput(String value) {
						if(!value.equalsIgnoreCase("")){
							loadingDialog.show();
							AppCache.createdClubName = value;
							RequestParams createParams = new RequestParams();
							createParams.add("name", value);
							ApiClient.request(FanAccountActivity.this, ApiClient.RequestType.CREATE_FAN_CLUB, "v2/session/" + projectApp.getCurrentUser().getSessionId() + "/fan_clubs", createParams);
						}
					}
				}
		);
	}

	/**
	 * Same request as showCreateClubDialog, but with a "next" button and an empty second button
	 * label. The welcome flow uses this one.
	 */
	private void showNextClubDialog(){
		DialogHelper.showInput(this,
				getString(R.string.tv_message_create_fan_club ),
				getString(R.string.tv_title_create_fan_club ),
				getString(R.string.tv_button_next ),
				"",
				new DialogHelper.InputListener() {
					@Override
					public void onInput(String value) {
						if(!value.equalsIgnoreCase("")){
							loadingDialog.show();
							AppCache.createdClubName = value;
							RequestParams createParams = new RequestParams();
							createParams.add("name", value);
							ApiClient.request(FanAccountActivity.this, ApiClient.RequestType.CREATE_FAN_CLUB, "v2/session/" + projectApp.getCurrentUser().getSessionId() + "/fan_clubs", createParams);
						}
					}
				}
		);
	}

	/**
	 * When the GPS provider is off, shows a dialog that cannot be dismissed by tapping outside.
	 * One button opens the system location settings and the other closes the dialog.
	 */
	private void checkGpsEnabled(){
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Toptrack needs GPS for get best results in close to me feature, please turn on GPS in settings.")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(i);
						}
					})
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void logout(){
		Intent intent = new Intent(this, LoginActivity.class);
		// The login screen is started before this activity and AppCache.tabActivity are
		// finished, so the task is not left without a screen.
		startActivity(intent);

        //BORRAR DATOS CACHED REGISTRY
        SharedPreferences mPrefs = getSharedPreferences("prefs_toptracks_app",0);
		// commit writes the cleared preferences synchronously, so they are empty before the cache
		// reset and the finishing steps that follow.
		mPrefs.edit().clear().commit();

		//RESET VARIABLES
		AppCache.clearCache();
		finish();
		AppCache.stayOnLoginScreen = true;
		AppCache.tabActivity.finish();

	}

	/**
	 * Shown through a confirm dialog; only choice 1 goes on to logout.
	 */
	public void LogOut(View v){

		DialogHelper.showConfirm(this,
				getResources().getString(R.string.title_logout ),
				getResources().getString(R.string.message_logout  ),
				getResources().getString(R.string.yes ),
				getResources().getString(R.string.no ),
				new DialogHelper.ChoiceListener() {
					@Override
					public void onChoice(int choice) {
						if(choice == 1){
							logout();
						}
					}
				}
		);

	}

	/**
	 * Receives the geocoder result on the main thread. Message what 1 carries "zip", which becomes
	 * zipCode, and the nearby-fans search then starts.
	 */
	private class LocationHandler extends Handler
	{
		@Override
		public void handleMessage ( Message msg ){
			switch(msg.what) {
				case 1:
					Bundle bundle = msg.getData();
					bundle.getString ("address");
					zipCode =  bundle.getString ("zip");
					// Location updates stop once a postal code has arrived, since a single fix is
					// enough for the search.
					locationService.stopLocationUpdates();
					setLoading(false);
					// The search runs only when the user belongs to at least one club, because its
					// results are shown as members of a led club.
					if(clubs.size() > 0)
					requestCloseToMe(FanAccountActivity.activeCallback);
					break;

			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Both statics are set first so that the range dialog and LocationHandler, which are
		// static or run later, reach this instance.
		activeCallback = this;
		currentActivity = this;
		setContentView(R.layout.activity_fan_account);
		checkGpsEnabled();
		projectApp = (ProjectApp) getApplicationContext();
		this.currentUser = projectApp.getCurrentUser();
		// Both AppCache fields receive the user's session id.
		AppCache.sessionId = AppCache.adUnitId = this.currentUser.getSessionId();
		AppCache.currentUserName = projectApp.getCurrentUser().getName();
		AppCache.adsEnabled = projectApp.getCurrentUser().getShowAds();
		AppCache.premiumFlag = projectApp.getCurrentUser().getHasProAccount();
		locationService = new AppLocationService(this);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading");

		this.createClubButton = (AppCompatButton)findViewById(R.id.btn_create_club);
		createClubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users without a fan account are sent to the upgrade shop instead of the
				// create-club dialog.
				if(currentUser.getHasFanAccount()) {
					showCreateClubDialog();
				}else{
					Intent shopIntent = new Intent(FanAccountActivity.this, ShopUpgrades.class);
					startActivity(shopIntent);
				}
			}
		});

		this.buyLayout = (LinearLayout)findViewById(R.id.ll_buy);

		loadingBar = (ProgressBar) findViewById(R.id.mprogress);
		setLoading(false);
		this.nameView = (TextView) findViewById(R.id.tv_name);
		this.fanStatusView = (TextView) findViewById(R.id.tv_fan_status);
		this.applausePowerView = (TextView) findViewById(R.id.tv_applause_power);
		this.totalApplauseView = (TextView) findViewById(R.id.tv_fan_total_applause);
		this.totalShareView = (TextView) findViewById(R.id.tv_fan_total_share);

		clubList = (ExpandableListView) findViewById(R.id.listFanAccount);

		this.profileImage = (ImageView)findViewById(R.id.iv_photo_user);

		this.nameView.setText(getString(R.string.tv_name ) + " " +   this.currentUser.getUsername());
		this.fanStatusView.setText(getString(R.string.tv_fan_status ) + " " +  this.currentUser.getFanStatus());
		this.applausePowerView.setText(getString(R.string.tv_fan_applause_power ) + " " +  AppCache.getMultiplierText());
		this.totalApplauseView.setText(getString(R.string.tv_fan_total_applause ) + " " +  this.currentUser.getCombinedApplauseGeneratedCount());
		this.totalShareView.setText(getString(R.string.tv_fan_total_share ) + " " +  this.currentUser.getUniqueShareSize());

		imagePreview = (ImageView) findViewById(R.id.ivImage);
		closeUploadButton = (ImageView) findViewById(R.id.close_upload);
		uploadLayout = (RelativeLayout) findViewById(R.id.upload_relative);
		uploadButton = (Button) findViewById(R.id.upload_button);
		contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout10);
		photoProgress = (ProgressBar) findViewById(R.id.progressBarPhoto);

		contentLayout.setVisibility(View.VISIBLE);
		uploadLayout.setVisibility(View.GONE);


		// Shows the progress spinner while the profile photo loads and hides it when the load
		// succeeds or fails.
		Target loadTarget = new Target() {
			@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				profileImage.setImageBitmap(bitmap);
				photoProgress.setVisibility(View.GONE);
				photoProgress.invalidate();
			}

			@Override public void onBitmapFailed(Drawable errorDrawable) {
				photoProgress.setVisibility(View.GONE);
			}

			@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
				photoProgress.setVisibility(View.VISIBLE);
				photoProgress.postInvalidate();
			}
		};

		// load the profile photo without caching
		Picasso.with(this)
				.load(this.currentUser.getSmall())
				.placeholder(R.drawable.user_image)
				.error(R.drawable.user_image)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into(loadTarget);

		// Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
		// it alive until the load finishes.
		profileImage.setTag(loadTarget);

		//evaluar si lista de clubs es null
		Gson gson = new Gson();
		// The user's clubs arrive as JSON text and are parsed into Club objects. When getClubs()
		// returns null, clubs stays the empty list from the field declaration.
		Type listType = new TypeToken<ArrayList<Club>>() {}.getType();
		if(this.currentUser.getClubs() != null)
		this.clubs = gson.fromJson(this.currentUser.getClubs().toString(), listType);

		this.ownClub = null;
		// ownClub is the first club the user leads. ownedClubs, built below, collects every led
		// club.
		for(Club club : this.clubs) {

			if (club.isLeader()) {
				this.ownClub = club;
				break;
			}
		}
		this.ownedClubs = new ArrayList<>();
		for(Club club : this.clubs)
		{

			if (club.isLeader()) {
				ownedClubs.add(club);
			}
		}

		// Moves the first led club to index 0 and shows its name on the create button.
		if(ownClub != null){
			clubs.remove(ownClub);
			clubs.add(0, ownClub);
			this.createClubButton.setText(ownClub.getName());
		}else {

			// The welcome dialog appears only for fan-account users with no led club, and only
			// while ProjectApp has not yet recorded it as shown. The flag is set before the dialog
			// is displayed.
			if( currentUser.getHasFanAccount() && !projectApp.isFanWelcomeShown()) {
				projectApp.setFanWelcomeShown(true);
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// The worker thread waits 600 ms and then hands the dialog back to the
							// UI thread, because fragments must be shown from the main thread.
							Thread.sleep(600);
						}catch(InterruptedException  ex){
							ex.printStackTrace();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								FragmentManager fm = getSupportFragmentManager();
								BlurDialogFanWelcomeMessage dialogFanWelcomeMessage = BlurDialogFanWelcomeMessage.newInstance();
								dialogFanWelcomeMessage.callback = new DialogHelper.ChoiceListener() {
									@Override
									public void onChoice(int choice) {

										// These flags chain the first-club flow: welcome, then the
										// name dialog, then PROFILE success, which sees
										// openCloseToMeAfterProfile and opens CloseToMeActivity.
										if(AppCache.fanWelcomeShown){

											AppCache.fanWelcomeShown = false;
											AppCache.openCloseToMeAfterProfile = true;
											showNextClubDialog();

										}

									}
								};

								dialogFanWelcomeMessage.show(fm, "dialog");

							}
						});

					}
				};

				Thread t = new Thread(r);
				t.start();

            }
		}

		// clubs led by the user come first
		Collections.sort(this.clubs, new Comparator<Club>() {
			@Override
			public int compare(Club club, Club other) {
				int result = 0;
				if (club.isLeader())
					result = -1;
				if (other.isLeader())
					result += 1;
				return result;
			}
		});


		// A club name saved in AppCache.createdClubName overrides the label unless it still equals
		// "TBD".
		if(!AppCache.createdClubName.equalsIgnoreCase("TBD")) {
			this.createClubButton.setText(AppCache.createdClubName);
		}
		this.buyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent shopIntent = new Intent(FanAccountActivity.this, ShopUpgrades.class);
				startActivity(shopIntent);
			}
		});

		// When a fix arrives, its coordinates go to GeocoderHelper together with a new
		// LocationHandler, and tracking stops. With no fix, the user sees either the settings
		// prompt (GPS off) or a generic location error.
		final LocationTracker locationTracker = new LocationTracker(this);
		locationTracker.setCallback(new LocationTracker.Callback(){
			@Override
			public void onUpdate() {
				Location loc = locationTracker.getLastLocation();
				if (loc != null) {
					setLoading(false);
					double wayLongitude = loc.getLongitude();
					double wayLatitude = loc.getLatitude();
					GeocoderHelper g = new GeocoderHelper();
					g.lookupPostalCode(wayLatitude,wayLongitude,getApplicationContext(),new LocationHandler() );
					locationTracker.stopTracking();
				}else
				{
					final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

					if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
						showLocationSettingsDialog();
					}
					else
					{

						showLocationError();
					}

					setLoading(false);
				}
			}
		});
		try {
			// Any exception while building the list is caught and ignored, so the rest of onCreate
			// still wires the photo and upload buttons.
			setupClubList();
		}catch(Exception e){

		}

		this.profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoSourceDialog();
			}
		});
		this.uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadProfile();
			}
		});

		this.closeUploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Rebuilds the name-to-members map from clubs and creates a new adapter each time. onSuccess
	 * calls this again after nearby users are put into a led club.
	 */
	private void setupClubList() {
		for(int i = 0; i < clubs.size(); i++){
			usersByClub.put(clubs.get(i).getName(), clubs.get(i).getMemberArrayList());

		}
		clubAdapter = new FanClubExpandableAdapter(this,this, FanAccountActivity.this, clubs,usersByClub,members );
		clubList.setAdapter(clubAdapter);
		clubList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

				// A non-null playerDialog blocks opening a second player. It is reset only when the
				// dialog reports button 0.
				if(playerDialog == null)
				{
					playerDialog = new TrackPlayerDialog();
					// The tapped position indexes tracks. When the dialog reports button 0, the
					// track's applause count is updated and its favorited flag is stored as the
					// text "true" or "false".
					playerDialog.showTrack(FanAccountActivity.this, tracks.get(position), 5, new DialogHelper.PlaybackResultListener() {
						@Override
						public void onResult(int buttonId, String applauseCount, boolean favorited)
						{
							if(buttonId == 0)
							{
								playerDialog = null;
								tracks.get(position).setApplauseCount(applauseCount);
								tracks.get(position).setFavorited(favorited ? "true" : "false");
								((UserTrackAdapter)clubList.getAdapter()).notifyDataSetChanged();
							}
						}
					});
				}

			}
		});
	}


	/**
	 * Each failure clears whichever indicator its request showed. Request types not listed here,
	 * including CLOSE_TO_ME, are only logged.
	 */
	@Override
	public void onFailure(ApiClient.RequestType requestType)
	{
		Log.d("Response",requestType.toString());
		switch (requestType)
		{
			case USER_TRACKS:
				setLoading(false);
				break;
			case CREATE_FAN_CLUB:
				DialogHelper.showMessage(this,"Error when creating a Fan Club, try again later","","Close");
				this.loadingDialog.dismiss();
				break;
			case SHOW_FAN_CLUB:
				this.loadingDialog.dismiss();
				break;
			case PROFILE:
				this.loadingDialog.dismiss();
				break;
			case UPLOAD:
				setLoading(false);
				loadingDialog.dismiss();
				break;
		}
	}

	@Override
	public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model)
	{
		switch (requestType){
			// After a club is created, the button shows the saved name and the profile is fetched
			// again. The PROFILE branch then refreshes the labels and closes the loading dialog.
			case CREATE_FAN_CLUB:
				if(NetworkUtils.isConnected(AppCache.appContext)){
					setLoading(false);
					createClubButton.setText(AppCache.createdClubName);
					ApiClient.request(this, ApiClient.RequestType.PROFILE,"v2/session/"+AppCache.sessionId+"/profile",null);
				}
				break;
			case SHOW_FAN_CLUB:
				// The club detail response replaces the member list the adapter shows.
				members = ((ClubData)model).getMemberArrayList();
				clubAdapter.setMembers(members);
				clubAdapter.notifyDataSetChanged();
				loadingDialog.dismiss();
				break;
			case PROFILE:
				User profile = (User)model;
				if(profile.getStatus().equalsIgnoreCase("ok"))
				{
					// When the profile comes back without a session id, it borrows one so that
					// later requests keep working. AppCache.sessionId is tried first, then the
					// stored user's id. If both are empty, the profile keeps "".
					if(profile.getSessionId().equalsIgnoreCase("")) {
						if (!AppCache.sessionId.equalsIgnoreCase("")) {
							profile.setSessionId(AppCache.sessionId);
						} else if(!projectApp.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
							profile.setSessionId(projectApp.getCurrentUser().getSessionId());
						}
					}
					projectApp.setCurrentUser(profile);
					// openCloseToMeAfterProfile is only set by the welcome flow, so an ordinary profile
					// reload stays on this screen.
					if(AppCache.openCloseToMeAfterProfile)
					{
						AppCache.openCloseToMeAfterProfile = false;
						AppCache.showLocalFansNotice = true;
						startActivity(new Intent(this, CloseToMeActivity.class));
					}
					nameView.setText(getString(R.string.tv_name ) + " " +   profile.getUsername());
					fanStatusView.setText(getString(R.string.tv_fan_status ) + " " +  profile.getFanStatus());
					applausePowerView.setText(getString(R.string.tv_fan_applause_power ) + " " +  AppCache.getMultiplierText());
					totalApplauseView.setText(getString(R.string.tv_fan_total_applause ) + " " +  profile.getCombinedApplauseGeneratedCount());
					this.totalShareView.setText(getString(R.string.tv_fan_total_share ) + " " +  profile.getUniqueShareSize());
				}
				loadingDialog.dismiss();
				break;
			case USER_TRACKS:
				// Stores the fetched tracks for the list's item-click handler, which indexes them
				// by position.
				this.tracks = ((Tracks)model).getTracks();
				setLoading(false);
				break;
			case CLOSE_TO_ME:
				// A first page replaces closeToMeUsers. A later page appends its users, or sets
				// nextCursor to "0" when the page is empty.
				if(pageIndex == 0) {
					nextCursor = ((Users) model).getNextPage();
					closeToMeUsers = ((Users) model).getSortedUsers();
					int ownIndex = -1;
					User currentUser = projectApp.getCurrentUser();
					int counter = 0;
					// Ids are matched case-insensitively. Only the first match is removed, and
					// ownIndex stays -1 when the signed-in user is not in the results.
					for(User foundUser : closeToMeUsers){
						if(foundUser.getId().equalsIgnoreCase(currentUser.getId()))
						{
							ownIndex = counter;
							break;
						}
						counter++;
					}
					// leave the signed-in user out of the list
					if(ownIndex != -1)
					{
						closeToMeUsers.remove(ownIndex);
					}
					// The old overlay message is removed first. When no other fans remain after
					// removing the user, the "close to me" label is shown instead of the list.
					RelativeLayout viewParent = (RelativeLayout)findViewById(R.id.rel_content);
					MessageOverlay.removeMessage(viewParent);
					if(closeToMeUsers.size()==0) {
						MessageOverlay.showMessage(viewParent, this, getString(R.string.label_closetome));
					}else{
						setLoading(false);
						String clubId = "";
						// Every led club receives the same nearby-users list. The loop does not
						// stop early, so clubId ends as the last led club's id; with led clubs 7
						// and 12 it is "12".
						for (Club club:clubs
								) {
							if(club.isLeader()) {
								club.setMemberArrayList(closeToMeUsers);
								clubId = String.valueOf(club.getId());
							}
						}
						setupClubList();
						// The club detail request goes out only if a led club exists. Its result
						// fills the adapter's members through SHOW_FAN_CLUB.
						if(!clubId.equalsIgnoreCase("")) {
							RequestParams params = new RequestParams();
							ApiClient.request(this, ApiClient.RequestType.SHOW_FAN_CLUB, "v2/session/" + projectApp.getCurrentUser().getSessionId() + "/fan_clubs/" + clubId, params);

						}
					}
				}else {
					nextCursor = ((Users) model).getNextPage();
					if (((Users) model).getSortedUsers().size() > 0) {
						closeToMeUsers.addAll(((Users) model).getSortedUsers());
					}else {
						nextCursor = "0";
					}
				}
				break;
			case UPLOAD:
				setLoading(false);
				loadingDialog.dismiss();
				User user = (User)model;
				if(user.getStatus().equalsIgnoreCase("ok"))
				{

					// Uses the same session-id fallback as the PROFILE branch, because the upload
					// response is also stored as the current user.
					if(user.getSessionId().equalsIgnoreCase("")) {
						if (!AppCache.sessionId.equalsIgnoreCase("")) {
							user.setSessionId(AppCache.sessionId);
						} else if(!projectApp.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
							user.setSessionId(projectApp.getCurrentUser().getSessionId());
						}
					}
					projectApp.setCurrentUser(user);


					Target loadTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							profileImage.setImageBitmap(bitmap);
							photoProgress.setVisibility(View.GONE);
							photoProgress.invalidate();
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							photoProgress.setVisibility(View.GONE);
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							photoProgress.setVisibility(View.VISIBLE);
							photoProgress.invalidate();
						}
					};
					// reload the new profile photo without caching
					Picasso.with(this)
							.load(user.getSmall())
							.placeholder(R.drawable.user_image)
							.error(R.drawable.user_image)
							.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
							.into(loadTarget);

					// Returns from the upload panel to the main content only when the server
					// answered "ok".
					uploadLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
	 */
	public void setLoading(boolean loading)
	{
		loadingBar.setVisibility((loading) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sends the current username and email with the avatar as a multipart JPEG at quality 90. The
	 * file name is the username followed by the current millisecond count and ".jpg".
	 * selectedBitmap must already be set. The answer arrives as UPLOAD in onSuccess or onFailure.
	 */
	public void uploadProfile()
	{
		FanAccountActivity.this.loadingDialog.show();
		RequestParams myParams = new RequestParams();
		myParams.add("user[username]",projectApp.getCurrentUser().getUsername());
		myParams.add("user[email]",projectApp.getCurrentUser().getEmail());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		byte[] imageBytes = baos.toByteArray();
		myParams.put("user[avatar_path]", new ByteArrayInputStream(imageBytes), projectApp.getCurrentUser().getUsername()+System.currentTimeMillis( )+".jpg", "image/jpeg");

		ApiClient.request(this, ApiClient.RequestType.UPLOAD, "v2/session/"+ projectApp.getCurrentUser().getSessionId() +"/profile", myParams);

	}

	/**
	 * The dialog's only button opens the system location settings, even though it is labeled
	 * "Close".
	 */
	public void showLocationError(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LOCATION");
		builder.setMessage("There is a problem with your location provider.");
		builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
			}
		});
		builder.show();
	}

	public  void showLocationSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("SETTINGS");
		builder.setMessage("Enable Location Provider! Go to settings menu?");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. A gallery pick is read from the returned URI,
		// while a camera photo is read from photoPath.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_IMAGE) {
				handleImageResult(data);
			} else if (requestCode == REQUEST_CAMERA) {
				onCameraPhotoTaken();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superResult;
		switch (item.getItemId()) {
			case android.R.id.home:

				onBackPressed();
				superResult = true;
				break;
			default:
				superResult = super.onOptionsItemSelected(item);
		}
		return superResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 123: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resumes whichever source the user picked before the permission prompt. If
					// pendingPhotoSource is null, neither branch matches and nothing happens.
					if (getString(R.string.photo_camera).equals(pendingPhotoSource)) {
						takePhoto();
					} else if (getString(R.string.photo_library).equals(pendingPhotoSource)) {
						openGallery();
					}
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		// Stops location updates when the screen is no longer visible, so they do not keep running
		// in the background.
		super.onStop();

		locationService.stopLocationUpdates();
	}



}
