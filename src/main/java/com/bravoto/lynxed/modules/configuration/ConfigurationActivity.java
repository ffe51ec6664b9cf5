/*
 * Settings screen that reads each option from the BravotoSDKManager singleton every time it
 * resumes, shows it in a toolbar, switches, check boxes, a text field and seek bars, and writes
 * each user change straight back to the manager. Seek bars only hold integer positions, so paired
 * helpers convert between a stored value and a bar position using each option's min, max and step
 * fields, and two lookup methods map video quality values to bar indices and back. Leaving by the
 * toolbar arrow or the back key calls updateConfigurationValues before finishing. License errors,
 * an incoming call notification, or a notification returned from the license screen are handed
 * back to the caller in a result Intent, and the activity then ends.
 */
package com.bravoto.lynxed.modules.configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.modules.cluf.ClufActivity;
import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoVPNActivity;
import com.bravoto.sdk.common.notifications.NotificationObject;
import com.bravoto.sdk.model.error.VerifyError;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity for configuring the application settings
 */

public class ConfigurationActivity extends BravotoVPNActivity {

  public static final String TAG = ConfigurationActivity.class.getSimpleName();
  /**
   * Extra key under which the three license handlers put the VerifyError bundle in the result
   * Intent.
   */
  public static final String LICENSE_ERROR_KEY =
      "com.bravoto.sdk.modules.configuration.ConfigurationActivity.LICENSE_ERROR_KEY";

  /**
   * Last values read from or written to the manager; each seek bar listener overwrites its field
   * before passing the value on.
   */
  private float microHandsfreeValueFloat, microHeadsetValueFloat;
  private int videoWifiValueInt, video3GValueInt;
  private float noiseThresHoldValueFloat;
  private int ecoDelayValueInt, ecoTailValueInt;

  /**
   * Microphone range and step: with -10..10 and step 1 the bar runs 0..20, and position p stands
   * for the value p - 10.
   */
  private int iMicroMax = 10;
  private int iMicroMin = -10;
  private int iMicroSteps = 1;
  /**
   * Video range 0..3 with step 1 gives four positions, which match the four labels in
   * updateVideoSeekBarText and the four values in the quality lookup methods.
   */
  private int iVideoMax = 3;
  private int iVideoMin = 0;
  private int iVideoSteps = 1;
  /**
   * Noise range 1..100 with step 1 gives a bar of 0..99; the preference side divides by 1000, so
   * the stored threshold spans 0.001 to 0.1.
   */
  private int iNoiseMax = 100;
  private int iNoiseMin = 1;
  private int iNoiseSteps = 1;
  /**
   * Echo delay 0..1000 in steps of 50 gives bar positions 0..20, each worth 50.
   */
  private int iEcoDelayMax = 1000;
  private int iEcoDelayMin = 0;
  private int iEcoDelaySteps = 50;
  /**
   * Echo tail 10..500 in steps of 10 gives bar positions 0..49, where position p stands for 10 +
   * 10p.
   */
  private int iEcoTailMax = 500;
  private int iEcoTailMin = 10;
  private int iEcoTailSteps = 10;

  /**
   * VPN state, linking and loading callbacks from the base activity are overridden with empty
   * bodies, so they have no effect on this screen.
   */
  @Override public void vpnStateChanged(VpnStateService.State state, VpnStateService.ErrorState errorState) {

  }

  @Override public void deviceLinked() {

  }

  @Override public void setPairedContentView() {

  }

  @Override public void setUnpairedContentView() {

  }

  @Override public void deviceLinkingFailed(Error error) {

  }

  @Override public void dismissLoading() {

  }

  @Override public void showLoading() {

  }

  /**
   * Passes the verification error back under LICENSE_ERROR_KEY and closes the screen. The
   * cancelled and not-found handlers below do the same, and all three use RESULT_OK, so only the
   * bundle tells the cases apart.
   */
  @Override
  protected void onExpiredLicense(VerifyError verifyError) {
    Intent i = new Intent();
    i.putExtra(ConfigurationActivity.LICENSE_ERROR_KEY, verifyError.toBundle());
    setResult(RESULT_OK, i);
    this.finish();
  }

  @Override
  protected void onCancelledLicense(VerifyError verifyError) {
    Intent i = new Intent();
    i.putExtra(ConfigurationActivity.LICENSE_ERROR_KEY, verifyError.toBundle());
    setResult(RESULT_OK, i);
    this.finish();
  }

  @Override
  protected void onNotFoundLicense(VerifyError verifyError) {
    Intent i = new Intent();
    i.putExtra(ConfigurationActivity.LICENSE_ERROR_KEY, verifyError.toBundle());
    setResult(RESULT_OK, i);
    this.finish();
  }

  /**
   * Only the layout is set here; views are bound in onResume, so coming back from another screen
   * rereads every value from the manager.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_configuration);

  }

  @Override protected void onResume() {
    super.onResume();

    // The isTablet resource flag is held in smallScreen; when it is true, push-to-talk is forced
    // off and the push-to-talk row and headset microphone controls are disabled and dimmed.
    final boolean smallScreen = getResources().getBoolean(R.bool.isTablet);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
    textViewTitle.setText(getResources().getString(R.string.activity_config));
    toolbar.setNavigationIcon(R.drawable.btn_back_default);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Pushes the edited values into the SDK before closing, the same step onBackPressed takes.
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).updateConfigurationValues();
        finish();
      }
    });

    LinearLayout llConfig = (LinearLayout) findViewById(R.id.configurationLayout);
    llConfig.setOnTouchListener(new View.OnTouchListener() {

      // Returning false leaves the touch unconsumed, so children of the layout still get it after
      // the keyboard is hidden.
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return false;
      }
    });

    final ImageView ivLicense = (ImageView) findViewById(R.id.validate_iv);
    final TextView twValidate = (TextView) findViewById(R.id.validate_tw);

    // License row shows an enabled or disabled text and icon from the manager's validation flag.
    if (BravotoSDKManager.Companion.getInstance(this).isLicenseValidated()) {
      twValidate.setText(getString(R.string.configuration_validation_enabled));
      ivLicense.setImageResource(R.drawable.license_enabled_icon);
    } else {
      twValidate.setText(getString(R.string.configuration_validation_disabled));
      ivLicense.setImageResource(R.drawable.license_disabled_icon);
    }

    LinearLayout llLicense = (LinearLayout) findViewById(R.id.validate_iv_layout);
    // Tapping the license row asks for confirmation before opening the license screen.
    llLicense.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        doShowLicenseAlert();
      }
    });

    // When an expiration date exists it is appended with SimpleDateFormat's default pattern for
    // the default locale; a null date leaves just the label.
    String validUntil = getString(R.string.license_valid_until);
    Date licenseExpiration = BravotoSDKManager.Companion.getInstance(this).getLicenseExpiration();
    if (licenseExpiration != null) {
      SimpleDateFormat sdf = new SimpleDateFormat();
      validUntil += " " + sdf.format(licenseExpiration);
    }
    final TextView twValidateUntil = (TextView) findViewById(R.id.validate_until_tw);
    twValidateUntil.setText(validUntil);

    final RelativeLayout rlPushToTalk = (RelativeLayout) findViewById(R.id.pushtotalk_layout);
    final ImageView ivPushToTalk = (ImageView) findViewById(R.id.push_to_talk_iv);

    // Writes push-to-talk back as off when smallScreen is set, otherwise keeps the stored value.
    // Example: stored true with smallScreen true writes false, and the icon below then shows
    // disabled.
    BravotoSDKManager.Companion.getInstance(this)
        .setPushToTalk(!smallScreen && BravotoSDKManager.Companion.getInstance(this).isPushToTalk());
    ivPushToTalk.setImageResource(
        BravotoSDKManager.Companion.getInstance(this).isPushToTalk() ? R.drawable.push_to_talk_enabled
            : R.drawable.push_to_talk_disabled);

    rlPushToTalk.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Toggles by reading the current value and writing its opposite, then redraws the icon
        // from a fresh read rather than from the local result.
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this)
            .setPushToTalk(!BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).isPushToTalk());
        ivPushToTalk.setImageResource(
            BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).isPushToTalk() ? R.drawable.push_to_talk_enabled
                : R.drawable.push_to_talk_disabled);
      }
    });

    // Disabling the row stops its click listener from firing; alpha 0.3 dims it so the locked
    // state is visible.
    rlPushToTalk.setEnabled(!smallScreen);
    rlPushToTalk.setAlpha(smallScreen ? 0.3f : 1.0f);

    final SwitchCompat busySwitch = (SwitchCompat) findViewById(R.id.busy_switch);
    busySwitch.setChecked(BravotoSDKManager.Companion.getInstance(this).isBusyMode());

    // Each toggle writes the new busy state at once, with no confirm step.
    busySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setBusyMode(isChecked);
      }
    });

    final EditText deviceTw = (EditText) findViewById(R.id.device_name_tw);
    deviceTw.setText(BravotoSDKManager.Companion.getInstance(this).getDeviceName());
    deviceTw.addTextChangedListener(new TextWatcher() {
      // Runs after every edit and writes the whole field, so each keystroke updates the device
      // name, including when the field is cleared.
      public void afterTextChanged(Editable s) {
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setDeviceName(deviceTw.getText().toString());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    });

    // Both microphone bars share this maximum: (10 - (-10)) / 1 = 20 with the default fields.
    int iMicroSeekMax = calcMicroSeekMax();
    SeekBar microSbHandsFree = (SeekBar) findViewById(R.id.micro_handsfree_sb);
    microHandsfreeValueFloat = BravotoSDKManager.Companion.getInstance(this).getMicroHandsFree();
    microSbHandsFree.setMax(iMicroSeekMax);
    // A stored 2.5 gives (2.5 + 10) / 1 = 12.5, cut to position 12 by the cast in
    // calcMicroSeekValue.
    microSbHandsFree.setProgress(calcMicroSeekValue(microHandsfreeValueFloat));
    microSbHandsFree.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // just in case the user input value is out of scope for seekBar
        microHandsfreeValueFloat = calcMicroIntPreferenceValue(progress);
        // Progress 12 maps back to 12 * 1 - 10 = 2, so once the bar moves the stored value is
        // always a whole number.
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setMicroHandsFree(microHandsfreeValueFloat);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    SeekBar microSbHeadset = (SeekBar) findViewById(R.id.micro_headset_sb);
    microHeadsetValueFloat = BravotoSDKManager.Companion.getInstance(this).getMicroHeadset();
    microSbHeadset.setMax(iMicroSeekMax);
    microSbHeadset.setProgress(calcMicroSeekValue(microHeadsetValueFloat));
    microSbHeadset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // just in case the user input value is out of scope for seekbar
        microHeadsetValueFloat = calcMicroIntPreferenceValue(progress);
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setMicroHeadset(microHeadsetValueFloat);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Headset microphone bar is locked and its row dimmed when smallScreen is set; the hands-free
    // bar stays usable.
    microSbHeadset.setEnabled(!smallScreen);
    RelativeLayout headsetLayout = (RelativeLayout) findViewById(R.id.headset_layout);
    headsetLayout.setAlpha(smallScreen ? 0.3f : 1.0f);

    // Both video bars share this maximum, 3 with the default fields.
    int iVideoSeekMax = calcVideoSeekMax();
    SeekBar videoSbHandsFree = (SeekBar) findViewById(R.id.video_handsfree_sb);
    final TextView videoHandsFreeTw = (TextView) findViewById(R.id.value_hf_tw);
    videoSbHandsFree.bringToFront();
    // The stored Wi-Fi quality is turned into an index 0..3 first, and that index both positions
    // the bar and picks its label.
    videoWifiValueInt = getQualityIndex(BravotoSDKManager.Companion.getInstance(this).getVideoQualityWifi());
    videoHandsFreeTw.setText(updateVideoSeekBarText(videoWifiValueInt));
    videoSbHandsFree.setMax(iVideoSeekMax);
    videoSbHandsFree.setProgress(calcVideoSeekValue(videoWifiValueInt));
    videoSbHandsFree.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each move turns the index back into a stored quality value, saves it, refreshes the
        // label and calls updateCall. Example: progress 2 gives index 2, stored as 512 and
        // labelled medium.
        videoWifiValueInt = calcVideoIntPreferenceValue(progress);
        int id = setQualityIndex(videoWifiValueInt);
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setVideoQualityWifi(id);
        videoHandsFreeTw.setText(updateVideoSeekBarText(videoWifiValueInt));
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).updateCall();
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    SeekBar videoSbHeadset = (SeekBar) findViewById(R.id.video_headset_sb);
    final TextView videoHeadsetTw = (TextView) findViewById(R.id.value_hs_tw);
    videoSbHeadset.bringToFront();
    // Same flow as the Wi-Fi bar, but for the 3G quality value.
    video3GValueInt = getQualityIndex(BravotoSDKManager.Companion.getInstance(this).getVideoQuality3G());
    videoHeadsetTw.setText(updateVideoSeekBarText(video3GValueInt));
    videoSbHeadset.setMax(iVideoSeekMax);
    videoSbHeadset.setProgress(calcVideoSeekValue(video3GValueInt));
    videoSbHeadset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        video3GValueInt = calcVideoIntPreferenceValue(progress);
        int id = setQualityIndex(video3GValueInt);
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setVideoQuality3G(id);
        videoHeadsetTw.setText(updateVideoSeekBarText(video3GValueInt));
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).updateCall();
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    LinearLayout cluf = (LinearLayout) findViewById(R.id.show_cluf_layout);
    cluf.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Opens the agreement screen with CLUF_ACCEPTED set to true.
        Intent i = new Intent(ConfigurationActivity.this, ClufActivity.class);
        i.putExtra("CLUF_ACCEPTED", true);
        startActivity(i);
      }
    });

    LinearLayout gdpr = (LinearLayout) findViewById(R.id.change_data_layout);
    gdpr.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Builds a plain-text send Intent and shows a chooser so the user picks the mail app; the
        // subject carries the license email from the manager.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL,
            new String[] {
                "privacidad@acme.example"
            });
        intent.putExtra(Intent.EXTRA_SUBJECT,
            String.format("ACME call divert license user data %s", BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).getLicenseEmail()));
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
      }
    });

    CheckBox ecoCancelEnabled = (CheckBox) findViewById(R.id.ecocancelcb);
    ecoCancelEnabled.setChecked(BravotoSDKManager.Companion.getInstance(this).isEcoCancellationEnabled());
    // Each change saves the flag, then enables or disables the delay and tail bars and recolors
    // their labels. Because this fires only on a change, the initial state is applied separately
    // below.
    ecoCancelEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setEcoCancellationEnabled(isChecked);
        ((SeekBar) findViewById(R.id.ecodelay_sb)).setEnabled(isChecked);
        ((SeekBar) findViewById(R.id.ecotail_sb)).setEnabled(isChecked);
        TextView twDelay = (TextView) findViewById(R.id.ecodelay_tw);
        TextView twTail = (TextView) findViewById(R.id.ecotail_tw);
        twDelay.setTextColor(isChecked ? getResources().getColor(R.color.configuration_enabled) : getResources().getColor(R.color.configuration_disabled));
        twTail.setTextColor(isChecked ? getResources().getColor(R.color.configuration_enabled) : getResources().getColor(R.color.configuration_disabled));
      }
    });

    // Initial label colors follow the restored check state, matching what the listener would set.
    TextView twDelay = (TextView) findViewById(R.id.ecodelay_tw);
    TextView twTail = (TextView) findViewById(R.id.ecotail_tw);
    twDelay.setTextColor(ecoCancelEnabled.isChecked() ? getResources().getColor(R.color.configuration_enabled) : getResources().getColor(R.color.configuration_disabled));
    twTail.setTextColor(ecoCancelEnabled.isChecked() ? getResources().getColor(R.color.configuration_enabled) : getResources().getColor(R.color.configuration_disabled));

    SeekBar ecoSbDelay = (SeekBar) findViewById(R.id.ecodelay_sb);
    ecoSbDelay.setEnabled(ecoCancelEnabled.isChecked());
    // Example: a stored delay of 275 gives (275 - 0) / 50 = 5, so the bar shows position 5.
    ecoDelayValueInt = BravotoSDKManager.Companion.getInstance(this).getEcoCancellationDelay();
    ecoSbDelay.setMax(calEcoDelayMax());
    ecoSbDelay.setProgress(calcEcoDelaySeekValue(ecoDelayValueInt));
    ecoSbDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // just in case the user input value is out of scope for seekBar
        ecoDelayValueInt = calcEcoDelayIntPreferenceValue(progress);
        // Progress 5 stores 5 * 50 + 0 = 250; a stored value between steps, such as 275, only
        // becomes 250 once the bar moves.
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setEcoCancellationDelay(ecoDelayValueInt);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    SeekBar ecoSbTail = (SeekBar) findViewById(R.id.ecotail_sb);
    ecoSbTail.setEnabled(ecoCancelEnabled.isChecked());
    // Example: a stored tail of 100 gives (100 - 10) / 10 = 9; the top position 49 stores 49 * 10
    // + 10 = 500.
    ecoTailValueInt = BravotoSDKManager.Companion.getInstance(this).getEcoCancellationTailLength();
    ecoSbTail.setMax(calEcoTailMax());
    ecoSbTail.setProgress(calcEcoTailSeekValue(ecoTailValueInt));
    ecoSbTail.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // just in case the user input value is out of scope for seekBar
        ecoTailValueInt = calcEcoTailIntPreferenceValue(progress);
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setEcoCancellationTailLength(ecoTailValueInt);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    CheckBox noiseGateEnabled = (CheckBox) findViewById(R.id.noisegate_cb);
    noiseGateEnabled.setChecked(BravotoSDKManager.Companion.getInstance(this).isNoiseGateEnabled());
    // Saves the noise gate flag, then enables or disables its bar and recolors the threshold
    // label; the initial state is applied below.
    noiseGateEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setNoiseGateEnabled(isChecked);
        ((SeekBar) findViewById(R.id.noise_sb)).setEnabled(isChecked);
        TextView twNoiseThreshold = (TextView) findViewById(R.id.noisethreshold_tw);
        twNoiseThreshold.setTextColor(
            isChecked ? getResources().getColor(R.color.configuration_enabled) : getResources().getColor(R.color.configuration_disabled));
      }
    });

    TextView twNoiseThreshold = (TextView) findViewById(R.id.noisethreshold_tw);
    twNoiseThreshold.setTextColor(noiseGateEnabled.isChecked() ? getResources().getColor(R.color.configuration_enabled)
        : getResources().getColor(R.color.configuration_disabled));

    SeekBar noiseSb = (SeekBar) findViewById(R.id.noise_sb);
    noiseSb.setEnabled(noiseGateEnabled.isChecked());
    // The stored threshold is a small float; calcNoiseSeekValue scales it by 1000, so about 0.05
    // lands near position 49.
    noiseThresHoldValueFloat = BravotoSDKManager.Companion.getInstance(this).getNoiseGateValue();
    noiseSb.setMax(calcNoiseSeekMax());
    noiseSb.setProgress(calcNoiseSeekValue(noiseThresHoldValueFloat));
    noiseSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // just in case the user input value is out of scope for seekBar
        noiseThresHoldValueFloat = calcNoiseFloatPreferenceValue(progress);
        // Progress 49 stores (49 * 1 + 1) / 1000 = 0.05.
        BravotoSDKManager.Companion.getInstance(ConfigurationActivity.this).setNoiseGateValue(noiseThresHoldValueFloat);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    TextView versionTw = (TextView) findViewById(R.id.versionTw);
    // Reads this app's own package info for the version label; if that fails, the label is blanked
    // and a warning is logged under the PackageInfo tag.
    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
      versionTw.setText(String.format("%s: %s", ConfigurationActivity.this.getString(R.string.version), info.versionName));
    } catch (Exception e) {
      versionTw.setText("");
      Log.w("PackageInfo", e);
    }
  }

  /**
   * (500 - 10) / 10 = 49. Integer division drops any remainder if the range is not a multiple of
   * the step.
   */
  private int calEcoTailMax() {
    return (iEcoTailMax - iEcoTailMin) / iEcoTailSteps;
  }

  /**
   * Inverse of calcEcoTailSeekValue. Only the upper bound is clamped, because progress is never
   * negative, so the smallest result is the min.
   */
  private int calcEcoTailIntPreferenceValue(int value) {
    int res = (value * iEcoTailSteps) + iEcoTailMin;
    return (res > iEcoTailMax ? iEcoTailMax : res);
  }

  /**
   * Integer division cuts toward zero: 105 gives 9, the same as 100. A value below the min gives a
   * negative position, which SeekBar clamps to 0.
   */
  private int calcEcoTailSeekValue(int value) {
    return (value - iEcoTailMin) / iEcoTailSteps;
  }

  /**
   * Progress 20 gives 20 * 50 + 0 = 1000; anything higher is held at 1000.
   */
  private int calcEcoDelayIntPreferenceValue(int value) {
    int res = (value * iEcoDelaySteps) + iEcoDelayMin;
    return (res > iEcoDelayMax ? iEcoDelayMax : res);
  }

  /**
   * Example: 275 / 50 = 5, so values between steps snap down to the lower position.
   */
  private int calcEcoDelaySeekValue(int value) {
    return (value - iEcoDelayMin) / iEcoDelaySteps;
  }

  /**
   * (1000 - 0) / 50 = 20.
   */
  private int calEcoDelayMax() {
    return (iEcoDelayMax - iEcoDelayMin) / iEcoDelaySteps;
  }

  /**
   * The result is in thousandths: progress 0 gives 1 / 1000 = 0.001, and progress 99 gives 100 /
   * 1000 = 0.1.
   */
  private float calcNoiseFloatPreferenceValue(int value) {
    float res = (value * iNoiseSteps) + iNoiseMin;
    return ((res > iNoiseMax ? iNoiseMax : res) / 1000.0f);
  }

  /**
   * Scales the stored threshold by 1000 before removing the offset; the cast then cuts the float
   * result toward zero.
   */
  private int calcNoiseSeekValue(float value) {
    return (int) ((value * 1000.0f - iNoiseMin) / iNoiseSteps);
  }

  /**
   * (100 - 1) / 1 = 99.
   */
  private int calcNoiseSeekMax() {
    return (iNoiseMax - iNoiseMin) / iNoiseSteps;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 1234 is handled here. If the license screen returns a notification extra, the
    // configuration is refreshed and the notification is forwarded to this screen's caller; the
    // screen finishes in either case, whatever the result code.
    switch (requestCode) {
      // request code used when opening the license screen
      case 1234:
        if (data != null && data.hasExtra(NotificationObject.Companion.getNOTIFICATION_KEY())) {
          NotificationObject
              notificationObject = NotificationObject.Companion.fromBundle(data.getBundleExtra(NotificationObject.Companion.getNOTIFICATION_KEY()));
          BravotoSDKManager.Companion.getInstance(this).updateConfigurationValues();

          Intent i = new Intent();
          i.putExtra(NotificationObject.Companion.getNOTIFICATION_KEY(), notificationObject.toBundle());
          setResult(RESULT_OK, i);
        }
        this.finish();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  /**
   * Saves configuration to the SDK on back, as the toolbar arrow does.
   */
  @Override public void onBackPressed() {
    super.onBackPressed();
    BravotoSDKManager.Companion.getInstance(this).updateConfigurationValues();
    finish();
  }

  /**
   * OK opens the license screen with request code 1234, which onActivityResult handles. Cancel, or
   * a tap outside since the dialog is cancelable, just dismisses it.
   */
  private void doShowLicenseAlert() {
    AlertDialog.Builder confirmdialog = new AlertDialog.Builder(this);
    confirmdialog.setTitle(getString(R.string.configuration_license_alert_title));
    confirmdialog.setMessage(getString(R.string.configuration_license_alert_message));
    confirmdialog.setCancelable(true);
    confirmdialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(ConfigurationActivity.this, LicenseActivity.class);
        startActivityForResult(intent, 1234);
      }
    });
    confirmdialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    confirmdialog.show();
  }

  /**
   * Uses the content view's window token so the keyboard hides whichever field has focus; a null
   * manager is skipped.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }
  }

  /**
   * (10 - (-10)) / 1 = 20 positions above zero.
   */
  private int calcMicroSeekMax() {
    return (iMicroMax - iMicroMin) / iMicroSteps;
  }

  /**
   * The cast cuts toward zero: 2.5 gives 12, and -10.5 gives -0.5, which becomes 0.
   */
  private int calcMicroSeekValue(float value) {
    return (int) ((value - iMicroMin) / iMicroSteps);
  }

  /**
   * Progress 20 gives 20 - 10 = 10; results above iMicroMax are held at 10.
   */
  private int calcMicroIntPreferenceValue(int value) {
    int res = (value * iMicroSteps) + iMicroMin;
    return (res > iMicroMax ? iMicroMax : res);
  }

  /**
   * (3 - 0) / 1 = 3, one position per quality index.
   */
  private int calcVideoSeekMax() {
    return (iVideoMax - iVideoMin) / iVideoSteps;
  }

  /**
   * With min 0 and step 1, the index is used as the position unchanged.
   */
  private int calcVideoSeekValue(int value) {
    return (value - iVideoMin) / iVideoSteps;
  }

  /**
   * With the default fields, this returns the progress as the index, capped at 3.
   */
  private int calcVideoIntPreferenceValue(int value) {
    int res = (value * iVideoSteps) + iVideoMin;
    return (res > iVideoMax ? iVideoMax : res);
  }

  /**
   * Label for indices 0..3; any other value leaves the label blank.
   */
  private String updateVideoSeekBarText(int value) {
    String seekBarText = "";
    switch (value) {
      case 0:
        seekBarText = getString(R.string.configuration_value_off);
        break;
      case 1:
        seekBarText = getString(R.string.configuration_value_low);
        break;
      case 2:
        seekBarText = getString(R.string.configuration_value_medium);
        break;
      case 3:
        seekBarText = getString(R.string.configuration_value_high);
        break;
    }
    return seekBarText;
  }

  /**
   * Saves configuration, then passes the call notification back as this screen's result and
   * closes, as onActivityResult does for a notification from the license screen.
   */
  @Override public void openCall(NotificationObject notification) {
    BravotoSDKManager.Companion.getInstance(this).updateConfigurationValues();

    Intent i = new Intent();
    i.putExtra(NotificationObject.Companion.getNOTIFICATION_KEY(), notification.toBundle());
    setResult(RESULT_OK, i);
    finish();
  }

  // maps a stored video quality value to its seek bar index
  private int getQualityIndex(int quality) {
    // Unknown stored values fall back to index 0, so for example 300 shows as off; moving the bar
    // then replaces it with one of the four known values.
    switch (quality) {
      case 0:
        return 0;
      case 256:
        return 1;
      case 512:
        return 2;
      case 1024:
        return 3;
      default:
        return 0;
    }
  }

  // maps a seek bar index to the stored video quality value
  private int setQualityIndex(int quality) {
    // Inverse of getQualityIndex: index 2 gives 512, which maps back to 2. Any index outside 0..3
    // yields 0.
    switch (quality) {
      case 0:
        return 0;
      case 1:
        return 256;
      case 2:
        return 512;
      case 3:
        return 1024;
      default:
        return 0;
    }
  }

}
