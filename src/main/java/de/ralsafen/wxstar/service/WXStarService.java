/*
 * Keeps a background service that listens for GDL90 packets, tracks the receiver's identity and
 * the phone's GPS, and runs a fallback sender only during data gaps. Packets arrive on the
 * monitor's receive thread and are posted to the main-thread handler, so counters, timestamps and
 * device fields change on one thread. GPS fixes are passed straight on to the sender. A ticker
 * calls tick() once a second: it restarts a stopped monitor, cycles a silent GPS and invalidates a
 * stale fix, then calls update(). update() starts or stops the sender, may put the service to
 * sleep by stopping GPS and Wi-Fi, and broadcasts the status. onStartCommand applies the screen's
 * commands and then runs update() at once.
 */
package de.ralsafen.wxstar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import de.ralsafen.wxstar.R;
import de.ralsafen.wxstar.gdl90.GDL90FallbackSender;
import de.ralsafen.wxstar.gdl90.GDL90Monitor;
import de.ralsafen.wxstar.gdl90.GDL90PacketParser;
import de.ralsafen.wxstar.gps.GPSManager;
import de.ralsafen.wxstar.model.ConnectionState;
import de.ralsafen.wxstar.model.DeviceIdentity;
import de.ralsafen.wxstar.model.GpsSnapshot;
import de.ralsafen.wxstar.model.StatusSnapshot;
import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.net.NetworkWatcher;
import de.ralsafen.wxstar.net.WifiReconnector;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Verbindet Monitor, Ersatzsender, GPS und WLAN. Nimmt die Befehle der Oberfläche per
 * startService entgegen und meldet den Zustand einmal pro Sekunde als STATUS-Broadcast.
 *
 * <p>All rules run on the main thread, with times from SystemClock.elapsedRealtime(), and read
 * the settings fresh on every tick.</p>
 */
public class WXStarService extends Service
        implements GDL90Monitor.Listener, GPSManager.Listener, NetworkWatcher.Listener {

    /**
     * Action of the status broadcast. It is public so that the screens and tests can build or
     * match it.
     */
    public static final String STATUS = "de.ralsafen.wxstar.STATUS";
    /**
     * onStartCommand dispatches on these actions. An intent with none of them, or a null intent,
     * falls through to the last branch.
     */
    private static final String ACTION_APP_FOREGROUND = "de.ralsafen.wxstar.APP_FOREGROUND";
    private static final String ACTION_SET_ENABLED = "de.ralsafen.wxstar.SET_ENABLED";
    private static final String ACTION_WIFI_AUTO_RECONNECT = "de.ralsafen.wxstar.WIFI_AUTO_RECONNECT";
    private static final String ACTION_WIFI_PAIR = "de.ralsafen.wxstar.WIFI_PAIR";
    private static final String ACTION_WIFI_DECLINE = "de.ralsafen.wxstar.WIFI_DECLINE";
    private static final String ACTION_WIFI_FORGET = "de.ralsafen.wxstar.WIFI_FORGET";

    private static final String TAG = "WXStar-Service";
    private static final String CHANNEL_ID = "wxstar";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The ticker posts itself again after each run, so ticks are at least this far apart.
     */
    private static final long TICK_MS = 1000L;
    /** A GPS subscription silent for longer than this is cycled. */
    private static final long GPS_SILENCE_RESTART_MS = 30_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DeviceIdentity device = new DeviceIdentity();
    /**
     * The component fields are null until onCreate builds them; every handler after that reads
     * them without a check.
     */
    private WXStarConfig config;
    private GDL90Monitor monitor;
    private GDL90FallbackSender sender;
    private GPSManager gps;
    private NetworkWatcher networkWatcher;
    private WifiReconnector wifi;

    /**
     * Never null: rules and snapshots read .valid from it before the first fix arrives.
     */
    private GpsSnapshot lastFix = new GpsSnapshot();
    /**
     * Counts only packets that pass the own-address filter in onPacket.
     */
    private long packetCount;
    /** Boot-clock time of the last WXStar packet; -1 before the first. */
    private long lastPacketAt = -1;
    /**
     * The start delay is measured from service creation until the first packet arrives.
     */
    private long startedAt;
    /** Start of the current awake spell; idle suspend counts from here or the last packet. */
    private long awakeSince;
    /**
     * Set only when sender.start succeeds. It feeds the maximum-duration check and the elapsed
     * seconds in the status.
     */
    private long fallbackStartedAt;
    /**
     * The deceleration grace counts from here. It is read only while the sender runs, and a start
     * needs moving, which sets it in that same update.
     */
    private long lastMovingAt;
    /** Set when the fallback ran its maximum duration; cleared by fresh data. */
    private boolean maxDurationReached;
    /**
     * While true, GPS and Wi-Fi are stopped and the fallback cannot start. wake() clears it when a
     * packet or the foreground command arrives.
     */
    private boolean dormant;
    /**
     * Counts GPS cycles triggered by silence, for the status only.
     */
    private int gpsRestarts;

    /**
     * tick() runs before the repost, so a tick that throws ends the loop. onDestroy removes the
     * pending post.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The config comes first: loadDevice restores the last saved receiver identity before any
        // packet can change it.
        config = new WXStarConfig(this);
        config.loadDevice(device);
        monitor = new GDL90Monitor(WXStarConfig.GDL90_PORT, this, this);
        sender = new GDL90FallbackSender(WXStarConfig.GDL90_PORT);
        gps = new GPSManager(this, this);
        networkWatcher = new NetworkWatcher(this, this);
        wifi = new WifiReconnector(this);
        // startedAt is set before wake() and the first tick, so the start-delay check never reads
        // zero.
        startedAt = SystemClock.elapsedRealtime();
        monitor.start();
        networkWatcher.start();
        wake();
        handler.postDelayed(ticker, TICK_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every command, so a promotion refused on an earlier command is tried again.
        startForegroundNotification();
        // The system restarts a sticky service with a null intent. That case reaches the last
        // branch and starts the parts unless the service is dormant.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SET_ENABLED.equals(action)) {
            // A missing extra counts as enabled.
            config.setFillInEnabled(intent.getBooleanExtra("enabled", true));
        } else if (ACTION_WIFI_AUTO_RECONNECT.equals(action)) {
            wifi.setAutoReconnect(intent.getBooleanExtra("enabled", true));
        } else if (ACTION_WIFI_PAIR.equals(action)) {
            wifi.pair(intent.getStringExtra("wifiSsid"), intent.getStringExtra("wifiPassword"));
        } else if (ACTION_WIFI_DECLINE.equals(action)) {
            wifi.declinePairing(intent.getStringExtra("wifiSsid"));
        } else if (ACTION_WIFI_FORGET.equals(action)) {
            wifi.forget();
        } else if (ACTION_APP_FOREGROUND.equals(action)) {
            wake();
        } else if (!dormant) {
            // No action: sent after a permission answer, so GPS can start now.
            startParts();
        }
        // Runs the rules at once, so a command shows in the status without waiting up to a second
        // for the tick.
        update();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first, so no tick touches parts that are already stopped.
        handler.removeCallbacks(ticker);
        monitor.stop();
        sender.stop();
        gps.stop();
        networkWatcher.stop();
        wifi.stop();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; all commands arrive through startService.
        return null;
    }

    /** Keeps the service running with the screen off; without the permission it runs unpromoted. */
    private void startForegroundNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true);
        try {
            // A refused promotion is only logged, and the service keeps running without one.
            startForeground(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException error) {
            Log.w(TAG, "Cannot run in the foreground yet", error);
        }
    }

    /**
     * Resets the idle clock, so a wake gives a full idle period before the next suspend.
     */
    private void wake() {
        dormant = false;
        awakeSince = SystemClock.elapsedRealtime();
        startParts();
    }

    /**
     * Starts only GPS and Wi-Fi; the monitor keeps running even while the service is dormant.
     */
    private void startParts() {
        gps.start();
        wifi.start();
    }

    // --- GDL90Monitor.Listener (receive thread) ---

    @Override
    public void onPacket(final GDL90PacketParser.ParseResult result, final InetAddress sender) {
        // Runs on the receive thread. getByInetAddress returns null when no local interface holds
        // the address.
        try {
            // Our own fallback frames come back from one of this device's addresses.
            if (NetworkInterface.getByInetAddress(sender) != null) {
                return;
            }
        } catch (SocketException error) {
            Log.w(TAG, "Cannot check the sender address", error);
        }
        // Hands the packet to the main thread, where all rule state is read and written.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onWXStarPacket(result, sender);
            }
        });
    }

    @Override
    public void onError(Exception error) {
        // The tick starts the monitor again once it has stopped.
        Log.w(TAG, "GDL90 monitor error", error);
    }

    /**
     * Runs on the main thread for each packet from another host.
     */
    private void onWXStarPacket(GDL90PacketParser.ParseResult result, InetAddress sender) {
        packetCount++;
        // This timestamp decides freshness in update() and resets the idle clock.
        lastPacketAt = SystemClock.elapsedRealtime();
        if (dormant) {
            wake();
        }
        boolean changed = false;
        // A packet from a new address clears the stored identity, so names from the previous
        // receiver are not kept.
        String ip = sender.getHostAddress();
        if (!ip.equals(device.sourceIp)) {
            device.clear();
            device.sourceIp = ip;
            changed = true;
        }
        GDL90PacketParser.GDL90FFIDInfo ffid = result.ffid;
        // An empty serial is used when the packet has no identity block.
        String serialHex = ffid == null ? "" : ffid.serialHex();
        // Packets without an identity block leave the stored names and firmware as they are; only
        // a differing block replaces them.
        if (ffid != null && !(ffid.shortName.equals(device.shortName)
                && ffid.longName.equals(device.longName)
                && serialHex.equals(device.serialHex)
                && ffid.firmwareMajor == device.firmwareMajor
                && ffid.firmwareMinor == device.firmwareMinor)) {
            device.shortName = ffid.shortName;
            device.longName = ffid.longName;
            device.serialHex = serialHex;
            device.firmwareMajor = ffid.firmwareMajor;
            device.firmwareMinor = ffid.firmwareMinor;
            changed = true;
        }
        // Saves only on a change, so a steady stream does not write the settings on every packet.
        if (changed) {
            config.saveDevice(device);
        }
        wifi.onWXStarData();
    }

    // --- GPSManager.Listener ---

    @Override
    public void onLocation(GpsSnapshot fix) {
        lastFix = fix;
        // Every fix reaches the sender, valid or not.
        sender.updateGps(fix);
        if (fix.valid) {
            config.setHasEverHadValidFix();
        }
    }

    @Override
    public void onLocationError(String reason) {
        Log.w(TAG, reason);
    }

    // --- NetworkWatcher.Listener ---

    @Override
    public void onNetworkChanged() {
        // Restarts the monitor so that receiving resumes on the changed network.
        monitor.restart();
    }

    // --- Rules ---

    private void tick() {
        // Recovers from a monitor that stopped after onError, within one tick.
        if (!monitor.isRunning()) {
            monitor.start();
        }
        if (gps.silenceMs() > GPS_SILENCE_RESTART_MS) {
            gps.restart();
            gpsRestarts++;
        }
        // A negative age, or one above the stale limit, makes the fix invalid. The same object is
        // marked in place and then handed to the sender again.
        long fixAge = gps.fixAgeMs();
        if (lastFix.valid && (fixAge < 0 || fixAge > GPSManager.STALE_FIX_MS)) {
            // Too old to count, for the status and for the sender alike.
            lastFix.valid = false;
            sender.updateGps(lastFix);
        }
        update();
    }

    /** Applies the fallback and idle rules, then broadcasts the status. */
    private void update() {
        long now = SystemClock.elapsedRealtime();
        // Settings hold seconds as floats. For example, 2.5 becomes 2500 ms.
        long startDelayMs = (long) (config.getFallbackStartDelay() * 1000f);
        long silenceMs = silenceMs(now);
        // With a 5 s delay, a packet 3 s ago is fresh and one 6 s ago is not. Before the first
        // packet silenceMs is -1, so the data is never fresh.
        boolean fresh = silenceMs >= 0 && silenceMs <= startDelayMs;
        boolean enabled = config.isFillInEnabled();
        boolean moving = isMoving();
        if (moving) {
            lastMovingAt = now;
        }
        // Fresh data clears the maximum-duration latch, so the next gap can run the fallback
        // again.
        if (fresh) {
            maxDurationReached = false;
        }
        // Stop checks in order: fresh data or the fallback turned off, then the maximum duration,
        // then too long without movement.
        if (sender.isRunning()) {
            if (fresh || !enabled) {
                sender.stop();
            } else if (now - fallbackStartedAt >= (long) (config.getFallbackMaxDuration() * 1000f)) {
                sender.stop();
                maxDurationReached = true;
            } else if (now - lastMovingAt >= (long) (config.getDecelerationGrace() * 1000f)) {
                sender.stop();
            }
        } else if (enabled && !fresh && moving && !maxDurationReached && !dormant
                && now - (lastPacketAt < 0 ? startedAt : lastPacketAt) >= startDelayMs
                && sender.start(device)) {
            fallbackStartedAt = now;
        }
        // Suspend counts from the later of the last packet and the last wake; -1 before any packet
        // makes awakeSince win. With a 600 s limit and a packet 100 s after waking, suspend comes
        // 700 s after waking.
        if (!dormant && !sender.isRunning()
                && now - Math.max(lastPacketAt, awakeSince)
                        >= (long) (config.getIdleSuspendAfter() * 1000f)) {
            dormant = true;
            gps.stop();
            wifi.stop();
        }
        // Broadcasts on every update, both from ticks and from commands.
        broadcastStatus(snapshot(now, enabled, fresh, moving));
    }

    /**
     * Returns -1 until the first packet has arrived.
     */
    private long silenceMs(long now) {
        return lastPacketAt < 0 ? -1 : now - lastPacketAt;
    }

    /** A moving threshold of 0 counts the phone as always moving. */
    private boolean isMoving() {
        float threshold = config.getMovingThreshold();
        // With a threshold of 40 kt, a valid fix at 39.9 kt is not moving. An invalid fix is never
        // moving unless the threshold is 0.
        return threshold == 0f || (lastFix.valid && lastFix.speedKt >= threshold);
    }

    /**
     * States in order of priority: disabled, receiving, fallback, dormant, gap. update() stops the
     * sender on fresh data, so receiving and fallback do not both hold after it.
     */
    private StatusSnapshot snapshot(long now, boolean enabled, boolean fresh, boolean moving) {
        StatusSnapshot s = new StatusSnapshot();
        s.enabled = enabled;
        if (!enabled) {
            s.state = ConnectionState.DISABLED;
        } else if (fresh) {
            s.state = ConnectionState.MONITORING;
        } else if (sender.isRunning()) {
            s.state = ConnectionState.FALLBACK;
        } else if (dormant) {
            s.state = ConnectionState.DORMANT;
        } else {
            s.state = ConnectionState.GAP;
        }
        s.gpsValid = lastFix.valid;
        s.gpsEverValid = config.hasEverHadValidFix();
        s.moving = moving;
        s.latitude = lastFix.latitude;
        s.longitude = lastFix.longitude;
        s.speedKt = lastFix.speedKt;
        s.packetCount = packetCount;
        s.silenceMs = silenceMs(now);
        s.gpsRestarts = gpsRestarts;
        // Integer seconds, and 0 while the sender is stopped.
        s.fallbackElapsedSec = sender.isRunning() ? (now - fallbackStartedAt) / 1000 : 0;
        s.startDelaySec = config.getFallbackStartDelay();
        s.maxDurationSec = config.getFallbackMaxDuration();
        s.deviceShort = device.shortName;
        s.deviceIp = device.sourceIp;
        s.firmwareMajor = device.firmwareMajor;
        s.firmwareMinor = device.firmwareMinor;
        s.wifiState = wifi.getState();
        s.wifiSsid = wifi.getCurrentSsid();
        s.wifiPairedSsid = wifi.getPairedSsid();
        s.wifiPrompt = wifi.getPrompt();
        s.wifiPromptSsid = wifi.getPromptSsid();
        s.wifiDetail = wifi.getDetail();
        return s;
    }

    private void broadcastStatus(StatusSnapshot s) {
        Intent status = new Intent(STATUS);
        // The screens register their receivers as not exported.
        status.setPackage(getPackageName());
        // Enums travel as their names, and the screens read them back by name.
        status.putExtra("state", s.state.name());
        status.putExtra("enabled", s.enabled);
        status.putExtra("gpsValid", s.gpsValid);
        status.putExtra("gpsEverValid", s.gpsEverValid);
        status.putExtra("moving", s.moving);
        status.putExtra("latitude", s.latitude);
        status.putExtra("longitude", s.longitude);
        status.putExtra("speedKt", s.speedKt);
        status.putExtra("deviceShort", s.deviceShort);
        status.putExtra("deviceIp", s.deviceIp);
        // These keys differ from the field names ("fwMajor", "packets", "fallbackElapsed").
        // Receivers and the tests' status builder must use the same keys.
        status.putExtra("fwMajor", s.firmwareMajor);
        status.putExtra("fwMinor", s.firmwareMinor);
        status.putExtra("packets", s.packetCount);
        status.putExtra("fallbackElapsed", s.fallbackElapsedSec);
        status.putExtra("silenceMs", s.silenceMs);
        status.putExtra("gpsRestarts", s.gpsRestarts);
        status.putExtra("startDelay", s.startDelaySec);
        status.putExtra("maxDuration", s.maxDurationSec);
        status.putExtra("wifiState", s.wifiState.name());
        status.putExtra("wifiSsid", s.wifiSsid);
        status.putExtra("wifiPairedSsid", s.wifiPairedSsid);
        status.putExtra("wifiPrompt", s.wifiPrompt.name());
        status.putExtra("wifiPromptSsid", s.wifiPromptSsid);
        status.putExtra("wifiDetail", s.wifiDetail);
        sendBroadcast(status);
    }
}
