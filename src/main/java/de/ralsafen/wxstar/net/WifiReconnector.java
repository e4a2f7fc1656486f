/*
 * Keeps the device joined to one paired Wi-Fi network: it saves that network from stored
 * credentials into the system's saved networks, then scans and reconnects when the network is
 * visible and no other Wi-Fi is active. start registers a broadcast receiver and begins a
 * 30-second tick on the main looper, and stop undoes both. Scan broadcasts and ticks feed
 * evaluateScanResults, which limits attempts per visible spell and hands off to connectNow.
 * Supplicant errors feed handleAuthError, which pauses reconnects and raises a password prompt.
 * onWXStarData lets arriving data confirm a fresh pairing or, on an unpaired network, drop the old
 * pairing and then pair or prompt for the new one, while the UI reads the results through
 * getState, getPrompt, getPromptSsid and getDetail.
 */
package de.ralsafen.wxstar.net;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import de.ralsafen.wxstar.model.WifiCredentials;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Watches for the paired WXStar Wi-Fi network and reconnects to it when it
 * comes back in range.
 *
 * The paired network is saved to the device's networks with the credentials
 * entered during pairing, and reconnects are started from here.
 *
 * Timing rules:
 * - never connect while another Wi-Fi is active,
 * - connect only when the paired network is visible in the scan results,
 * - per "visible spell" at most five connect attempts with at least 15 s in
 *   between, then a 2 min pause,
 * - while not on the paired network, a scan is requested every 30 s.
 *
 * A rejected password (authentication error after a connect we started)
 * pauses all attempts and asks for the password again; reconnecting stops
 * until the user pairs again or forgets the network.
 */
public final class WifiReconnector {

    /**
     * TICK_MS sets both the self-rescheduling tick and the scan period. Attempts in one visible
     * spell are at least MIN_ATTEMPT_INTERVAL_MS apart, so the fifth comes no sooner than 60 s
     * after the first. After it, evaluateScanResults pauses for BACKOFF_MS.
     */
    private static final long TICK_MS = 30_000L;
    private static final long MIN_ATTEMPT_INTERVAL_MS = 15_000L;
    /**
     * An authentication error counts as caused by this class only within this many ms of the last
     * connectNow call, or inside the verify window.
     */
    private static final long AUTH_ERROR_WINDOW_MS = 30_000L;
    /**
     * After pairing, data must arrive on the paired network within this window, or tick reports
     * that none arrived.
     */
    private static final long VERIFY_WINDOW_MS = 60_000L;
    private static final int MAX_ATTEMPTS_BEFORE_BACKOFF = 5;
    private static final long BACKOFF_MS = 120_000L;

    /** SSID reported by Android when the network name is hidden from the app. */
    private static final String HIDDEN_SSID = "<unknown ssid>";

    /**
     * Derived fresh on each getState call from the live Wi-Fi info and the fields below; it is not
     * stored.
     */
    public enum State {
        WIFI_OFF, CONNECTED_PAIRED, CONNECTED_OTHER, CONNECTED_HIDDEN,
        CONNECTING, RECONNECTING, NOT_IN_RANGE, DISCONNECTED, AUTH_FAILED,
        LOCATION_REQUIRED
    }

    /**
     * Kept in prompt together with promptSsid. PAIR and WRONG_PASSWORD ask the user for a
     * password; FORGET_SYSTEM_COPY asks them to remove a system copy that makes saving fail.
     */
    public enum Prompt {
        NONE, PAIR, WRONG_PASSWORD, FORGET_SYSTEM_COPY
    }

    /**
     * Result of securityOf on a scan result's capability string; only OPEN and PSK networks can be
     * paired.
     */
    private enum Security { OPEN, PSK, UNSUPPORTED }

    private final Context context;
    private final WifiManager wifi;
    private final WifiCredentials credentials;
    /**
     * Main-looper handler, so the tick and data runnables run on the same thread as the broadcast
     * receiver.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * SSIDs whose pairing prompt was declined or whose pairing was forgotten; handleWXStarData
     * skips them. Held only in memory, so a new instance starts empty.
     */
    private final Set<String> declined = new HashSet<>();
    /**
     * SSIDs already reported as unsupported; Set.add returning false keeps the message from
     * repeating.
     */
    private final Set<String> unsupportedLogged = new HashSet<>();

    /**
     * Volatile so onWXStarData can check them on whatever thread calls it, before posting to the
     * main looper.
     */
    private volatile boolean running;
    private volatile boolean dataPending;

    /**
     * Read by the UI through the getters; clearPrompt resets prompt and promptSsid together.
     */
    private Prompt prompt = Prompt.NONE;
    private String promptSsid = "";
    private String detail = "";

    /**
     * Visible-spell bookkeeping. firstSeenAt is 0 while the paired network is not seen,
     * attemptsSinceSeen counts connects in this spell, backoffUntil ends a pause, and
     * lastAttemptAt is the time of the last connectNow.
     */
    private long firstSeenAt;
    private int attemptsSinceSeen;
    private boolean targetVisible;
    private long backoffUntil;
    private long lastAttemptAt;
    /**
     * authFailed blocks ensureNetwork and reconnects until a new pairing, a completed connection
     * to the paired network, or forget clears it.
     */
    private boolean authFailed;
    /**
     * verifyUntil is the end of the post-pairing window, or 0 when there is none.
     * verifyNeedsDisconnect holds verification off until the link drops once, so data from the old
     * connection cannot confirm the new password.
     */
    private long verifyUntil;
    private boolean verifyNeedsDisconnect;
    /**
     * lastSsid lets updateConnectedState act only on SSID changes; lastStatus lets status skip
     * repeated messages.
     */
    private String lastSsid = "";
    private String lastStatus = "";

    /**
     * Reposts itself every TICK_MS only while running, so stop breaks the chain by clearing
     * running and removing any pending post.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            tick();
            if (running) handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Clears dataPending before handling, so an onWXStarData call made during handling schedules
     * one more pass.
     */
    private final Runnable dataReceived = new Runnable() {
        @Override public void run() {
            dataPending = false;
            handleWXStarData();
        }
    };

    /**
     * Only scan results may start a reconnect here. Network changes update the connection
     * bookkeeping, and only supplicant events carrying an authentication error reach
     * handleAuthError.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                evaluateScanResults();
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                updateConnectedState();
                // While the system refuses to save the network, each network change retries; a
                // successful save in applyNetwork clears the prompt.
                if (prompt == Prompt.FORGET_SYSTEM_COPY) ensureNetwork();
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
                    && intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)
                    && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0)
                    == WifiManager.ERROR_AUTHENTICATING) {
                handleAuthError();
            }
        }
    };

    public WifiReconnector(Context context) {
        // The application context is kept so the receiver registration and WifiCredentials do not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        // wifi may be null; start then refuses to run, and pair, forget and getState check for it.
        this.wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.credentials = new WifiCredentials(this.context);
    }

    public void start() {
        // Repeated start calls are ignored, and with no WifiManager the monitor never runs, which
        // lets tick skip its own null check.
        if (running || wifi == null) return;
        running = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
        lastSsid = currentSsid();
        log("Wi-Fi monitor started; paired network: "
                + (credentials.isPaired() ? "'" + credentials.getSsid() + "'" : "none")
                + (lastSsid.length() > 0 ? ", current: '" + lastSsid + "'" : ", not connected"));
        // Runs the first tick right away instead of after TICK_MS.
        handler.post(ticker);
    }

    public void stop() {
        // Guarded by running, so unregisterReceiver is only called after a matching
        // registerReceiver.
        if (!running) return;
        running = false;
        dataPending = false;
        handler.removeCallbacks(ticker);
        // Drops a pending data post; dataPending was reset above, so a later start can accept data
        // again.
        handler.removeCallbacks(dataReceived);
        context.unregisterReceiver(receiver);
        log("Wi-Fi monitor stopped");
    }

    /**
     * Pair with a WXStar network and its Wi-Fi password: save the credentials,
     * add the network to the device's saved networks and try to connect.
     * A previously paired network with another name is removed; if the
     * paired network is already connected, it is disconnected once to verify
     * the saved password.
     */
    public void pair(String ssid, String password) {
        if (wifi == null || ssid == null || ssid.length() == 0) {
            setDetail("Cannot pair: Wi-Fi is unavailable or the network name is empty");
            return;
        }
        if (!hasLocationPermission()) {
            setDetail("Allow Location permission before pairing Wi-Fi");
            return;
        }
        // A null or empty password means an open network. A non-empty one must pass
        // WifiCredentials.isValidPsk; otherwise the user is asked again and nothing is saved.
        if (password != null && password.length() > 0 && !WifiCredentials.isValidPsk(password)) {
            prompt = Prompt.WRONG_PASSWORD;
            promptSsid = ssid;
            setDetail("Invalid WPA password format for '" + ssid + "'");
            return;
        }
        String previous = credentials.getSsid();
        int previousId = credentials.getNetworkId();
        boolean newNetwork = !ssid.equals(previous);
        // The previous saved network is removed only when the name changes; re-pairing the same
        // SSID keeps its entry, which applyNetwork updates. Example: with "A" paired under id 5,
        // pairing "B" removes id 5.
        if (newNetwork && previous.length() > 0) {
            if (previousId >= 0) {
                wifi.removeNetwork(previousId);
                wifi.saveConfiguration();
            }
            log("Discarded previous WXStar network '" + previous + "'");
        }
        credentials.save(ssid, password == null ? "" : password);
        // The stored id belonged to the old SSID, so it is reset, and applyNetwork then finds or
        // adds the entry for the new one.
        if (newNetwork) credentials.setNetworkId(-1);
        declined.remove(ssid);
        authFailed = false;
        // Clearing the spell, the backoff and the prompt gives the new credentials a fresh start.
        resetAttempts();
        clearPrompt();
        log((newNetwork ? "Paired WXStar network '" : "Updated password for '") + ssid + "'");
        if (applyNetwork()) {
            verifyUntil = System.currentTimeMillis() + VERIFY_WINDOW_MS;
            // Set before the disconnect below, so data still flowing on the old link does not
            // count as verification until updateConnectedState sees the link drop.
            verifyNeedsDisconnect = isConnectedToPaired();
            if (isConnectedToPaired()) {
                // Already on the network: disconnect once so the saved password gets tested.
                log("Disconnecting once to test the saved Wi-Fi password: "
                        + wifi.disconnect());
                connectNow("Connecting to '" + ssid + "' to verify");
            } else if (!isOnOtherWifi() && wifi.isWifiEnabled()) {
                connectNow("Connecting to '" + ssid + "' to verify");
            }
        }
    }

    /** Suppress the pairing prompt for this network until the service restarts. */
    public void declinePairing(String ssid) {
        if (ssid == null) return;
        // The SSID stays declined until this object is recreated. The prompt is cleared only if it
        // concerns this SSID and asks for a password.
        declined.add(ssid);
        if (ssid.equals(promptSsid)
                && (prompt == Prompt.PAIR || prompt == Prompt.WRONG_PASSWORD)) {
            clearPrompt();
        }
        log("Wi-Fi prompt for '" + ssid + "' postponed until the service restarts");
    }

    /** Drop the pairing completely (credentials and our saved network copy). */
    public void forget() {
        String ssid = credentials.getSsid();
        int networkId = credentials.getNetworkId();
        // The saved network is removed only when this class holds an id for it.
        if (wifi != null && networkId >= 0) {
            wifi.removeNetwork(networkId);
            wifi.saveConfiguration();
        }
        credentials.clear();
        authFailed = false;
        verifyUntil = 0;
        resetAttempts();
        clearPrompt();
        detail = "";
        if (ssid.length() > 0) {
            // Adding the SSID to declined keeps handleWXStarData from offering to pair it again
            // right after forgetting.
            declined.add(ssid);
            log("Forgot WXStar network '" + ssid + "'");
        }
    }

    /** Suspend/resume automatic reconnects (the pairing is kept either way). */
    public void setAutoReconnect(boolean autoReconnect) {
        credentials.setAutoReconnect(autoReconnect);
        // Clearing the backoff lets re-enabling try at once instead of waiting out a pause; the
        // immediate tick runs only while running.
        resetAttempts();
        setDetail("Automatic reconnect " + (autoReconnect ? "enabled" : "disabled"));
        if (autoReconnect && running) tick();
    }

    public State getState() {
        // Checks run in priority order: Wi-Fi off, location permission, a completed connection, an
        // association in progress, pairing, password, then visibility. Example: paired, password
        // rejected and out of range gives AUTH_FAILED, because authFailed is checked before
        // targetVisible.
        if (wifi == null || !wifi.isWifiEnabled()) return State.WIFI_OFF;
        if (!hasLocationPermission()) return State.LOCATION_REQUIRED;
        String ssid = currentSsid();
        if (ssid.length() > 0) {
            if (isConnectedToPaired()) return State.CONNECTED_PAIRED;
            if (HIDDEN_SSID.equals(ssid)) return State.CONNECTED_HIDDEN;
            return State.CONNECTED_OTHER;
        }
        if (isConnecting()) return State.CONNECTING;
        if (!credentials.isPaired()) return State.DISCONNECTED;
        if (authFailed) return State.AUTH_FAILED;
        if (!targetVisible) return State.NOT_IN_RANGE;
        // Paired and visible but not connected reports RECONNECTING only when automatic reconnect
        // is on.
        return credentials.isAutoReconnect() ? State.RECONNECTING : State.DISCONNECTED;
    }

    public String getCurrentSsid() {
        String ssid = currentSsid();
        // The hidden-name placeholder is returned as empty, so callers never see it.
        return HIDDEN_SSID.equals(ssid) ? "" : ssid;
    }

    public String getPairedSsid() {
        return credentials.getSsid();
    }

    public Prompt getPrompt() { return prompt; }

    public String getPromptSsid() { return promptSsid; }

    public String getDetail() { return detail; }

    /**
     * Called when WXStar data arrived.  Verifies fresh credentials, or, on a
     * network other than the paired one, discards the old credentials and
     * pairs or asks for the password of the current network.
     */
    public void onWXStarData() {
        // May be called often; dataPending folds any calls made before the posted handling runs
        // into one.
        if (!running || dataPending) return;
        dataPending = true;
        handler.post(dataReceived);
    }

    private void handleWXStarData() {
        if (!running) return;
        String ssid = currentSsid();
        // There is no name to act on when disconnected or when the name is hidden.
        if (ssid.length() == 0 || HIDDEN_SSID.equals(ssid)) return;
        if (isConnectedToPaired()) {
            // On the paired network, data ends a running verify window unless the one-time
            // disconnect after pairing is still pending.
            if (verifyUntil != 0 && !verifyNeedsDisconnect) {
                verifyUntil = 0;
                setDetail("Pairing verified: WXStar data on '" + ssid + "'");
            }
            if (prompt == Prompt.WRONG_PASSWORD) clearPrompt();
        } else if (!declined.contains(ssid)
                && !(prompt == Prompt.PAIR && ssid.equals(promptSsid))) {
            // Reached on an unpaired network that was not declined and has no open PAIR prompt.
            // The old pairing is dropped first and its saved entry removed, so the new network
            // replaces it.
            if (credentials.isPaired()) {
                String previous = credentials.getSsid();
                int previousId = credentials.getNetworkId();
                if (previousId >= 0) {
                    log("Removing previous app network '" + previous + "': "
                            + wifi.removeNetwork(previousId));
                    wifi.saveConfiguration();
                }
                credentials.clear();
                authFailed = false;
                verifyUntil = 0;
                resetAttempts();
                clearPrompt();
                log("WXStar found on '" + ssid + "'; discarded credentials for '"
                        + previous + "'");
            }
            // securityOf decides from the strongest scan result. Open networks are paired at once
            // with an empty password, PSK networks get a PAIR prompt, and any other type is
            // reported once per SSID.
            Security security = securityOf(ssid);
            if (security == Security.UNSUPPORTED) {
                if (unsupportedLogged.add(ssid)) {
                    setDetail("WXStar network '" + ssid
                            + "' uses an unsupported security type (only WPA/WPA2 and open)");
                }
            } else if (security == Security.OPEN) {
                log("WXStar data on open network '" + ssid + "'; pairing without password");
                pair(ssid, "");
            } else {
                prompt = Prompt.PAIR;
                promptSsid = ssid;
                log("WXStar data on '" + ssid + "'; asking for the Wi-Fi password");
            }
        }
    }

    private void tick() {
        // tick is only scheduled while running, and start requires a WifiManager, so wifi is
        // non-null here.
        if (!wifi.isWifiEnabled()) {
            status("Wi-Fi is switched off; leaving it alone");
            return;
        }
        if (!hasLocationPermission()) {
            status("Allow Location permission to monitor and reconnect Wi-Fi");
            return;
        }
        if (!credentials.isPaired()) {
            status("No WXStar network paired yet");
            return;
        }
        // Re-saves the network on each tick if the system lost it or gave it a new id.
        ensureNetwork();
        // Example: paired at t=0 gives verifyUntil 60 000. A tick at 90 000 with no confirmation
        // clears the window and reports the missing data.
        if (verifyUntil != 0 && System.currentTimeMillis() > verifyUntil) {
            verifyUntil = 0;
            setDetail("No WXStar data within " + (VERIFY_WINDOW_MS / 1000)
                    + " s after pairing '" + credentials.getSsid() + "'");
        }
        // Only the first matching branch reports a status, and only the last branch scans.
        if (isConnectedToPaired()) {
            status("Connected to '" + credentials.getSsid() + "'");
        } else if (isOnOtherWifi()) {
            status("On other Wi-Fi '" + currentSsid() + "'; backing off");
        } else if (!credentials.isAutoReconnect()) {
            status("Automatic reconnect is off");
        } else if (authFailed) {
            status("Paused: password for '" + credentials.getSsid() + "' was rejected");
        } else if (credentials.getNetworkId() >= 0) {
            boolean started = wifi.startScan();
            status(started
                    ? "Not on '" + credentials.getSsid() + "'; scanning every "
                            + (TICK_MS / 1000) + " s"
                    : "Not on '" + credentials.getSsid() + "'; scan request refused (throttled?)");
            // Evaluates the cached results now instead of waiting for the scan broadcast, so a
            // visible network can be tried on this tick.
            evaluateScanResults();
        }
    }

    /** Re-add the saved network if it is missing or its id changed. */
    private void ensureNetwork() {
        // Skipped while the password is rejected, so the rejected entry is not written back.
        if (!credentials.isPaired() || !hasLocationPermission() || authFailed) return;
        int networkId = credentials.getNetworkId();
        WifiConfiguration configured = findConfigured(credentials.getSsid());
        // Example: the stored id is 7, but the system now lists the SSID under id 9 or not at all.
        // applyNetwork then saves it again and stores the new id.
        if (networkId < 0 || configured == null || configured.networkId != networkId) {
            applyNetwork();
        }
    }

    /**
     * Save the paired network into the device's saved networks.
     * @return true if the network was saved.
     */
    private boolean applyNetwork() {
        String ssid = credentials.getSsid();
        if (ssid.length() == 0) return false;
        String psk;
        // A failed credentials read is treated like a rejected password: reconnects pause and the
        // user is asked to enter it again.
        try {
            psk = credentials.getPassword();
        } catch (IllegalStateException e) {
            authFailed = true;
            prompt = Prompt.WRONG_PASSWORD;
            promptSsid = ssid;
            setDetail(e.getMessage());
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        // An empty password means an open network with no key management; any other password uses
        // WPA-PSK.
        if (psk.length() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // A 64-digit hex string is used as a raw key without quotes; any other password is
            // quoted as a passphrase, as WifiConfiguration expects.
            config.preSharedKey = psk.matches("[0-9a-fA-F]{64}") ? psk : quote(psk);
        }
        // An existing entry with the same quoted SSID is updated under its own id rather than
        // added a second time.
        WifiConfiguration existing = findConfigured(ssid);
        int networkId;
        if (existing != null) {
            config.networkId = existing.networkId;
            networkId = wifi.updateNetwork(config);
        } else {
            networkId = wifi.addNetwork(config);
        }
        // A negative id means the system refused the add or update. The prompt and its message are
        // set only once per SSID, so retries from ticks and broadcasts do not repeat the detail.
        if (networkId < 0) {
            credentials.setNetworkId(-1);
            if (prompt != Prompt.FORGET_SYSTEM_COPY || !ssid.equals(promptSsid)) {
                prompt = Prompt.FORGET_SYSTEM_COPY;
                promptSsid = ssid;
                setDetail("Android refused to save '" + ssid
                        + "'; forget it in Android Wi-Fi settings");
            }
            return false;
        }
        wifi.saveConfiguration();
        // Logs only when the id changed, since ensureNetwork may call this on every tick.
        if (networkId != credentials.getNetworkId()) {
            log("Saved '" + ssid + "' as app network (id " + networkId + ")");
        }
        credentials.setNetworkId(networkId);
        // A save just succeeded after a refused one, so the prompt is cleared. If reconnects are
        // on and no Wi-Fi is active, a verified connect starts at once.
        if (prompt == Prompt.FORGET_SYSTEM_COPY) {
            clearPrompt();
            if (credentials.isAutoReconnect() && !isConnectedToPaired() && !isOnOtherWifi()) {
                verifyUntil = System.currentTimeMillis() + VERIFY_WINDOW_MS;
                verifyNeedsDisconnect = false;
                connectNow("Taking over '" + ssid + "'");
            }
        }
        return true;
    }

    private void evaluateScanResults() {
        // If any precondition fails, the target is also marked not visible, which getState reports
        // as NOT_IN_RANGE.
        if (!running || wifi == null || !credentials.isPaired()
                || !hasLocationPermission() || !wifi.isWifiEnabled()) {
            targetVisible = false;
            return;
        }
        String ssid = credentials.getSsid();
        ScanResult target = findScanResult(ssid);
        // Leaving range ends the visible spell. backoffUntil is not cleared, so a running pause
        // still applies if the network reappears soon.
        if (target == null) {
            if (firstSeenAt != 0) log("'" + ssid + "' no longer visible");
            targetVisible = false;
            firstSeenAt = 0;
            attemptsSinceSeen = 0;
            return;
        }
        // Visibility is recorded before the checks below, so getState sees it even when no attempt
        // is made.
        targetVisible = true;
        if (isConnectedToPaired() || isOnOtherWifi() || !credentials.isAutoReconnect()
                || authFailed || credentials.getNetworkId() < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (firstSeenAt == 0) {
            firstSeenAt = now;
            attemptsSinceSeen = 0;
            log("'" + ssid + "' visible (" + target.level + " dBm)");
        }
        // Waits during a backoff, while an association is in progress, or until
        // MIN_ATTEMPT_INTERVAL_MS has passed since the last attempt. lastAttemptAt starts at 0, so
        // the interval never holds back the first attempt.
        if (now < backoffUntil || isConnecting()
                || now - lastAttemptAt < MIN_ATTEMPT_INTERVAL_MS) {
            return;
        }
        attemptsSinceSeen++;
        connectNow("Reconnect attempt " + attemptsSinceSeen);
        // Example: the fifth attempt at time t sets backoffUntil to t + 120 000 and resets the
        // count, so a new run of five starts after the pause.
        if (attemptsSinceSeen >= MAX_ATTEMPTS_BEFORE_BACKOFF) {
            backoffUntil = now + BACKOFF_MS;
            attemptsSinceSeen = 0;
            log(MAX_ATTEMPTS_BEFORE_BACKOFF + " attempts without success; pausing "
                    + (BACKOFF_MS / 60_000) + " min");
        }
    }

    private void connectNow(String why) {
        int networkId = credentials.getNetworkId();
        if (networkId < 0) return;
        // Set before the calls, so handleAuthError measures its window from this attempt.
        lastAttemptAt = System.currentTimeMillis();
        boolean enabled = wifi.enableNetwork(networkId, true);
        boolean reconnect = wifi.reconnect();
        log(why + ": enableNetwork=" + enabled + ", reconnect=" + reconnect);
        // A refused enable drops the id, so evaluateScanResults and tick make no attempts until
        // ensureNetwork saves the network again.
        if (!enabled) credentials.setNetworkId(-1);
    }

    private void updateConnectedState() {
        String ssid = currentSsid();
        // Any disconnect completes the one-time disconnect after pairing, so later data on the
        // paired network can verify it.
        if (ssid.length() == 0) verifyNeedsDisconnect = false;
        if (ssid.equals(lastSsid)) return;
        String previous = lastSsid;
        lastSsid = ssid;
        if (ssid.length() == 0) {
            log("Wi-Fi disconnected from '" + previous + "'");
        } else if (!isConnectedToPaired()) {
            log("Wi-Fi connected to '" + ssid + "'");
        } else {
            // Example: visible since 42 s ago gives " 42 s after visible", and the detail becomes
            // "Last reconnect" with the clock time and "(42 s after visible)".
            String after = firstSeenAt == 0 ? ""
                    : " " + (System.currentTimeMillis() - firstSeenAt) / 1000 + " s after visible";
            log("Wi-Fi connected to WXStar network '" + ssid + "'" + after);
            if (firstSeenAt != 0) {
                detail = "Last reconnect "
                        + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                        + " (" + after.trim() + ")";
            }
            // A completed connection proves the password, so the auth pause and the password
            // prompt end, and the spell and backoff reset.
            authFailed = false;
            if (prompt == Prompt.WRONG_PASSWORD) clearPrompt();
            resetAttempts();
        }
    }

    private void handleAuthError() {
        if (!credentials.isPaired()) return;
        // Only password errors of the paired network count.
        WifiInfo info = wifi.getConnectionInfo();
        // The error is ignored when the connection info names another SSID or another saved id. An
        // empty or hidden name passes the SSID check, so the id check decides.
        if (info != null) {
            String ssid = unquote(info.getSSID());
            if (ssid.length() > 0 && !HIDDEN_SSID.equals(ssid)
                    && !credentials.getSsid().equals(ssid)) {
                return;
            }
            int networkId = info.getNetworkId();
            if (networkId >= 0 && credentials.getNetworkId() >= 0
                    && networkId != credentials.getNetworkId()) {
                return;
            }
        }
        long now = System.currentTimeMillis();
        // Errors count only within 30 s of connectNow or during the verify window, so an error
        // long after this class's last attempt is ignored.
        boolean fromOurAttempt = now - lastAttemptAt < AUTH_ERROR_WINDOW_MS
                || verifyUntil > now;
        // Only the first counted error raises the prompt; later ones change nothing while
        // authFailed is set.
        if (fromOurAttempt && !authFailed && !isOnOtherWifi()) {
            authFailed = true;
            prompt = Prompt.WRONG_PASSWORD;
            promptSsid = credentials.getSsid();
            setDetail("Password for '" + promptSsid + "' was rejected");
        }
    }

    private boolean hasLocationPermission() {
        // Below Android M no runtime check is made; from M on, either fine or coarse location
        // permission is enough.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private String currentSsid() {
        // Without location permission the name is not read, and the result is empty, as when not
        // connected.
        if (wifi == null || !hasLocationPermission()) return "";
        WifiInfo info = wifi.getConnectionInfo();
        // Only a completed supplicant state counts as connected, and the result can be the
        // hidden-name placeholder.
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                ? unquote(info.getSSID())
                : "";
    }

    private boolean isConnectedToPaired() {
        String paired = credentials.getSsid();
        if (paired.length() == 0) return false;
        String ssid = currentSsid();
        // With the name hidden, the connection counts as paired when its network id matches the
        // saved id.
        if (paired.equals(ssid)) return true;
        int networkId = credentials.getNetworkId();
        WifiInfo info = wifi.getConnectionInfo();
        return HIDDEN_SSID.equals(ssid) && networkId >= 0 && info != null
                && info.getNetworkId() == networkId;
    }

    private boolean isOnOtherWifi() {
        return currentSsid().length() > 0 && !isConnectedToPaired();
    }

    /**
     * The states from association through the key handshakes count as connecting. They hold off
     * new attempts and make getState report CONNECTING.
     */
    private boolean isConnecting() {
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null) return false;
        SupplicantState state = info.getSupplicantState();
        return state == SupplicantState.AUTHENTICATING
                || state == SupplicantState.ASSOCIATING
                || state == SupplicantState.ASSOCIATED
                || state == SupplicantState.FOUR_WAY_HANDSHAKE
                || state == SupplicantState.GROUP_HANDSHAKE;
    }

    private WifiConfiguration findConfigured(String ssid) {
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        if (configured == null) return null;
        // Saved configurations hold the SSID in quotes, so the lookup compares quoted forms; a
        // null list yields null.
        String quoted = quote(ssid);
        for (WifiConfiguration config : configured) {
            if (quoted.equals(config.SSID)) return config;
        }
        return null;
    }

    private ScanResult findScanResult(String ssid) {
        List<ScanResult> results = wifi.getScanResults();
        ScanResult best = null;
        if (results != null) {
            for (ScanResult result : results) {
                // Scan result SSIDs are compared unquoted, and among several access points with
                // that name the strongest level is kept.
                if (ssid.equals(result.SSID) && (best == null || result.level > best.level)) {
                    best = result;
                }
            }
        }
        return best;
    }

    private Security securityOf(String ssid) {
        ScanResult result = findScanResult(ssid);
        // Without a scan result or capabilities, the network is assumed to need a password, so the
        // user is asked for one.
        if (result == null || result.capabilities == null) return Security.PSK;
        String caps = result.capabilities;
        // PSK is checked first, so a capability string listing both PSK and SAE counts as PSK.
        if (caps.contains("PSK")) return Security.PSK;
        if (caps.contains("WEP") || caps.contains("SAE") || caps.contains("EAP")) {
            return Security.UNSUPPORTED;
        }
        // A string with none of these markers is treated as an open network.
        return Security.OPEN;
    }

    /**
     * Also clears backoffUntil, so every caller ends a running pause.
     */
    private void resetAttempts() {
        firstSeenAt = 0;
        attemptsSinceSeen = 0;
        backoffUntil = 0;
    }

    private void clearPrompt() {
        prompt = Prompt.NONE;
        promptSsid = "";
    }

    private static String quote(String ssid) {
        return "\"" + ssid + "\"";
    }

    private static String unquote(String ssid) {
        if (ssid == null) return "";
        // Strips exactly one pair of surrounding quotes. Example: "\"Home\"" becomes Home, while a
        // name without quotes, or a single quote character, is returned unchanged.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private void setDetail(String text) {
        detail = text;
        log(text);
    }

    /** Logs a status message only when it differs from the last one. */
    private void status(String text) {
        if (!text.equals(lastStatus)) {
            lastStatus = text;
            log(text);
        }
    }

    /**
     * Every message, including those from setDetail and status, goes through WifiEventLog.append
     * with the application context.
     */
    private void log(String text) {
        WifiEventLog.append(context, text);
    }
}
