/*
 * Builds the pairing dialogs and sends the pairing commands to WXStarService as startService
 * intents. showPassword is shared by first pairing, wrong-password retries and password changes; a
 * PasswordCallback lets each caller choose what save and cancel do, and the returned dialog lets
 * the caller dismiss it later. showForgetSystemCopy and openWifiSettings lead to the system Wi-Fi
 * screen, while sendPair, sendDecline and sendForget each wrap one service action with its extras.
 */
package de.ralsafen.wxstar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.ralsafen.wxstar.model.WifiCredentials;
import de.ralsafen.wxstar.service.WXStarService;

/**
 * Wi-Fi pairing dialogs and the service commands behind them.
 */
final class WifiDialogs {
    private WifiDialogs() {
    }

    private static final int DIALOG_THEME = AlertDialog.THEME_DEVICE_DEFAULT_DARK;

    /**
     * A password dialog with a show toggle, shared by pairing and changing the
     * password. Non-dismissible: the choice has to be made. An invalid password
     * keeps the dialog open.
     */
    static AlertDialog showPassword(final Activity activity, int title, String message, int negativeText,
                                    final PasswordCallback callback) {
        // 20dp is converted to pixels for the screen density; the top gets half of it and the
        // bottom none.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f,
                activity.getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);

        final EditText password = new EditText(activity);
        password.setHint(R.string.wifi_password_hint);
        password.setSingleLine(true);
        // Starts masked; the checkbox below switches only the password variation bit.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(password);

        CheckBox show = new CheckBox(activity);
        show.setText(R.string.wifi_show_password);
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same field, same letters; only the rendering toggles.
                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Moves the cursor to the end of the typed text after the input type change.
                password.setSelection(password.getText().length());
            }
        });
        content.addView(show);

        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can. The
        // positive listener is null here and set after show.
        final AlertDialog dialog = new AlertDialog.Builder(activity, DIALOG_THEME)
                .setTitle(title)
                .setMessage(message)
                .setView(content)
                .setCancelable(false)
                .setPositiveButton(R.string.wifi_save, null)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        callback.onCancel();
                    }
                })
                .create();

        dialog.show();
        // The button exists only after show(); a listener set directly on it replaces the
        // builder's auto-dismiss, so a password rejected by isValidPsk leaves the dialog open with
        // an error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String psk = password.getText().toString();
                if (!WifiCredentials.isValidPsk(psk)) {
                    password.setError(activity.getString(R.string.wifi_password_invalid));
                    return;
                }
                // onSave receives only passwords that passed the check, and the dialog closes
                // after the callback returns.
                callback.onSave(psk);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Offers to open the system Wi-Fi settings, where the system's copy of the
     * network can be forgotten.
     */
    static AlertDialog showForgetSystemCopy(final Activity activity, String ssid) {
        // The negative button only dismisses; nothing is sent to the service from this dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity, DIALOG_THEME)
                .setTitle(R.string.wifi_forget_title)
                .setMessage(activity.getString(R.string.wifi_forget_message, ssid))
                .setPositiveButton(R.string.wifi_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openWifiSettings(activity);
                    }
                })
                .setNegativeButton(R.string.wifi_later, null)
                .create();
        dialog.show();
        return dialog;
    }

    static void openWifiSettings(Activity activity) {
        // If no activity handles the Wi-Fi settings action, the general wireless settings screen
        // is opened instead.
        try {
            Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(settings);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Sends the SSID and password under the WIFI_PAIR action as the wifiSsid and wifiPassword
     * extras.
     */
    static void sendPair(Context context, String ssid, String password) {
        Intent pair = new Intent(context, WXStarService.class);
        pair.setAction("de.ralsafen.wxstar.WIFI_PAIR");
        pair.putExtra("wifiSsid", ssid);
        pair.putExtra("wifiPassword", password);
        context.startService(pair);
    }

    /**
     * Carries only the SSID of the declined prompt.
     */
    static void sendDecline(Context context, String ssid) {
        Intent decline = new Intent(context, WXStarService.class);
        decline.setAction("de.ralsafen.wxstar.WIFI_DECLINE");
        decline.putExtra("wifiSsid", ssid);
        context.startService(decline);
    }

    /**
     * Carries no extras; the intent names no network.
     */
    static void sendForget(Context context) {
        Intent forget = new Intent(context, WXStarService.class);
        forget.setAction("de.ralsafen.wxstar.WIFI_FORGET");
        context.startService(forget);
    }

    /**
     * onSave is called only with a password that passed isValidPsk; onCancel only from the
     * negative button, since the dialog cannot be cancelled otherwise.
     */
    interface PasswordCallback {
        void onSave(String psk);

        void onCancel();
    }
}
