/*
 * Builds the settings screen: five stepper rows that read and write WXStarConfig, and a Wi-Fi
 * pairing section that shows the stored credentials and sends each pairing change to WXStarService
 * as an intent. The service's STATUS broadcasts come back through statusReceiver, which re-reads
 * the credentials, hands the status to WifiUi for the coloured line and any pair prompt, and
 * copies the optional detail text. onResume registers that receiver, wakes the service with
 * APP_FOREGROUND and starts polling the event log every two seconds when the layout has a log
 * view. onPause undoes each of these, closes any open dialog and hides the password again, so
 * every pause leaves the screen masked.
 */
package de.ralsafen.wxstar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.model.WifiCredentials;
import de.ralsafen.wxstar.net.WifiEventLog;
import de.ralsafen.wxstar.service.WXStarService;

/**
 * Settings screen: stepper rows for the config values and the Wi-Fi pairing
 * management.
 */
public class SettingsActivity extends Activity {
    /**
     * The most recently displayed SSID. A different SSID is a different pairing
     * and must start with the password hidden again.
     */
    private String displayedSsid = "";
    /**
     * The password disclosure state for the visible pairing. Kept across status
     * updates, and reset on close and when the SSID identity changes.
     */
    private boolean passwordVisible;
    /**
     * Created once in onCreate before any Stepper, read by loadFromConfig and written only through
     * each Stepper's store.
     */
    private WXStarConfig config;
    private Switch wifiAutoReconnect;
    private TextView wifiNetworkText;
    private TextView wifiPasswordText;
    /**
     * Shared status text and reconnect prompt renderer.
     */
    private WifiUi wifiUi;
    /**
     * Pairing credentials; read again on every refresh.
     */
    private WifiCredentials wifiCredentials;
    /**
     * Set while the switch is updated from the stored state, so that change is
     * not sent back to the service.
     */
    private boolean applyingWifiState;
    private TextView wifiStatusText;
    private TextView wifiDetailText;
    private TextView wifiLogText;
    /**
     * The one open dialog, so a later status update cannot stack a second.
     */
    private AlertDialog settingsDialog;
    private Stepper startDelay;
    private Stepper maxDuration;
    private Stepper movingThreshold;
    private Stepper grace;
    private Stepper idleSuspendAfter;
    /**
     * Bound to the looper of the thread that constructs the activity, so wifiLogRefresher runs on
     * the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows are refreshed first so the pairing section matches the stored credentials
            // before the status line is drawn.
            refreshWifiSettings();
            wifiUi.render(wifiStatusText, intent);
            // Without a wifiDetail extra the detail text keeps its previous content, which may be
            // an error message set by refreshWifiSettings.
            if (intent.hasExtra("wifiDetail")) {
                wifiDetailText.setText(intent.getStringExtra("wifiDetail"));
            }
            // While a dialog from this screen is showing, the pair prompt is skipped so two
            // dialogs never stack; onPause nulls the field, so this check passes again after a
            // resume.
            if (settingsDialog == null || !settingsDialog.isShowing()) {
                wifiUi.showPrompt(intent);
            }
        }
    };
    private final Runnable wifiLogRefresher = new Runnable() {
        @Override
        public void run() {
            refreshWifiLog();
            // Reschedules itself every 2000 ms; the loop ends only when onPause removes the
            // callback.
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        config = new WXStarConfig(this);
        setupWifiSettings();

        // Step of 1, shown truncated to an int: a stored 3.0 displays as 3.
        startDelay = new Stepper(findViewById(R.id.row_start_delay),
                WXStarConfig.MIN_FALLBACK_START_DELAY, WXStarConfig.MAX_FALLBACK_START_DELAY, 1f) {
            @Override
            String format(float value) {
                return getString(R.string.setting_start_delay, (int) value);
            }

            @Override
            void store(float value) {
                config.setFallbackStartDelay(value);
            }
        };
        // Steps in 60s and shows value / 60 truncated, so a stored 1800 displays as 30 and 1830
        // would display as 30 too.
        maxDuration = new Stepper(findViewById(R.id.row_max_duration),
                WXStarConfig.MIN_FALLBACK_MAX_DURATION, WXStarConfig.MAX_FALLBACK_MAX_DURATION, 60f) {
            @Override
            String format(float value) {
                return getString(R.string.setting_max_duration, (int) (value / 60f));
            }

            @Override
            void store(float value) {
                config.setFallbackMaxDuration(value);
            }
        };
        movingThreshold = new Stepper(findViewById(R.id.row_moving_threshold),
                WXStarConfig.MIN_MOVING_THRESHOLD, WXStarConfig.MAX_MOVING_THRESHOLD, 1f) {
            @Override
            String format(float value) {
                // Zero gets its own text instead of the numbered one.
                return value == 0f ? getString(R.string.setting_moving_threshold_always)
                        : getString(R.string.setting_moving_threshold, (int) value);
            }

            @Override
            void store(float value) {
                config.setMovingThreshold(value);
            }
        };
        // Same 60 step and / 60 display as the max-duration row.
        grace = new Stepper(findViewById(R.id.row_grace),
                WXStarConfig.MIN_DECELERATION_GRACE, WXStarConfig.MAX_DECELERATION_GRACE, 60f) {
            @Override
            String format(float value) {
                return getString(R.string.setting_grace, (int) (value / 60f));
            }

            @Override
            void store(float value) {
                config.setDecelerationGrace(value);
            }
        };
        // Steps in 3600s and shows value / 3600: a stored 7200 displays as 2.
        idleSuspendAfter = new Stepper(findViewById(R.id.row_idle_suspend),
                WXStarConfig.MIN_IDLE_SUSPEND_AFTER, WXStarConfig.MAX_IDLE_SUSPEND_AFTER, 3600f) {
            @Override
            String format(float value) {
                return getString(R.string.setting_idle_suspend, (int) (value / 3600f));
            }

            @Override
            void store(float value) {
                config.setIdleSuspendAfter(value);
            }
        };

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetToDefaults only changes the stored values; loadFromConfig is needed for the
                // rows to show them, and setValue does not call store, so reloading writes nothing
                // back.
                config.resetToDefaults();
                loadFromConfig();
            }
        });

        wifiLogText = findViewById(R.id.wifi_log_text);
        // The log view may be absent from the layout; the clear button is wired, and onResume
        // polls, only when it exists.
        if (wifiLogText != null) {
            findViewById(R.id.wifi_log_clear_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WifiEventLog.clear(SettingsActivity.this);
                    refreshWifiLog();
                }
            });
        }
        ((TextView) findViewById(R.id.version_text)).setText(getString(R.string.app_version, appVersion()));
        // Runs after all five steppers exist, since it calls setValue on each.
        loadFromConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter statusFilter = new IntentFilter("de.ralsafen.wxstar.STATUS");
        // On API 33 and later the receiver must be registered with an export flag;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, statusFilter);
        }
        // Draws the stored pairing at once instead of waiting for the service's first broadcast.
        refreshWifiSettings();
        Intent wake = new Intent(this, WXStarService.class);
        wake.setAction("de.ralsafen.wxstar.APP_FOREGROUND");
        startService(wake);
        if (wifiLogText != null) {
            handler.post(wifiLogRefresher);
        }
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered before the dialogs close, so no status arriving during the
        // pause can open a new prompt.
        handler.removeCallbacks(wifiLogRefresher);
        unregisterReceiver(statusReceiver);
        wifiUi.pause();
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        // Masking happens before the final refresh, so the screen left behind shows the password
        // hidden.
        passwordVisible = false;
        refreshWifiSettings();
        super.onPause();
    }

    /**
     * Bind the pair-management actions. Every pairing change is sent to the
     * service as an intent.
     */
    private void setupWifiSettings() {
        // Must run in onCreate before onResume, because refreshWifiSettings and statusReceiver use
        // every field set here.
        wifiCredentials = new WifiCredentials(this);
        wifiUi = new WifiUi(this);
        wifiNetworkText = findViewById(R.id.wifi_network_text);
        wifiPasswordText = findViewById(R.id.wifi_password_text);
        wifiStatusText = findViewById(R.id.wifi_status_text);
        wifiDetailText = findViewById(R.id.wifi_detail_text);

        wifiAutoReconnect = findViewById(R.id.wifi_auto_reconnect_switch);
        wifiAutoReconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in refreshWifiSettings fires this listener; without the guard each
                // refresh would send the stored state back to the service as a new command.
                if (applyingWifiState) {
                    return;
                }
                Intent pause = new Intent(SettingsActivity.this, WXStarService.class);
                pause.setAction("de.ralsafen.wxstar.WIFI_AUTO_RECONNECT");
                pause.putExtra("enabled", isChecked);
                startService(pause);
            }
        });

        findViewById(R.id.wifi_show_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the flag; refreshWifiSettings re-reads the password and redraws the
                // row.
                passwordVisible = !passwordVisible;
                refreshWifiSettings();
            }
        });
        findViewById(R.id.wifi_change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String ssid = wifiCredentials.getSsid();
                // An empty SSID means there is no pairing to change, so the click does nothing.
                if (ssid.length() == 0) {
                    return;
                }
                // The SSID is captured at click time, so the new password is paired with that
                // network even if the stored pairing changes while the dialog is open; cancel
                // sends nothing.
                settingsDialog = WifiDialogs.showPassword(SettingsActivity.this,
                        R.string.wifi_change_password, getString(R.string.wifi_change_password_message, ssid),
                        R.string.wifi_cancel, new WifiDialogs.PasswordCallback() {
                            @Override
                            public void onSave(String password) {
                                WifiDialogs.sendPair(SettingsActivity.this, ssid, password);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
        findViewById(R.id.wifi_forget_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String ssid = wifiCredentials.getSsid();
                if (ssid.length() == 0) {
                    return;
                }
                // The null negative listener only dismisses; the forget command is sent only from
                // the positive button.
                settingsDialog = new AlertDialog.Builder(SettingsActivity.this,
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(R.string.wifi_forget)
                        .setMessage(getString(R.string.wifi_forget_confirm, ssid))
                        .setPositiveButton(R.string.wifi_forget, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WifiDialogs.sendForget(SettingsActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.wifi_cancel, null)
                        .show();
            }
        });
        findViewById(R.id.wifi_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiDialogs.openWifiSettings(SettingsActivity.this);
            }
        });
    }

    private void refreshWifiSettings() {
        // Reads every value from WifiCredentials on each call; this screen keeps only the
        // displayed SSID and the reveal flag. Example: paired, password "abc", hidden, shows
        // "********" with the reveal button enabled.
        boolean paired = wifiCredentials.isPaired();
        String ssid = wifiCredentials.getSsid();
        // A new SSID, including a change to or from empty, resets the reveal flag, so a newly
        // paired network never opens with its password shown.
        if (!ssid.equals(displayedSsid)) {
            displayedSsid = ssid;
            passwordVisible = false;
        }
        String password;
        boolean corrupt = false;
        wifiNetworkText.setText(paired ? getString(R.string.wifi_network, ssid)
                : getString(R.string.wifi_network_none));
        try {
            password = wifiCredentials.getPassword();
        } catch (IllegalStateException error) {
            password = "";
            corrupt = true;
            wifiDetailText.setText(error.getMessage());
        }
        wifiPasswordText.setText(getString(R.string.wifi_password_row,
                corrupt ? getString(R.string.wifi_password_damaged)
                : password.length() == 0 ? getString(R.string.wifi_password_none)
                        : (passwordVisible ? password : "********")));
        // The password row and the reveal button are hidden when unpaired; change and forget stay
        // visible but disabled.
        wifiPasswordText.setVisibility(paired ? View.VISIBLE : View.GONE);
        Button reveal = findViewById(R.id.wifi_show_password_button);
        reveal.setVisibility(paired ? View.VISIBLE : View.GONE);
        reveal.setEnabled(password.length() > 0);
        reveal.setText(passwordVisible ? R.string.wifi_hide : R.string.wifi_show);
        findViewById(R.id.wifi_change_password_button).setEnabled(paired);
        findViewById(R.id.wifi_forget_button).setEnabled(paired);
        // The flag is set only around setChecked, so the listener can tell stored-state updates
        // from user taps.
        applyingWifiState = true;
        wifiAutoReconnect.setChecked(wifiCredentials.isAutoReconnect());
        applyingWifiState = false;
    }

    private void refreshWifiLog() {
        String log = WifiEventLog.read(this);
        // An empty log shows a placeholder text instead of a blank view.
        wifiLogText.setText(log.length() == 0 ? getString(R.string.wifi_log_empty) : log);
    }

    private void loadFromConfig() {
        startDelay.setValue(config.getFallbackStartDelay());
        maxDuration.setValue(config.getFallbackMaxDuration());
        movingThreshold.setValue(config.getMovingThreshold());
        grace.setValue(config.getDecelerationGrace());
        idleSuspendAfter.setValue(config.getIdleSuspendAfter());
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used only when the package manager cannot find this app's own package.
            return "1.0";
        }
    }

    /**
     * One ±-row bound to a config setting, clamped to its range.
     */
    private abstract class Stepper {
        private final float min;
        private final float max;
        private final float step;
        private final TextView label;
        /**
         * Kept within [min, max] by setValue and change.
         */
        private float value;

        /**
         * Each row view must contain stepper_label, stepper_minus and stepper_plus; the row shows
         * nothing until setValue is first called.
         */
        Stepper(View row, float min, float max, float step) {
            this.min = min;
            this.max = max;
            this.step = step;
            label = row.findViewById(R.id.stepper_label);
            row.findViewById(R.id.stepper_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    change(-Stepper.this.step);
                }
            });
            row.findViewById(R.id.stepper_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    change(Stepper.this.step);
                }
            });
        }

        void setValue(float newValue) {
            // Clamps and redraws but never calls store, so loading or resetting does not write the
            // config again.
            value = clamp(newValue);
            label.setText(format(value));
        }

        private void change(float delta) {
            // A click at a bound clamps back to the same value and stores nothing. Example: max
            // 10, value 10, plus 1 gives 11, clamped to 10, equal, no write.
            float updated = clamp(value + delta);
            if (updated != value) {
                setValue(updated);
                store(updated);
            }
        }

        private float clamp(float candidate) {
            // Values below min become min and above max become max; in-range values pass
            // unchanged.
            return candidate < min ? min : (candidate > max ? max : candidate);
        }

        abstract String format(float value);

        abstract void store(float value);
    }
}
