/*
 * Shows the signed-in user's profile, avatar and posted tracks, and lets the user change the
 * avatar, open a track player, reach the upgrade shop or log out. onCreate copies session data
 * into static AppCache fields, loads the avatar through a Picasso Target and requests USER_TRACKS.
 * Every server response comes back through the ResponseCallback methods onSuccess and onFailure,
 * which switch on the request type. Changing the avatar runs in this order: the source dialog,
 * then the camera (writing a temp file named in photoPath) or the gallery, then onActivityResult,
 * which fills photoBitmap and shows the upload panel. uploadPhoto then posts a multipart request,
 * and a successful UPLOAD replaces the current user and reloads the avatar. A storage permission
 * grant reaches onRequestPermissionsResult, which resumes the source saved in pendingPhotoOption.
 */
package toptrack.com.toptrack.Views;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Track;
import toptrack.com.toptrack.Model.Tracks;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Utils.NetworkUtils;
import toptrack.com.toptrack.Utils.PermissionHelper;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.TrackPlayerDialog;
import toptrack.com.toptrack.adapters.UserTrackAdapter;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class AccountActivity extends  AppCompatActivity implements ResponseCallback{

    /**
     * Null until a USER_TRACKS response arrives. setupTrackList builds the adapter over this same
     * list, so edits the player callback makes to its elements show up in the rows.
     */
    ArrayList<Track> tracks;
    ListView tracksList;
    RelativeLayout uploadLayout;
    private ImageView photoPreview;
    private ImageView closeUploadView;
    private Button uploadButton;
    public ProjectApp app;
    TextView nameText;
    TextView usernameText;
    TextView fanStatusText;
    TextView artistStatusText;
    public TrackPlayerDialog playerDialog;
    LinearLayout buyLayout;
    public ProgressBar loadingBar =null;
    ProgressBar photoProgress;

    /**
     * The camera and gallery codes must differ, because onActivityResult tells the two results
     * apart only by these values.
     */
    private int cameraRequestCode=0;
    private int galleryRequestCode= 1;
    public ProgressDialog progressDialog;
    RelativeLayout profileLayout;
    /**
     * Absolute path of the temp file the camera writes into. createImageFile sets it, and
     * handleCameraResult clears it once the photo has been decoded and scanned.
     */
    String photoPath;
    ImageView userImage;
    /**
     * The image waiting for upload. loadPickedPhoto and decodeScaledPhoto write it, and
     * uploadPhoto reads it.
     */
    Bitmap photoBitmap= null;
    /**
     * Label of the last source picked in the photo dialog. onRequestPermissionsResult compares it
     * with the same string resources to reopen that source after a grant.
     */
    private String pendingPhotoOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        app = (ProjectApp) getApplicationContext();
        User user= app.getCurrentUser();
        // The chained assignment gives both AppCache fields the session id. onSuccess later falls
        // back first to AppCache.sessionId when a returned user has an empty session id.
        AppCache.sessionId=AppCache.adUnitId=user.getSessionId();
        AppCache.currentUserName= app.getCurrentUser().getName();
        AppCache.adsEnabled =app.getCurrentUser().getHasProAccount();
        AppCache.premiumFlag= app.getCurrentUser().getShowAds();
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        buyLayout = findViewById(R.id.ll_buy);
        loadingBar = findViewById(R.id.mprogress);
        nameText = (TextView)findViewById(R.id.tv_name);
        usernameText = (TextView)findViewById(R.id.tv_username);
        fanStatusText = (TextView)findViewById(R.id.tv_fan_Status);
        artistStatusText = (TextView)findViewById(R.id.tv_artist_status);
        photoPreview = (ImageView)findViewById(R.id.ivImage);
        closeUploadView = (ImageView)findViewById(R.id.close_upload);
        uploadLayout = (RelativeLayout)findViewById(R.id.upload_relative);
        uploadButton = (Button)findViewById(R.id.upload_button);
        profileLayout = findViewById(R.id.relativeLayout10);
        photoProgress = findViewById(R.id.progressBarPhoto);

        profileLayout.setVisibility(View.VISIBLE);
        uploadLayout.setVisibility(View.GONE);


        userImage = (ImageView)findViewById(R.id.iv_photo_user);
        // Only these callbacks drive the spinner: onPrepareLoad shows it and both outcomes hide
        // it. The placeholder and error drawables are handed to this target, but the code never
        // applies them to userImage, so the view keeps its current image until a bitmap loads.
        Target target=new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                userImage.setImageBitmap(bitmap);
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
                photoProgress.postInvalidate();
            }
        };
        // Both memory policies make Picasso skip reading from and writing to its memory cache, so
        // an avatar that changed at the same URL is fetched again.
        Picasso.with(this).load(user.getSmall()).placeholder(R.drawable.user_image).error(R.drawable.user_image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(target);
        // keep a strong reference to the target so it is not garbage collected
        userImage.setTag(target);
        tracksList = (ListView)findViewById(R.id.listAccount);

        nameText.setText("NAME: " + app.getCurrentUser().getName());
        usernameText.setText("USER NAME: " + app.getCurrentUser().getUsername());
        fanStatusText.setText("ARTIST STATUS: " + app.getCurrentUser().getArtistStatus());

        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shopIntent = new Intent(AccountActivity.this, ShopUpgrades.class);
                startActivity(shopIntent);
            }
        });

        // When offline, only the toast appears and no request is made, so tracks stays null and
        // the list gets no adapter.
        if(NetworkUtils.isNetworkAvailable(AppCache.appContext)) {
            loadingBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(this)
                    .colors(getResources().getIntArray(R.array.color_progress))
                    .build());
            setLoading(true);
            try {

                // The tracks URL comes from the "tracks" key of the user's links JSON. The answer
                // arrives later as USER_TRACKS in onSuccess or onFailure, and both of those hide
                // the spinner shown just above.
                ApiClient.request(this, ApiClient.RequestType.USER_TRACKS, app.getCurrentUser().getLinks().getString("tracks"), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        }
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
            }
        });

        closeUploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLayout.setVisibility(View.GONE);
                profileLayout.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * A null intent or a failed read leaves photoBitmap null, and the panel is not shown.
     */
    private void loadPickedPhoto(Intent photoPickerIntent){
        Bitmap bitmap = null;
        if(photoPickerIntent!=null) {
            try {
                // getBitmap decodes the full-size image behind the content URI the chooser
                // returned. Unlike the camera path, it does no downscaling.
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), photoPickerIntent.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        photoBitmap = bitmap;
        if(bitmap!=null)
            uploadLayout.setVisibility(View.VISIBLE);
        // This runs even when decoding failed, so a failed pick clears the preview to null.
        photoPreview.setImageBitmap(bitmap);
    }
    private  void showPhotoSourceDialog(){
        final CharSequence[] items = {getString(R.string.photo_camera),getString(R.string.photo_library), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.photo_message));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The returned flag decides whether a source opens now. When it is false the
                // choice is still saved in pendingPhotoOption, so a later grant can open it.
                boolean hasPermission = PermissionHelper.ensureStoragePermission(AccountActivity.this);
                // A choice is recognized by comparing the tapped label with the string resources,
                // not by its index.
                if (items[item].equals(getString(R.string.photo_camera))) {
                    pendingPhotoOption = getString(R.string.photo_camera);
                    if (hasPermission) {
                        openCamera();
                    }
                } else if (items[item].equals(getString(R.string.photo_library))) {
                    pendingPhotoOption = getString(R.string.photo_library);
                    if (hasPermission) {
                        openGallery();
                    }
                } else if (items[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    private void openGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser's result returns to onActivityResult with galleryRequestCode, and the picked
        // content URI is in the result intent's data.
        startActivityForResult(Intent.createChooser(intent, "Select File"), galleryRequestCode);
    }
    private void openCamera(){
        dispatchTakePicture();
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts generated characters between the "JPEG_<timestamp>_" prefix and
        // ".jpg", so two shots taken in the same second still get distinct files in the app's
        // external pictures directory.
        File image= File.createTempFile(
                imageFileName,  // prefix
                ".jpg",         // suffix
                storageDir      // directory
        );
        photoPath= image.getAbsolutePath();
        return image;
    }
    private void dispatchTakePicture() {
        // If no installed app can handle image capture, the method does nothing and shows no
        // message.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On an IOException photoFile stays null, so the camera is not launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority is declared and its configured paths cover this file. The content URI
                // is what lets the camera app write into the file.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.example.android.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera saves the full image into this file instead of
                // returning it in the result intent. That is why handleCameraResult works from
                // photoPath and never receives the intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, cameraRequestCode);
            }
        }
    }
    private void handleCameraResult(){
        // Clearing photoPath has to come last, because decodeScaledPhoto and scanMediaFile both
        // read it.
        if(photoPath!=null){
            decodeScaledPhoto();
            scanMediaFile();
            photoPath=null;
        }
    }
    private void decodeScaledPhoto() {
        Bitmap bitmap;
        int targetW = 400;
        int targetH = 400;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file scaled down by that factor
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        bitmap= BitmapFactory.decodeFile(photoPath, bmOptions);
        photoPreview.setImageBitmap(bitmap);
        // Unlike the gallery path, this path also hides profileLayout, swapping the profile panel
        // for the upload panel.
        uploadLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);
        photoBitmap=bitmap;
    }
    private void scanMediaFile(){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        // The broadcast asks the media scanner to index the newly written photo file.
        this.sendBroadcast(mediaScanIntent);
    }
    private void logout(){
        Intent intent=new Intent(this, LoginActivity.class);
        startActivity(intent);
        SharedPreferences preferences = getSharedPreferences("prefs_toptracks_app", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preferences are already empty before the activity
        // finishes.
        preferences.edit().clear().commit();
        AppCache.clearCache();
        finish();
        // The flag is set after AppCache.clearCache(), so that call cannot reset it. Finishing
        // AppCache.tabActivity closes that activity as well.
        AppCache.stayOnLoginScreen=true;
        AppCache.tabActivity.finish();
    }
    private void setupTrackList(){
        // The adapter wraps the same tracks list, so the in-place edits in the result callback
        // appear after notifyDataSetChanged.
        tracksList.setAdapter(new UserTrackAdapter(AccountActivity.this,tracks));
        tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only one dialog at a time. The reference is cleared on any result, so the next
                // tap can open a player; only result 0 writes the track back.
                if(playerDialog==null){
                    playerDialog = new TrackPlayerDialog();
                    // The final position is captured here so that, when the result arrives later,
                    // the callback updates the track in the row that was tapped.
                    playerDialog.showTrack(AccountActivity.this, tracks.get(position), 5, new DialogHelper.PlaybackResultListener() {
                        @Override
                        public void onResult(int success, String msg, boolean fav){
                            playerDialog=null;
                            if(success==0){
                                // On result 0, msg carries the new applause count, and fav is
                                // stored on the track as the string "true" or "false".
                                tracks.get(position).setApplauseCount(msg);
                                tracks.get(position).setFavorited(fav?"true":"false");
                                ((UserTrackAdapter)tracksList.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }
    public void LogOut(View view){
        String message = getResources().getString(R.string.message_logout);
        String title = getResources().getString(R.string.title_logout);
        String yes = getResources().getString(R.string.yes);
        String no = getResources().getString(R.string.no);
        DialogHelper.showConfirm(this, message, title, yes, no, new DialogHelper.ChoiceListener() {
            @Override
            public void onChoice(int choice) {
                // Only choice 1 logs out. Any other value leaves the user signed in.
                if (choice == 1) {
                    logout();
                }
            }
        });
    }
    @Override
    public void onFailure(ApiClient.RequestType requestType) {
        Log.d("Response", requestType.toString());
    // Any request type not listed here, such as PROFILE, is only logged. A USER_TRACKS failure
    // hides the spinner and leaves the list as it was.
    switch(requestType){
            case USER_TRACKS:
                setLoading(false);
                break;
            case VALIDATE_PURCHASE:
                DialogHelper.showMessage(this, "Error when managing your purchase, your user is not valid", "", "Close");
                progressDialog.dismiss();
                break;
            case UPLOAD:
                setLoading(false);
                progressDialog.dismiss();
                break;
        }
    }

    @Override
    public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel model) {
        switch(requestType){
            case USER_TRACKS:
                // The model is cast to Tracks. The count shown is the size of the returned list,
                // and the list replaces any earlier one before the adapter is rebuilt.
                tracks = ((Tracks)model).getTracks();
                artistStatusText.setText("TRACKS POSTED: " + tracks.size());
                setupTrackList();
                setLoading(false);
                break;
            case PROFILE:
                User user = (User)model;
                // A user with status "ok" replaces the current user. If the server sent an empty
                // session id, it is filled from AppCache.sessionId, or failing that from the
                // current user, so the session carries over. The progress dialog is dismissed
                // whatever the status.
                if (user.getStatus().equalsIgnoreCase("ok")) {
                    if (user.getSessionId().equalsIgnoreCase("")) {
                        if(!AppCache.sessionId.equalsIgnoreCase("")) user.setSessionId(AppCache.sessionId);
                        else {
                            if (!app.getCurrentUser().getSessionId().equalsIgnoreCase(""))
                                user.setSessionId(app.getCurrentUser().getSessionId());
                        }
                    }
                    // The cache is cleared before the new user is stored. The UPLOAD branch below
                    // stores the user without clearing the cache.
                    AppCache.clearCache();
                    app.setUser(user);
                }
                progressDialog.dismiss();
                break;
            case UPLOAD:
                setLoading(false);
                progressDialog.dismiss();
                user = (User)model;
                // If the status is not "ok", only the spinner and the dialog close. The upload
                // panel stays open with photoBitmap still set, so the user can press upload again.
                if(user.getStatus().equalsIgnoreCase("ok")) {
                    if(user.getSessionId().equalsIgnoreCase("")) {
                        if (!AppCache.sessionId.equalsIgnoreCase(""))
                            user.setSessionId(AppCache.sessionId);
                        else {
                            if (!app.getCurrentUser().getSessionId().equalsIgnoreCase(""))
                                user.setSessionId(app.getCurrentUser().getSessionId());
                        }
                    }
                    app.setUser(user);
                    Target uploadTarget = new Target() {

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            userImage.setImageBitmap(bitmap);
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
                    // Reloads the avatar from the new user's small-image URL, skipping the memory
                    // cache. Setting the tag below replaces the onCreate target.
                    Picasso.with(this).load(user.getSmall()).placeholder(R.drawable.user_image).error(R.drawable.user_image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(uploadTarget);
                    // keep a strong reference to the target so it is not garbage collected
                    userImage.setTag(uploadTarget);
                    uploadLayout.setVisibility(View.GONE);
                    profileLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void setLoading(boolean loading){
        // Shared by track loading and by the upload flow.
        loadingBar.setVisibility(loading?View.VISIBLE:View.GONE);
    }

    /**
     * Requires photoBitmap to be set by the camera or gallery path. The progress dialog opened
     * here is dismissed in onSuccess or onFailure for UPLOAD.
     */
    public void uploadPhoto(){
        progressDialog.show();
        RequestParams params= new RequestParams();
        params.add("user[username]", app.getCurrentUser().getUsername());
        params.add("user[email]", app.getCurrentUser().getEmail());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The image is compressed in memory as JPEG at quality 90. A null photoBitmap throws a
        // NullPointerException here, before any request is sent.
        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] fileBytes = stream.toByteArray();
        // Sent as a file part named "user[avatar_path]". Adding the current time in milliseconds
        // to the username gives every upload a new file name.
        params.put("user[avatar_path]", new ByteArrayInputStream(fileBytes),app.getCurrentUser().getUsername() + System.currentTimeMillis() + ".jpg","image/jpeg" );
        // The path is built from the current user's session id. The reply arrives as UPLOAD in
        // onSuccess or onFailure, and both close progressDialog.
        ApiClient.request(this, ApiClient.RequestType.UPLOAD, "v2/session/" + app.getCurrentUser().getSessionId() + "/profile", params);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored. A cancelled camera shot therefore leaves
        // photoPath set until the next createImageFile overwrites it.
        if (resultCode == RESULT_OK) {
            if(requestCode== galleryRequestCode){
                loadPickedPhoto(data);
            }
            else if(requestCode==cameraRequestCode){
                handleCameraResult();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;
        switch (item.getItemId()) {
            // Only the toolbar up arrow is handled, and it acts like the back button. Every other
            // item goes to the superclass.
            case android.R.id.home:
                super.onBackPressed();
                result= true;
        }
        return (result ? result : super.onOptionsItemSelected(item));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 123 is handled. On a grant, the source saved in pendingPhotoOption
            // opens. A denial, or an empty result, opens nothing.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(getString(R.string.photo_camera).equals(pendingPhotoOption)) {
                        openCamera();
                    }
                    else if(getString(R.string.photo_library).equals(pendingPhotoOption)){
                        openGallery();
                    }
                }
                break;
            }
        }
    }
}
