/*
 * Runs the license form: the user enters a license code, phone, email, optional names and a
 * country, and the form is checked locally before the license is sent to the Bravoto SDK manager.
 * Each text field has a watcher that copies its text into a matching String field, and onResume
 * refills the form from those fields, or from the SDK's stored license data when a field is still
 * null. If push is not registered yet, the built AuthorizationParams are kept in a field so
 * getNotificationToken can add a token before calling performValidateLicense. A successful
 * validation shows a dialog and then restarts the task at MainActivity. The QR icon checks camera
 * permission, then opens VivoActivity for a result whose SCAN_RESULT extra fills the license
 * field.
 */
package com.bravoto.lynxed.modules.license;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.components.DialogHelper;
import com.bravoto.lynxed.common.utils.EmailValidator;
import com.bravoto.lynxed.common.utils.StringUtils;
import com.bravoto.lynxed.modules.cluf.ClufActivity;
import com.bravoto.lynxed.modules.license.info.LicenseInfoActivity;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.lynxed.modules.vivo.VivoActivity;
import com.bravoto.lynxed.preferences.PreferencesManager;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoVPNActivity;
import com.bravoto.sdk.common.notifications.NotificationObject;
import com.bravoto.sdk.model.AuthorizationParams;
import com.bravoto.sdk.model.ValidateError;
import com.bravoto.sdk.model.ValidateResult;
import com.bravoto.sdk.model.error.VerifyError;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.heetch.countrypicker.Country;
import com.heetch.countrypicker.CountryPickerCallbacks;
import com.heetch.countrypicker.CountryPickerDialog;

import java.util.regex.Pattern;

public class LicenseActivity extends BravotoVPNActivity {

	public static final String TAG = LicenseActivity.class.getSimpleName();

	public static final int REQUEST_CODE = 1234;
	/**
	 * A compile-time constant, so it can be a case label in onRequestPermissionsResult. It tags
	 * the camera permission request, while VIVO_REQUEST_CODE tags the scanner activity result.
	 */
	private final int PERMISSION_REQUEST_CAMERA = 0;
	private final int VIVO_REQUEST_CODE = 1;

	private EditText licenseEt;
	private EditText phoneEt;
	private EditText emailEt;
	private EditText nameEt;
	private EditText lastNameEt;
	private View progressLayout;
	private Button validateButton;
	/**
	 * licenseCode and the other String fields below mirror their text fields. Each stays null
	 * until its field's first text change, and onResume treats null as "use the SDK's stored
	 * value".
	 */
	private String licenseCode;
	private TextView countryTw;
	private CountryPickerDialog countryPicker;
	private String firstname;
	private String lastname;
	private String phone;
	private String email;
	private String country;
	/**
	 * Set only when push is not registered, so getNotificationToken can attach the token to the
	 * same params before validating.
	 */
	private AuthorizationParams params;
	/**
	 * Set by disableBackNavigation after a failed validation. Once true, onBackPressed ignores the
	 * back key, and nothing in this class sets it back to false.
	 */
	private boolean disableBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		TextView toolbarText = findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		toolbarText.setText(getResources().getString(R.string.activity_license));

		// The toolbar back arrow is added only when a license is already validated, so a
		// first-time user cannot leave the form from the toolbar.
		if(BravotoSDKManager.Companion.getInstance(this).isLicenseValidated()){
			toolbar.setNavigationIcon(R.drawable.btn_back_default);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		findViewById(R.id.login_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so child views still get it after
				// the keyboard is hidden.
				hideKeyboard();
				return false;
			}
		});

		progressLayout = findViewById(R.id.login_progress_layout);
		ProgressBar progress = findViewById(R.id.progressbar);
		// Tints the indeterminate spinner drawable with SRC_IN, so only the app colour shows.
		progress.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.bottom_call_open_door_bg_color), PorterDuff.Mode.SRC_IN);

		licenseEt = (EditText) findViewById(R.id.login_user_license_et);
		licenseEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				licenseCode = s.toString();
			}
		});
		nameEt = (EditText) findViewById(R.id.login_user_name_et);
		nameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				firstname = s.toString();
			}
		});
		lastNameEt = (EditText) findViewById(R.id.login_user_last_name_et);
		lastNameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				lastname = s.toString();
			}
		});

		this.phoneEt = (EditText) findViewById(R.id.login_user_phone_number_et);
		this.phoneEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				phone = s.toString();
			}
		});

		this.emailEt = (EditText) findViewById(R.id.login_user_email_et);
		this.emailEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				email = s.toString();
			}
		});

		ImageView scanQr = (ImageView) findViewById(R.id.scanqr);
		scanQr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				checkCameraPermission();
			}
		});

		LinearLayout countrySelectLayout = findViewById(R.id.country_layout);
		countrySelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroyed() && !isFinishing()) {
					// A new picker is built on each click, and the reference is kept so onPause
					// and onStop can dismiss it. The isDestroyed/isFinishing guard avoids showing
					// a dialog on a dead window.
					countryPicker = new CountryPickerDialog(LicenseActivity.this, new CountryPickerCallbacks() {
						@Override
						public void onCountrySelected(Country country, int flagResId) {
							// The label and the country field both hold the ISO code, so onResume
							// restores the same value the user picked.
							countryTw.setText(country.getIsoCode());
							LicenseActivity.this.country = country.getIsoCode();
						}
					});
					countryPicker.show();
				}
			}
		});
		countryTw = findViewById(R.id.login_country_tw);

		validateButton = findViewById(R.id.validate_action_bt);
		validateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = LicenseActivity.this;

				// Checks run in this order: license not empty, phone matching Patterns.PHONE,
				// email, then country label not empty. The first one that fails shows its toast,
				// and nothing else happens.
				if (!validateField(licenseEt.getText().toString())) {
					Toast.makeText(context, getResources().getString(R.string.empty_fields_error), Toast.LENGTH_LONG).show();
				} else if (!isValidPhone(phoneEt.getText().toString())) {
					Toast.makeText(context, getResources().getString(R.string.invalid_phone_error), Toast.LENGTH_LONG).show();
				} else if (!(new EmailValidator(emailEt.getText().toString()).validate())) {
					Toast.makeText(context, getResources().getString(R.string.invalid_email_error), Toast.LENGTH_LONG).show();
				} else if (!validateField(countryTw.getText().toString())) {
					Toast.makeText(context, getResources().getString(R.string.invalid_country_error), Toast.LENGTH_LONG).show();
				} else {
					// Empty optional fields become null rather than "", so the params carry no
					// value for them.
					String name = nameEt.getText().toString();
					if (name.isEmpty()) name = null;

					String lastname = lastNameEt.getText().toString();
					if (lastname.isEmpty()) lastname = null;

					String country = countryTw.getText().toString();
					if (country.isEmpty()) country = null;

					// The stored token may be null here. getNotificationToken replaces it when
					// push is not registered.
					String appToken = PreferencesManager.getInstance().getTokenId();
					AuthorizationParams params = new AuthorizationParams(
							licenseEt.getText().toString(),
							emailEt.getText().toString(),
							phoneEt.getText().toString(),
							appToken,
							name,
							lastname,
							country
					);

					// The network check comes before showLoading and disableComponents, so an
					// offline user keeps an editable form with no spinner.
					if (!BravotoSDKManager.Network.Companion.checkNetworkConnection(context)) {
						Toast.makeText(context, getResources().getString(R.string.unavailable_network), Toast.LENGTH_LONG)
								.show();
					} else {
						showLoading();
						disableComponents();
						// With push registered, validation starts at once. Otherwise the params
						// are parked in the field and the token lookup runs first.
						if (BravotoSDKManager.Companion.getInstance(context).isPushRegistered()) {
							performValidateLicense(params);
						} else {
							LicenseActivity.this.params = params;
							getNotificationToken();
						}
					}

				}
			}
		});

		manageOrientation();

		// The CLUF screen opens on top when it is not accepted. This activity is still fully set
		// up underneath, so the form is ready on return.
		if(!BravotoSDKManager.Companion.getInstance(this).isClufAccepted()) {
			startActivity(new Intent(this, ClufActivity.class));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing in both onPause and onStop keeps the picker from outliving the visible
		// activity's window.
		dismissCoutryPicker();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissCoutryPicker();
	}

	private void dismissCoutryPicker() {
		if (this.countryPicker != null) this.countryPicker.dismiss();
	}

	/**
	 * Locks the button and the five text fields while a request is in flight, so a second tap
	 * cannot start a duplicate validation. The country row stays clickable.
	 */
	private void disableComponents() {
		validateButton.setEnabled(false);
		licenseEt.setEnabled(false);
		phoneEt.setEnabled(false);
		emailEt.setEnabled(false);
		nameEt.setEnabled(false);
		lastNameEt.setEnabled(false);
	}

	private void enableComponents() {
		validateButton.setEnabled(true);
		licenseEt.setEnabled(true);
		phoneEt.setEnabled(true);
		emailEt.setEnabled(true);
		nameEt.setEnabled(true);
		lastNameEt.setEnabled(true);
	}

	private void performValidateLicense(AuthorizationParams params) {
		// An already paired device is unlinked before a new license is validated.
		if (BravotoSDKManager.Companion.getInstance(LicenseActivity.this).isPaired()) {
			BravotoSDKManager.Companion.getInstance(this).unlinkDevice();
		}
		BravotoSDKManager.Companion.getInstance(LicenseActivity.this).validateLicense(params, new BravotoSDKManager.BravotoSDKManagerLicenseListener() {
			@Override
			public void onSuccess(ValidateResult result) {
				stopLoading();
				// The dialog is posted with runOnUiThread, and only while the activity is alive,
				// because a dialog cannot be shown on a finishing or destroyed activity.
				if (!isFinishing() && !isDestroyed()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogHelper.showSimpleDialog(LicenseActivity.this, R.string.license_title_ok, R.string.license_message_validated)
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialogInterface) {
											Intent mainIntent = new Intent();
											// CLEAR_TASK together with NEW_TASK drops the whole
											// back stack, so MainActivity becomes the root. Any
											// data URI from the intent that launched this screen
											// is passed on to it.
											mainIntent.setClass(LicenseActivity.this, MainActivity.class).setData(getIntent().getData()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(mainIntent);
											setResult(RESULT_OK);
											finish();
										}
									});
						}
					});
				}
			}

			@Override
			public void onError(ValidateError error) {
				// On failure the spinner stops and the form is unlocked so the user can correct
				// it. Back navigation is removed, so leaving the screen is no longer possible.
				stopLoading();
				disableBackNavigation();
				enableComponents();
				Toast.makeText(LicenseActivity.this, error.getDetail(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Folds a null or empty Firebase token into null, so getNotificationToken only has to test one
	 * "no token" case.
	 */
	private static String manageTokenId() {
		String tokenId = FirebaseInstanceId.getInstance().getToken();
		if (tokenId == null || tokenId.isEmpty())
			return null;
		else
			return tokenId;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each field prefers the in-memory copy and falls back to the SDK. setText fires the
		// watcher, so after the first resume each copy holds the shown text. Example: licenseCode
		// null, SDK code "ABC", the field shows "ABC", and the watcher sets licenseCode to "ABC".
		if (licenseCode != null) {
			licenseEt.setText(licenseCode);
		} else {
			licenseEt.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseCode());
		}

		if (firstname != null) {
			nameEt.setText(firstname);
		} else {
			nameEt.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseFirstName());
		}
		if (lastname != null) {
			lastNameEt.setText(lastname);
		} else {
			lastNameEt.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseLastName());
		}
		if (phone != null) {
			phoneEt.setText(phone);
		} else {
			phoneEt.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseTelephone());
		}
		if (email != null) {
			emailEt.setText(email);
		} else {
			emailEt.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseEmail());
		}
		if (country != null) {
			countryTw.setText(country);
		} else {
			countryTw.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseCountry());
		}
	}

	/**
	 * The stored token takes priority; the Firebase token is used only when the stored one is null
	 * or empty. If neither is non-empty, validation is not started: the form is unlocked and an
	 * error shown.
	 */
	private void getNotificationToken() {
		// Example: stored token "" and Firebase token "t1" give token "t1", which is saved to
		// preferences, put into params, and validated. A stored "t0" wins over "t1".
		String oldToken = PreferencesManager.getInstance().getTokenId();
		String newToken = manageTokenId();
		String token = oldToken;
		if ((oldToken == null || oldToken.isEmpty()))
			token = newToken;

		if (token != null && !token.isEmpty()) {
			PreferencesManager.getInstance().setTokenId(token);
			params.setPushToken(token);
			performValidateLicense(params);
		} else {
			stopLoading();
			enableComponents();
			Toast.makeText(this, getString(R.string.generic_license_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * BravotoVPNActivity callbacks are no-ops on this screen.
	 */
	@Override
	public void setPairedContentView() {

	}

	@Override
	public void setUnpairedContentView() {

	}

	@Override
	public void deviceLinked() {

	}

	@Override
	public void deviceLinkingFailed(Error linkingError) {

	}

	@Override
	public void dismissLoading() {

	}

	@Override
	protected void onCancelledLicense(VerifyError error) {

	}

	@Override
	protected void onExpiredLicense(VerifyError error) {

	}

	@Override
	protected void onNotFoundLicense(VerifyError error) {

	}

	@Override
	public void vpnStateChanged(VpnStateService.State state, VpnStateService.ErrorState errorState) {

	}

	/**
	 * Read from a boolean resource, so the answer follows the resource qualifiers chosen for the
	 * current device configuration.
	 */
	@Override
	protected boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	protected void manageOrientation() {
		// Tablets follow the sensor and user settings, while phones are locked to portrait.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.license_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls through to super even after opening LicenseInfoActivity, so the base class still
		// sees every item.
		if (item.getItemId() == R.id.license_info) {
			startActivity(new Intent(this, LicenseInfoActivity.class));
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void openCall(NotificationObject notificationObject) {
		// A call notification is handled only when the device is paired. The notification bundle
		// goes back to the caller as the result, and this screen closes. When unpaired, the call
		// is ignored.
		if (BravotoSDKManager.Companion.getInstance(LicenseActivity.this).isPaired()) {
			Intent intent = new Intent();
			intent.putExtra(NotificationObject.Companion.getNOTIFICATION_KEY(), notificationObject.toBundle());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful scanner result with data is used. The code is read from the
		// SCAN_RESULT extra.
		if (requestCode == VIVO_REQUEST_CODE && resultCode == RESULT_OK && intent!=null) {
			final EditText et = (EditText) findViewById(R.id.login_user_license_et);
			final String result = intent.getStringExtra("SCAN_RESULT");
			// licenseCode is set together with the text, so a later onResume, which prefers
			// licenseCode, keeps the scanned value instead of the SDK's stored code.
			et.post(new Runnable() {
				@Override
				public void run() {
					licenseCode = result;
					et.setText(licenseCode);
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void disableBackNavigation() {
		// Removing both the icon and its listener hides the toolbar arrow added in onCreate, and
		// the flag also blocks the hardware back key.
		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(null);
		toolbar.setNavigationOnClickListener(null);
		disableBack = true;
	}

	@Override
	public void onBackPressed() {
		if (disableBack) {
			return;
		}
		super.onBackPressed();
	}

	private boolean isValidPhone(String phone) {
		// The whole input must match Patterns.PHONE. For example, "+34 600 123 456" passes, while
		// "abc" and "" fail, so an empty phone is rejected here.
		Pattern pattern = Patterns.PHONE;
		return pattern.matcher(phone).matches();
	}

	private boolean validateField(String field) {
		// Emptiness is decided by StringUtils.isEmpty, so a field passes exactly when that helper
		// reports it as not empty.
		return !(StringUtils.isEmpty(field));
	}

	@Override
	public void showLoading() {
		progressLayout.setVisibility(View.VISIBLE);
	}

	public void stopLoading() {
		// INVISIBLE rather than GONE keeps the overlay's space in the layout, so the form does not
		// shift when loading ends.
		progressLayout.setVisibility(View.INVISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	}

	private void checkCameraPermission() {
		// Before API 23, permissions are granted at install time, so the scanner opens directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				launchVivoActivity();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
			}
		} else {
			launchVivoActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
		switch (permsRequestCode) {
			case PERMISSION_REQUEST_CAMERA:
				// grantResults is empty when the permission request was interrupted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchVivoActivity();
				} else {
					Toast.makeText(this, getResources().getString(R.string.access_to_camera_denied), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	private void launchVivoActivity() {
		Intent intent = new Intent(this, VivoActivity.class);
		// VIVO_REQUEST_CODE links the scanner's answer to the check in onActivityResult.
		startActivityForResult(intent, VIVO_REQUEST_CODE);
	}
}
