/*
 * Registers a fan account with the server and then loads the genre list before opening the tab
 * screen. Either the sign-in button or the password keyboard's Go action runs length checks and
 * calls submitRegistration, which posts username, e-mail and passwords with role Fan through
 * ApiClient, this activity being the callback. onSuccess chains an ok REGISTER reply, which stores
 * the user in ProjectApp, to a GENRE request, and only an ok GENRE reply opens the tab screen.
 * showLoading is overridden to swap the progress bar with this screen's own form view.
 */
package toptrack.com.toptrack.Views;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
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

public class RegisterFanActivity extends BaseWithLocationActivity implements
		ResponseCallback {
	/**
	 * Used only to choose which device account names become e-mail suggestions in onCreate.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile(
					"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$",
					Pattern.CASE_INSENSITIVE);
	private AutoCompleteTextView email;
	private EditText password;
	private EditText rePassword;
	private EditText username;
	/**
	 * Form container hidden while loading; it must be assigned in onCreate before showLoading
	 * runs.
	 */
	private View loginForm;

	/**
	 * Passes any text of two or more characters; the same length rule backs the password, username
	 * and re-entered password checks below.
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
	 * Toggles the soft keyboard, switches to the loading view and sends the form with role Fan and
	 * the inherited zipCode as postal code; the reply is delivered as a REGISTER request.
	 */
	private void submitRegistration() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		showLoading(true);
		RequestParams params = new RequestParams();
		params.add("user[postal_code]", this.zipCode);
		params.add("user[role]", "Fan");
		params.add("user[username]", username.getText().toString());
		params.add("user[email]", email.getText().toString());
		params.add("user[password]", password.getText().toString());
		params.add("user[password_confirmation]", rePassword.getText()
				.toString());
		ApiClient.request(this, ApiClient.RequestType.REGISTER,
				"v2/register", params);

	}

	/**
	 * Called only from the REGISTER branch, so genres are requested only for a user already stored
	 * as logged in.
	 */
	private void fetchGenres() {

		ApiClient.request(this, ApiClient.RequestType.GENRE,
				null, null);
	}

	/**
	 * Shared by both requests: any failure restores the form and shows the generic service error,
	 * even after registration has already succeeded.
	 */
	@Override
	public void onFailure(RequestType requestType) {
		showLoading(false);
		DialogHelper.showMessage(this, getResources().getString(R.string.error_service), getResources().getString(R.string.error_service_title), getResources().getString(R.string.btn_close));
		
	}

	@Override
	public void onSuccess(RequestType type, AbstractJSONModel model) {

		// Only REGISTER/LOGIN and GENRE results are handled; other types fall to default and leave the
		// loading view unchanged.
		switch (type) {
		case REGISTER:
		case LOGIN:
			User loginResponse = (User) model;
			// Case-insensitive status check; a non-ok reply shows the message the server returned.
			if (loginResponse.getStatus().equalsIgnoreCase("ok")) {
				if (app == null)
					app = (ProjectApp) getApplication();
				app.setLoggedIn(true);
				app.setGuest(false);
				app.setUser(loginResponse);
				fetchGenres();

			} else {
				showLoading(false);
				DialogHelper.showMessage(this, loginResponse.getMessage(), getResources().getString(R.string.error_service_title), getResources().getString(R.string.btn_close));
			}
			break;

		case GENRE:
			Genres genres = (Genres) model;
			// app is used without a null check; onCreate or the REGISTER branch set it.
			if (genres.getStatus().equalsIgnoreCase("ok")) {
				app.setGenres(genres.getGenres());

				openTabActivity();

			} else {
				// The form returns silently; no dialog is shown for a non-ok genre status.
				showLoading(false);

			}
			break;
		default:
			break;
		}

	}

	/**
	 * Exactly one of the two views is visible: show=true hides the form behind the progress bar,
	 * false reverses it.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showLoading(final boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		loginForm.setVisibility(show ? View.GONE : View.VISIBLE);

	}

	public void openTabActivity() {

		startActivity(new Intent(this, TabActivity.class));
		// Finishing keeps Back on the tab screen from returning to this form.
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerfan);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		app = (ProjectApp) getApplication();
		// Suggest the e-mail addresses of the device accounts
		android.accounts.Account[] accounts = AccountManager.get(this).getAccounts();
		Set<String> emailSet = new HashSet<String>();
		for (android.accounts.Account account : accounts) {
			if (EMAIL_PATTERN.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}

		AppCompatButton loginButton;
		loginButton = (AppCompatButton) findViewById(R.id.button_sign_in);
		// One empty state set covers every state, so the sign-in button has one fixed tint.
		ColorStateList csl = new ColorStateList(new int[][] { new int[0] },
				new int[] { 0xff20ae4b });
		loginButton.setSupportBackgroundTintList(csl);
		email = (AutoCompleteTextView) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		username = (EditText) findViewById(R.id.username);
		rePassword = (EditText) findViewById(R.id.re_password);
		progressBar = (ProgressBar) findViewById(R.id.login_progress);
		loginForm = findViewById(R.id.login_form);
		
		// Suggestions come from the filtered account set; the ArrayList holds them in the set's
		// iteration order.
		email.setAdapter(new ArrayAdapter<String>(RegisterFanActivity.this,
				android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(emailSet)));
		progressBar.setIndeterminateDrawable(new FoldingCirclesDrawable.Builder(
				this).colors(
				getResources().getIntArray(R.array.color_progress)).build());

		// The keyboard Go action checks only e-mail and password; true is returned for Go even
		// when the toast is shown, so the keyboard does nothing further.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_GO) {
					if (validateEmail(email.getText().toString())
							&& validatePassword(password.getText().toString())) {
						submitRegistration();
					} else {
						Toast.makeText(RegisterFanActivity.this,
								R.string.fields, Toast.LENGTH_SHORT).show();
					}

					return true;
				}
				return false;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up arrow simply closes this screen.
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
			// The && chain stops at the first field shorter than two characters, and a single
			// toast is shown for any failure.
			if (validateEmail(email.getText().toString())
					&& validateUsername(username.getText().toString())
					&& validatePassword(password.getText().toString())
					&& validateRePassword(rePassword.getText().toString())) {
				submitRegistration();
			} else {
				Toast.makeText(RegisterFanActivity.this, R.string.fields,
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

}
