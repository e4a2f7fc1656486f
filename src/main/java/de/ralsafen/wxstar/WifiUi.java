/*
 * Turns the service's status intents into a coloured status line and into blocking prompt dialogs
 * for one activity. render reads wifiState and the SSID extras and chooses a label and colour;
 * showPrompt reads wifiPrompt and its SSID and keeps at most one prompt dialog open. The prompt
 * name plus SSID is remembered so repeated broadcasts of the same prompt do not reopen it; pause
 * clears both the dialog and that key, so the same prompt can appear again after the activity
 * resumes.
 */
package de.ralsafen.wxstar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.net.WifiReconnector;

/**
 * Shared renderer for the reconnector state and its blocking pair prompts.
 */
final class WifiUi {
    private final Activity activity;
    /**
     * The one prompt dialog this instance opened, or null.
     */
    private AlertDialog dialog;
    /**
     * Key "PROMPT:ssid" of the last prompt handled; empty means none.
     */
    private String shownPrompt = "";

    WifiUi(Activity activity) {
        this.activity = activity;
    }

    void pause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        shownPrompt = "";
    }

    void render(TextView toast, Intent status) {
        // Status intents without a wifiState extra leave the text and colour unchanged.
        if (!status.hasExtra("wifiState")) {
            return;
        }
        WifiReconnector.State state =
                WifiReconnector.State.valueOf(status.getStringExtra("wifiState"));
        String ssid = status.getStringExtra("wifiSsid");
        String paired = status.getStringExtra("wifiPairedSsid");
        String label;
        // Amber unless a case changes it: only a fresh paired connection turns green and only
        // AUTH_FAILED turns red.
        int colour = R.color.cockpit_amber;
        switch (state) {
            case CONNECTED_PAIRED:
                long silenceMs = status.getLongExtra("silenceMs", -1);
                float startDelay = status.getFloatExtra("startDelay",
                        WXStarConfig.DEFAULT_FALLBACK_START_DELAY);
                // Data counts as fresh when a silence time was sent (-1 means missing) and is at
                // most the start delay in milliseconds. Example: startDelay 5 gives 5000;
                // silenceMs 4200 is ok, 6000 shows no data.
                boolean ok = silenceMs >= 0 && silenceMs <= (long) (startDelay * 1000f);
                label = activity.getString(ok ? R.string.wifi_ok : R.string.wifi_no_data,
                        ssid.length() > 0 ? ssid : paired);
                colour = ok ? R.color.cockpit_green : R.color.cockpit_amber;
                break;
            case NOT_IN_RANGE:
                label = activity.getString(R.string.wifi_not_in_range, paired);
                break;
            case RECONNECTING:
                label = activity.getString(R.string.wifi_reconnecting, paired);
                break;
            case CONNECTED_OTHER:
                // An empty paired SSID means nothing is paired, so the unpaired text is used
                // instead of the other-network text.
                label = activity.getString(paired.length() == 0
                        ? R.string.wifi_connected_unpaired : R.string.wifi_other, ssid);
                break;
            case CONNECTED_HIDDEN:
                label = activity.getString(R.string.wifi_hidden);
                break;
            case AUTH_FAILED:
                label = activity.getString(R.string.wifi_auth_failed, paired);
                colour = R.color.cockpit_red;
                break;
            case WIFI_OFF:
                label = activity.getString(R.string.wifi_off);
                break;
            case CONNECTING:
                label = activity.getString(R.string.wifi_connecting);
                break;
            case LOCATION_REQUIRED:
                label = activity.getString(R.string.wifi_location_required);
                break;
            // Any state not listed above shows the not-connected text.
            default:
                label = activity.getString(R.string.wifi_not_connected);
        }
        toast.setText(label);
        toast.setTextColor(activity.getResources().getColor(colour));
    }

    void showPrompt(Intent status) {
        if (!status.hasExtra("wifiPrompt")) {
            return;
        }
        WifiReconnector.Prompt prompt =
                WifiReconnector.Prompt.valueOf(status.getStringExtra("wifiPrompt"));
        final String ssid = status.getStringExtra("wifiPromptSsid");
        String key = prompt.name() + ":" + ssid;
        // Example: PAIR for "Home" gives "PAIR:Home"; a repeat returns here, but WRONG_PASSWORD
        // for "Home" is a new key.
        if (key.equals(shownPrompt)) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Any other prompt value still records its key and closes the previous dialog but opens
        // nothing.
        shownPrompt = key;
        if (prompt == WifiReconnector.Prompt.FORGET_SYSTEM_COPY) {
            dialog = WifiDialogs.showForgetSystemCopy(activity, ssid);
            return;
        }
        boolean wrong = prompt == WifiReconnector.Prompt.WRONG_PASSWORD;
        if (prompt != WifiReconnector.Prompt.PAIR && prompt != WifiReconnector.Prompt.WRONG_PASSWORD) {
            return;
        }
        // Choosing not now sends a decline for this SSID, unlike the settings screen's change
        // dialog, whose cancel sends nothing.
        dialog = WifiDialogs.showPassword(activity,
                wrong ? R.string.wifi_wrong_password_title : R.string.wifi_pair_title,
                activity.getString(wrong ? R.string.wifi_wrong_password_message
                        : R.string.wifi_pair_message, ssid),
                R.string.wifi_not_now, new WifiDialogs.PasswordCallback() {
                    @Override
                    public void onSave(String password) {
                        WifiDialogs.sendPair(activity, ssid, password);
                    }

                    @Override
                    public void onCancel() {
                        WifiDialogs.sendDecline(activity, ssid);
                    }
                });
    }
}
