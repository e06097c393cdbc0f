/*
 * Registers an artist account with the server and then loads the genre list before opening the tab
 * screen. The sign-in button or the password keyboard's Go action runs length checks and calls
 * submitRegistration, which posts the form through ApiClient with this activity as the callback.
 * onSuccess chains the steps: an ok REGISTER result stores the user in the shared ProjectApp and
 * requests GENRE, and only an ok GENRE result stores the genres and moves on. A service failure
 * hides the loading view and shows an error dialog.
 */
package toptrack.com.toptrack.Views;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.toptrack.R;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import toptrack.com.toptrack.Application.ProjectApp;
import toptrack.com.toptrack.Model.AbstractJSONModel;
import toptrack.com.toptrack.Model.Genres;
import toptrack.com.toptrack.Model.User;
import toptrack.com.toptrack.Views.Base.BaseWithLocationActivity;
import toptrack.com.toptrack.Views.Dialogs.DialogHelper;
import toptrack.com.toptrack.api.ApiClient;
import toptrack.com.toptrack.api.ApiClient.RequestType;
import toptrack.com.toptrack.api.ResponseCallback;

public class RegisterActivity extends BaseWithLocationActivity implements
		ResponseCallback {
	/**
	 * Only filters which device account names are offered as e-mail suggestions in onCreate; the
	 * typed e-mail is not matched against it.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile(
					"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
					Pattern.CASE_INSENSITIVE);
	private EditText name;
	private AutoCompleteTextView email;
	private EditText password;
	private EditText rePassword;
	private EditText username;

	/**
	 * True when the text has at least two characters, so empty or one-character input fails; the
	 * three checks below use the same rule.
	 */
	private boolean validateEmail(String emailText) {
		if (emailText.length() > 1)
			return true;
		else
			return false;
	}

	private boolean validatePassword(String pass) {
		if (pass.length() > 1)
			return true;
		else
			return false;
	}

	private boolean validateUsername(String usernameText) {
		if (usernameText.length() > 1)
			return true;
		else
			return false;
	}

	private boolean validateRePassword(String pass) {
		if (pass.length() > 1)
			return true;
		else
			return false;
	}

	/**
	 * Toggles the soft keyboard, shows the loading view and posts the fields to v2/register with
	 * role Artist and the inherited zipCode as postal code; the reply comes back as a REGISTER
	 * request.
	 */
	private void submitRegistration() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		showLoading(true);
		RequestParams params = new RequestParams();
		params.add("user[postal_code]", this.zipCode);
		params.add("user[role]", "Artist");
		params.add("user[name]", name.getText().toString());
		params.add("user[username]", username.getText().toString());
		params.add("user[email]", email.getText().toString());
		params.add("user[password]", password.getText().toString());
		params.add("user[password_confirmation]", rePassword.getText()
				.toString());
		ApiClient.request(this, ApiClient.RequestType.REGISTER,
				"v2/register", params);

	}

	/**
	 * Passes no path or parameters, leaving the GENRE endpoint to ApiClient; it runs only after an
	 * ok registration.
	 */
	private void fetchGenres() {

		ApiClient.request(this, ApiClient.RequestType.GENRE,
				null, null);
	}

	/**
	 * Every request type ends here, so a failed genre fetch after registration also shows the
	 * service error while ProjectApp already marks the user as logged in.
	 */
	@Override
	public void onFailure(RequestType requestType) {
		showLoading(false);
		DialogHelper.showMessage(this, getResources().getString(R.string.error_service), getResources().getString(R.string.error_service_title), getResources().getString(R.string.btn_close));

	}

	@Override
	public void onSuccess(RequestType type, AbstractJSONModel model) {

		// Only REGISTER/LOGIN and GENRE results are acted on. Any other type is ignored and leaves the
		// loading view as it is.
		switch (type) {
		case REGISTER:
		case LOGIN:
			User loginResponse = (User) model;
			// The status match ignores case; any other status shows the server's own message.
			if (loginResponse.getStatus().equalsIgnoreCase("ok")) {
				if (app == null)
					app = (ProjectApp) getApplication();
				app.setLoggedIn(true);
				app.setGuest(false);
				app.setUser(loginResponse);
				// The loading view stays up until the genre reply arrives.
				fetchGenres();

			} else {
				showLoading(false);
				
				DialogHelper.showMessage(this, loginResponse.getMessage(), getResources().getString(R.string.error_service_title), getResources().getString(R.string.btn_close));

			}
			break;
		case GENRE:
			Genres genres = (Genres) model;
			if (genres.getStatus().equalsIgnoreCase("ok")) {
				// app is not null-checked here; it is set in onCreate or in the REGISTER branch
				// above.
				app.setGenres(genres.getGenres());

				openTabActivity();

			} else {
				// A non-ok genre status only brings the form back, with no message.
				showLoading(false);
			}

			break;

		default:
			break;
		}

	}

	public void openTabActivity() {

		startActivity(new Intent(this, TabActivity.class));
		// Finishing removes this form from the back stack, so Back from the tab screen does not
		// return here.
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);
		app = (ProjectApp) getApplication();

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppCompatButton loginButton;
		loginButton = (AppCompatButton) findViewById(R.id.button_sign_in);
		// A single empty state set matches every view state, so this one tint applies whether the
		// button is pressed, disabled or idle.
		ColorStateList csl = new ColorStateList(new int[][] { new int[0] },
				new int[] { 0xff20ae4b });
		loginButton.setSupportBackgroundTintList(csl);
		name = (EditText) findViewById(R.id.yourname);

		email = (AutoCompleteTextView) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		username = (EditText) findViewById(R.id.username);
		rePassword = (EditText) findViewById(R.id.re_password);
		progressBar = (ProgressBar) findViewById(R.id.login_progress);
		contentView = findViewById(R.id.login_form);

		progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(
				this).colors(
				getResources().getIntArray(R.array.color_progress)).build());

		// Go checks only e-mail and password length, unlike the button; returning true consumes
		// the action whether or not the form is sent.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_GO) {
					if (validateEmail(email.getText().toString())
							&& validatePassword(password.getText().toString())) {
						submitRegistration();
					} else {
						Toast.makeText(RegisterActivity.this, R.string.fields,
								Toast.LENGTH_SHORT).show();
					}

					return true;
				}
				return false;
			}
		});
		// Suggest the e-mail addresses of the device accounts
		android.accounts.Account[] accounts = AccountManager.get(this).getAccounts();
		// The set drops account names that appear more than once; its iteration order sets the
		// suggestion order.
		Set<String> emailSet = new HashSet<String>();
		for (android.accounts.Account account : accounts) {
			if (EMAIL_PATTERN.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}

		email.setAdapter(new ArrayAdapter<String>(RegisterActivity.this,
				android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void registerOnClick(View v) {
		switch (v.getId()) {
		case R.id.button_sign_in:
			// All four checked fields need at least two characters, and the chain stops at the
			// first that fails; the name field is sent as typed.
			if (validateEmail(email.getText().toString())
					&& validateUsername(username.getText().toString())
					&& validatePassword(password.getText().toString())
					&& validateRePassword(rePassword.getText().toString())) {
				submitRegistration();
			} else {
				Toast.makeText(RegisterActivity.this, R.string.fields,
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

}
