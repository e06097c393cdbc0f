/*
 * Runs the sign-in screen: it either jumps straight to the main tabs when the app is set to keep
 * the user logged in, or shows a form offering email/password, Facebook and Twitter sign-in. Every
 * login path ends in an ApiClient request whose answer comes back through onSuccess or onFailure.
 * A successful LOGIN or SOCIAL answer stores the user on the application object and then requests
 * genres, and a successful GENRE answer stores them and opens TabActivity. Guest entry skips the
 * login request and goes straight to the genre request, while setLoading swaps the form for a
 * spinner during each request.
 */
package toptrack.com.toptrack.Views;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.loopj.android.http.RequestParams;
import com.twitter.sdk.android.core.e;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.l;
import com.twitter.sdk.android.core.r;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.v;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Utils.AppCache;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.Views.Dialogs.LoginDialog;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ResponseCallback;

public class LoginActivity extends AppCompatActivity implements ResponseCallback {
    /**
     * When true, onCreate ends by logging in with the fixed account in loginWithDemoAccount; it
     * starts false and nothing in this class sets it.
     */
    public boolean autoLoginEnabled = false;

	private static final Pattern emailPattern = Pattern.compile(
			"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

	private AutoCompleteTextView emailField;
	private EditText passwordField;
	CheckBox keepLoggedCheckBox;

	private View loginForm;
	private ProgressBar progressBar;
	private ProjectApp app;

	/**
	 * Shared by the sign-in, register and help buttons, told apart by view id.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.button_sign_in:
					// If either field fails the loose checks below, the click enters the app as a
					// guest instead of showing an error: it shows the spinner and sends only the
					// genre request, whose success opens the main screen. An empty email with any
					// password, for example, takes this path.
					if (!isValidEmail(emailField.getText().toString()) || !isValidPassword(passwordField.getText().toString())){
						setLoading(true);
						requestGenres();
						app.setGuest(true);
						break;

					}
					// Both fields passed, so a real login request is sent.
					loginWithFormCredentials();
					break;
				case R.id.button_register:
					LoginDialog.show(LoginActivity.this);
					break;
				case R.id.button_help:
					Intent intent = new Intent(LoginActivity.this, HelpActivity.class);
					startActivity(intent);
					break;
			}


		}

	};

	/* AUTHENTICATION **/
	//First validations.
	private boolean isValidEmail(String checkEmail) {
		return checkEmail.length() > 1 && checkEmail.contains("@") && checkEmail.contains(".");
	}

	private boolean isValidPassword(String checkPassword) {
		// Any password of two or more characters passes; empty and one-character input fail.
		return checkPassword.length() > 1;
	}


	//Request for login into server with local credentials.
	private void loginWithDemoAccount() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state rather than explicitly hiding it.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		setLoading(true);


		RequestParams params = new RequestParams();
		params.add("user[email]","demo.user@mail.example");
		params.add("user[password]","YOUR_PASSWORD");

		// The answer arrives in onSuccess as LOGIN, where the status decides between storing the
		// user and showing the server's message.
		ApiClient.request(this, ApiClient.RequestType.LOGIN, "v2/login" , params);
	}

	//Request for login into server with local credentials.
	private void loginWithFormCredentials() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		setLoading(true);

		RequestParams params = new RequestParams();
		params.add("user[email]",emailField.getText().toString());
		params.add("user[password]",passwordField.getText().toString());


		// Handled the same way as any LOGIN answer, so the keep-logged checkbox is read only when
		// the server replies "ok".
		ApiClient.request(this, ApiClient.RequestType.LOGIN, "v2/login" , params);
	}


	/**
	 * Guest entry and every successful login funnel through here; the GENRE branch of onSuccess is
	 * what opens the main screen.
	 */
	private void requestGenres()
	{
		ApiClient.request(this, ApiClient.RequestType.GENRE, null , null);

	}

	//Manage responses to different requests. Check if login was OK.
	@Override
	public void onFailure(ApiClient.RequestType requestType) {
			// Same handling for every request type: restore the form, log an analytics event and
			// show a generic service error dialog.
			setLoading(false);
			FlurryAgent.logEvent("Error Login");
		DialogHelper.showMessage(
				LoginActivity.this,
				getResources().getString(R.string.error_service),
				getResources().getString(R.string.error_service_title),
				getResources().getString(R.string.btn_close));
	}

	@Override
	public void onSuccess(ApiClient.RequestType requestType, AbstractJSONModel abstractJSONModel) {
		switch (requestType) {
			case LOGIN:
			// LOGIN and SOCIAL share one branch because both answers are read as a User.
			case SOCIAL:
				User user = (User) abstractJSONModel;
				// The status must equal "ok" ignoring case; any other value keeps the user on the
				// form and shows the server's own message.
				if (user.getStatus().equalsIgnoreCase("ok")) {
					app.setGuest(false);
					// Stored here after a successful login; onCreate reads it on later launches to
					// skip this screen.
					app.setKeepLogged(keepLoggedCheckBox.isChecked());
					app.setUser(user);
					// Both cache fields get the same session id, read back from the app after
					// setUser.
					AppCache.sessionId=AppCache.adUnitId=app.getCurrentUser().getSessionId();

					// Login is only half done at this point: the main screen opens once genres
					// load.
					requestGenres();
				} else {
					FlurryAgent.logEvent("Error Login");
					setLoading(false);
					DialogHelper.showMessage(
							LoginActivity.this,
							user.getMessage(),
							getResources().getString(R.string.error_service_title),
							getResources().getString(R.string.btn_close));
				}
				break;
			case GENRE:
				Genres genres = (Genres) abstractJSONModel;
				if (genres.getStatus().equalsIgnoreCase("ok")) {
					app.setGenres(genres.getGenres());
					openMainScreen();
				} else {
					// A non-ok genre status brings the form back but shows no dialog.
					FlurryAgent.logEvent("Error Login");
					setLoading(false);
				}
				break;
		}
	}

    /*************/
	/* VIEW **/
	/*************/

	// Set to show login or loading screen
	public void setLoading(boolean visible){
		// Exactly one of the spinner and the form is visible at a time.
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		loginForm.setVisibility(visible ? View.GONE : View.VISIBLE);
	}


	//Open main view.
	public void openMainScreen(){
		Intent mainActivity = new Intent(LoginActivity.this, TabActivity.class);
		startActivity(mainActivity);
		// finish() takes this screen off the back stack, so Back from the tabs does not return to
		// login.
		finish();
	}

	/**
	 * Handles taps on the Facebook, Twitter and forgot-password views by their ids.
	 */
	public void loginOnClick(View view){
		switch (view.getId()){
			case R.id.imageFacebook:
				// Marks the next onActivityResult as belonging to Facebook, so it is forwarded to
				// callbackManager instead of the Twitter branch.
				facebookLoginPending = true;
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "user_friends"));

				// Results reach this callback through callbackManager, which onActivityResult
				// feeds only while facebookLoginPending is set.
				LoginManager.getInstance().registerCallback(callbackManager,
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								handleLoginResult(loginResult);
							}

							// Cancel and error are ignored; the spinner has not been shown yet, so
							// the form stays usable.
							@Override
							public void onCancel() {
							}

							@Override
							public void onError(FacebookException exception) {
							}


							public void handleLoginResult(LoginResult loginResult)
							{
								accessToken = loginResult.getAccessToken();
								// Asks the Graph API for the signed-in profile, limited to the id,
								// name and email fields set below.
								GraphRequest request = GraphRequest.newMeRequest(
										accessToken,
										new GraphRequest.GraphJSONObjectCallback() {
											@Override
											public void onCompleted(
													JSONObject object,
													GraphResponse response) {
												// A null profile object is treated like a service
												// failure.
												if (object == null) {
													onFailure(ApiClient.RequestType.SOCIAL);
													return;
												}
												try {
                                                    setLoading(true);
													// getString throws JSONException when any of the
													// three fields is absent, which lands in the catch
													// and reports failure.
													String email = object.getString("email");
													String name = object.getString("name");
													String uid =  object.getString("id");

													RequestParams params = new RequestParams();
													params.add("user[username]",name);
													params.add("user[email]",email);
													params.add("auth[uid]",uid);
													// Sends the Facebook profile to the social endpoint;
													// the answer returns as SOCIAL in onSuccess.
													sendAuthRequest(params,"v2/auth/facebook");


												} catch (JSONException e) {
													e.printStackTrace();
													onFailure(ApiClient.RequestType.SOCIAL);
												}
											}
										});
								Bundle parameters = new Bundle();
								parameters.putString("fields", "id,name,email");
								request.setParameters(parameters);
								// Runs asynchronously; onCompleted fires when the Graph response
								// arrives.
								request.executeAsync();
							}
						});

				break;
			case R.id.imageTwitter:
				// Twitter sign-in needs the email typed by the user, so a dialog collects it first
				// and only a value passing isValidEmail goes further.
				DialogHelper.showInput(LoginActivity.this, getResources().getString(R.string.twitter_message), getResources().getString(R.string.twitter_tittle), getResources().getString(R.string.accept), getResources().getString(R.string.btn_close), new DialogHelper.InputListener() {
					@Override
					public void onInput(final String input) {

						if (isValidEmail(input)) {
							// On success the callback shows the spinner and sends values from the
							// result together with the typed email to the Twitter auth path.
							r.a().a(LoginActivity.this, new e<v>() {
								@Override
								public void a(l<v> result) {
									setLoading(true);

									RequestParams params = new RequestParams();
									params.add("user[username]", result.a.b());
									params.add("user[email]", input);
									// Concatenating with "" turns the value into a String for
									// RequestParams.
									params.add("auth[uid]", "" + result.a.a());
									sendAuthRequest(params, "v2/auth/twitter");

								}

								@Override
								public void a(s error) {
									// Failure only shows a toast; the form was never hidden.
									Toast.makeText(LoginActivity.this, "An error ocurred, try again later.", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							Toast.makeText(LoginActivity.this, "Please, enter a valid Email.", Toast.LENGTH_SHORT).show();
						}
						}
				});


				break;
			case R.id.tv_forgot:
				// Password reset is done on the website in the browser, not in the app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/password_reset/new"));
				startActivity(intent);
				break;

		}
	}

	/**
	 * Created in onCreate; onActivityResult forwards Facebook results to it.
	 */
	CallbackManager callbackManager;
	/**
	 * Set by the Facebook tap and cleared by the first onActivityResult after it.
	 */
	boolean facebookLoginPending=false;

	private void sendAuthRequest(RequestParams params, String path) {
		// Every social login uses the SOCIAL type, so onSuccess treats it like a form login.
		ApiClient.request(LoginActivity.this, ApiClient.RequestType.SOCIAL, path , params);
	}
	/**
	 * Token from the latest Facebook login result, used for the Graph request.
	 */
	private AccessToken accessToken;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result while no Facebook login is pending goes to the Twitter branch.
		if (facebookLoginPending) {
			facebookLoginPending = false;
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}else
			new TwitterLoginButton(this).a(requestCode, resultCode, data);

    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Set up the login form.
		app = (ProjectApp) getApplication();
		// The Facebook SDK is initialised before its callback manager is created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

		// Keep-logged users skip the form entirely, so none of the views below are looked up.
		if (app.isKeepLogged()) {
			app.setGuest(false);
			openMainScreen();
		}
		else {
			AppCompatButton loginButton = (AppCompatButton) findViewById(R.id.button_sign_in);
			AppCompatButton registerButton = (AppCompatButton) findViewById(R.id.button_register);
			AppCompatButton helpButton = (AppCompatButton) findViewById(R.id.button_help);
            //Buttons
            ColorStateList loginTint = new ColorStateList(new int[][]{new int[]{}}, new int[]{
                    -11952647
            });
			// Each tint list has one empty state set, so its single colour applies in every state.
			ColorStateList registerTint = new ColorStateList(new int[][]{new int[]{}}, new int[]{
					-1734351
			});
			ColorStateList helpTint = new ColorStateList(new int[][]{new int[]{}}, new int[]{
					-10526881
			});
			loginButton.setSupportBackgroundTintList(loginTint);
			registerButton.setSupportBackgroundTintList(registerTint);
			helpButton.setSupportBackgroundTintList(helpTint);

            loginButton.setOnClickListener(buttonClickListener);
			registerButton.setOnClickListener(buttonClickListener);
			helpButton.setOnClickListener(buttonClickListener);

			keepLoggedCheckBox = (CheckBox) findViewById(R.id.checkBoxKeepLogged);
			emailField = (AutoCompleteTextView) findViewById(R.id.email);
			passwordField = (EditText) findViewById(R.id.password);
			loginForm = findViewById(R.id.login_form);
			progressBar = (ProgressBar) findViewById(R.id.login_progress);

			Drawable folding = new FoldingCirclesDrawable.Builder(this)
					.colors(getResources().getIntArray(R.array.color_progress))
					.build();

			progressBar.setIndeterminateDrawable(folding);

			// The keyboard's Go action validates like the sign-in button but shows a toast for
			// invalid fields instead of entering as guest; returning true marks the action
			// handled.
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
					if (id == EditorInfo.IME_ACTION_GO) {
						if (!isValidEmail(emailField.getText().toString()) || !isValidPassword(passwordField.getText().toString())) {
							Toast.makeText(LoginActivity.this, R.string.fields, Toast.LENGTH_SHORT).show();
						} else {
							loginWithFormCredentials();
						}
						return true;
					}
					return false;
				}
			});

			// Saves the choice on every change, not only after a successful login.
			keepLoggedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					app.setKeepLogged(isChecked);
				}
			});

			// Unless stayOnLoginScreen is set, a user whose session id equals "" enters as guest
			// at once and onCreate returns before the auto-login check; otherwise permissions are
			// requested and email suggestions loaded.
			if(!AppCache.stayOnLoginScreen)
			{
				if (app.getCurrentUser().getSessionId().equalsIgnoreCase("")) {
					setLoading(true);
					requestGenres();
					app.setGuest(true);
					return;
				} else {
					AppCache.stayOnLoginScreen = false;
					// Runtime permissions exist only from Android 6.0 (API 23), so older versions
					// skip the request; its results are only logged.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


						Dexter.checkPermissions(new MultiplePermissionsListener() {
							@Override
							public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permission, PermissionToken token) {
								Log.v("report", token+"");
							}

							@Override
							public void onPermissionsChecked(MultiplePermissionsReport report) {
								Log.v("report", report+"");
							}
						}, Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_CONTACTS);
					}



					// Builds autocomplete suggestions from device account names that look like
					// emails; the HashSet collapses duplicate names into one entry and does not
					// keep their order.
					AccountManager am = AccountManager.get(this);
					Account[] accounts = am.getAccounts();
					Set<String> emailSet = new HashSet<String>();
					for (Account account : accounts) {
						if (emailPattern.matcher(account.name).matches()) {
							emailSet.add(account.name);
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_dropdown_item_1line, new ArrayList(emailSet));
					emailField.setAdapter(adapter);
				}
			}

			// Reached only when the guest path above did not return.
			if(autoLoginEnabled)
		    	loginWithDemoAccount();
		}


	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
