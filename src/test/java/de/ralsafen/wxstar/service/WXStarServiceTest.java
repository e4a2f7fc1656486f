package de.ralsafen.wxstar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import de.ralsafen.wxstar.gdl90.GDL90Encoder;
import de.ralsafen.wxstar.gdl90.GDL90PacketParser;
import de.ralsafen.wxstar.model.DeviceIdentity;
import de.ralsafen.wxstar.model.WXStarConfig;
import de.ralsafen.wxstar.model.WifiCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WXStarServiceTest {
    /** Holds 0x7E and 0x7D, so the FFID needs byte stuffing on the way. */
    private static final byte[] SERIAL = {0x01, 0x7E, 0x7D, 0x04, 0x05, 0x06};

    private final Application app = RuntimeEnvironment.getApplication();
    private final WXStarConfig config = new WXStarConfig(app);
    /**
     * Listener sockets opened by a test. tearDown closes them so the port is free again for the
     * next test.
     */
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private ServiceController<WXStarService> controller;
    /**
     * The latest status broadcast and the number received so far. Each tick sends one, so the
     * count tracks elapsed seconds.
     */
    private Intent status;
    private int statusCount;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status = intent;
                statusCount++;
            }
        }, new IntentFilter(WXStarService.STATUS), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private void start() {
        // create builds the service without starting it. The null-action start command then runs
        // the plain start path.
        controller = Robolectric.buildService(WXStarService.class).create();
        command((String) null);
    }

    private void command(Intent intent) {
        // Calls onStartCommand directly rather than through startService, then drains the looper
        // so the command's status broadcast has arrived before the caller checks.
        controller.get().onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        command(new Intent(app, WXStarService.class).setAction(action));
    }

    private void seconds(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count));
    }

    private String state() {
        return status.getStringExtra("state");
    }

    /**
     * One datagram holding a heartbeat and an FFID with the serial above; the service counts it as
     * a single packet.
     */
    private static byte[] receiverDatagram() {
        ByteArrayOutputStream datagram = new ByteArrayOutputStream();
        datagram.writeBytes(GDL90Encoder.heartbeat(true, 12, 0, 0));
        datagram.writeBytes(GDL90Encoder.ffid("WXStar-1", "WXStar Receiver", SERIAL, 3, 2));
        return datagram.toByteArray();
    }

    /** The receiver stand-in: one datagram from fromIp to the monitor, then one tick. */
    private void receiverSends(String fromIp, byte[] datagram) throws Exception {
        // Binding to fromIp with port 0 makes that address the datagram's source. The service
        // reports it as deviceIp and uses it to tell devices apart.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIp, 0))) {
            socket.send(new DatagramPacket(datagram, datagram.length,
                    InetAddress.getByName("127.0.0.1"), WXStarConfig.GDL90_PORT));
        }
        // The monitor thread receives in real time and posts to the main looper. The loop waits up
        // to 3 s for that post to appear, then one looper second runs it and the next tick.
        long until = System.currentTimeMillis() + 3000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
        seconds(1);
    }

    /** Listens where the fallback's broadcast host points in the tests. */
    private DatagramSocket broadcastListener() throws IOException {
        // Created unbound so address reuse can be set before binding, which lets this socket share
        // the monitor's port on 127.0.0.3. The 3 s timeout turns a missing datagram into a
        // SocketTimeoutException instead of a hang.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.3", WXStarConfig.GDL90_PORT));
        socket.setSoTimeout(3000);
        sockets.add(socket);
        return socket;
    }

    /** Reads the fallback's datagrams up to its FFID; ids collects their message ids. */
    private static GDL90PacketParser.GDL90FFIDInfo nextFfid(DatagramSocket socket, List<Integer> ids)
            throws IOException {
        // Each datagram is parsed up to its received length in the shared 512-byte buffer. Its
        // message id is recorded before the FFID check, so ids ends with the FFID's own id.
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            GDL90PacketParser.ParseResult result = GDL90PacketParser.parse(buffer, packet.getLength());
            ids.add(result.lastMessageId);
            if (result.ffid != null) {
                return result.ffid;
            }
        }
    }

    private void fix(double speedKt) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5);
        location.setLongitude(8.25);
        // Location speed is in m/s, so knots are divided by 1.94384; 20 kt becomes about 10.29
        // m/s. Both clocks are read now, so the fix is fresh.
        location.setSpeed((float) (speedKt / 1.94384));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverDataGivesMonitoringWithItsIdentity() throws Exception {
        start();
        // The service runs in the foreground with notification id 1. Before any data the state is
        // GAP and silenceMs is -1.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("GAP", state());
        assertEquals(-1L, status.getLongExtra("silenceMs", 0));
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("MONITORING", state());
        assertEquals("WXStar-1", status.getStringExtra("deviceShort"));
        assertEquals("127.0.0.2", status.getStringExtra("deviceIp"));
        assertEquals(3, status.getIntExtra("fwMajor", 0));
        assertEquals(2, status.getIntExtra("fwMinor", 0));
        // The heartbeat and the FFID came in one datagram and count as one packet.
        assertEquals(1L, status.getLongExtra("packets", 0));
        assertEquals(5f, status.getFloatExtra("startDelay", 0), 0f);
        assertEquals("NONE", status.getStringExtra("wifiPrompt"));
        DeviceIdentity saved = new DeviceIdentity();
        config.loadDevice(saved);
        assertEquals("017E7D040506", saved.serialHex);
        assertEquals("WXStar Receiver", saved.longName);

        // One status per tick, so three seconds give three broadcasts. Silence is 1 s from
        // receiverSends plus these 3, which gives 4000 ms.
        int before = statusCount;
        seconds(3);
        assertEquals(before + 3, statusCount);
        assertEquals(4000L, status.getLongExtra("silenceMs", 0));

        // Another source address is another device: the old names are dropped.
        receiverSends("127.0.0.4", GDL90Encoder.heartbeat(true, 12, 0, 5));
        // packets keeps counting across the change of device and now reads 2.
        assertEquals("127.0.0.4", status.getStringExtra("deviceIp"));
        assertEquals("", status.getStringExtra("deviceShort"));
        assertEquals(2L, status.getLongExtra("packets", 0));
    }

    @Test
    public void silenceWhileMovingStartsTheFallbackUntilDataReturns() throws Exception {
        start();
        // Uses the default 5 s start delay and the default threshold of 0, which counts as moving.
        // The state is still MONITORING four seconds after the receiverSends tick and FALLBACK one
        // second later.
        receiverSends("127.0.0.2", receiverDatagram());
        DatagramSocket listener = broadcastListener();
        seconds(4);
        assertEquals("MONITORING", state());
        seconds(1);
        assertEquals("FALLBACK", state());
        List<Integer> ids = new ArrayList<>();
        GDL90PacketParser.GDL90FFIDInfo ffid = nextFfid(listener, ids);
        // The fallback sends a heartbeat, an ownship report, an ownship geometric altitude and
        // then the FFID, ids 0x00, 0x0A, 0x0B and 0x65. It repeats the identity saved from the
        // receiver.
        assertEquals(List.of(0x00, 0x0A, 0x0B, 0x65), ids);
        assertEquals("WXStar-1", ffid.shortName);
        assertEquals("WXStar Receiver", ffid.longName);
        assertEquals("017E7D040506", ffid.serialHex());

        // The fallback's own frames reach the monitor through 127.0.0.1 and are no WXStar data.
        Thread.sleep(1200);
        seconds(2);
        assertEquals("FALLBACK", state());
        assertEquals(1L, status.getLongExtra("packets", 0));
        assertEquals(2L, status.getLongExtra("fallbackElapsed", 0));

        // Fresh receiver data ends the fallback at once and resets fallbackElapsed to 0.
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("MONITORING", state());
        assertEquals(0L, status.getLongExtra("fallbackElapsed", -1));
    }

    @Test
    public void withoutAnyDataTheFallbackWaitsForTheStartDelay() {
        // With no data at all, the delay counts from start: GAP at 9 s, FALLBACK at 10 s.
        config.setFallbackStartDelay(10);
        start();
        seconds(9);
        assertEquals("GAP", state());
        seconds(1);
        assertEquals("FALLBACK", state());
    }

    @Test
    public void maximumDurationStopsTheFallbackUntilFreshData() throws Exception {
        // With a 60 s limit, the fallback starts at 5 s, still runs 59 s later and drops to GAP at
        // 60 s. Thirty more silent seconds don't restart it, but after fresh data the start delay
        // applies again.
        config.setFallbackMaxDuration(60);
        start();
        seconds(5);
        assertEquals("FALLBACK", state());
        assertEquals(60f, status.getFloatExtra("maxDuration", 0), 0f);
        seconds(59);
        assertEquals("FALLBACK", state());
        seconds(1);
        assertEquals("GAP", state());
        seconds(30);
        assertEquals("GAP", state());
        receiverSends("127.0.0.2", receiverDatagram());
        seconds(6);
        assertEquals("FALLBACK", state());
    }

    @Test
    public void movementBelowTheThresholdEndsTheFallbackAfterTheGrace() {
        // Uses a 10 kt threshold and a 60 s grace. At 4 kt the service isn't moving and stays in
        // GAP past the start delay. A 20 kt fix makes it moving, and since silence already exceeds
        // the delay, the fallback starts on the next tick.
        config.setMovingThreshold(10);
        config.setDecelerationGrace(60);
        start();
        fix(4);
        seconds(5);
        assertEquals("GAP", state());
        assertFalse(status.getBooleanExtra("moving", true));
        fix(20);
        seconds(1);
        assertEquals("FALLBACK", state());
        assertTrue(status.getBooleanExtra("moving", false));
        assertEquals(20.0, status.getDoubleExtra("speedKt", 0), 0.01);
        // Fifty-nine seconds of 4 kt fixes keep the fallback running within the grace; the
        // sixtieth ends it.
        for (int second = 0; second < 59; second++) {
            fix(4);
            seconds(1);
        }
        assertEquals("FALLBACK", state());
        fix(4);
        seconds(1);
        assertEquals("GAP", state());
    }

    @Test
    public void gpsFixesGoStaleAndASilentSubscriptionIsRestarted() {
        start();
        // With the default threshold of 0, the service counts as moving even before any fix.
        assertTrue(status.getBooleanExtra("moving", false));
        fix(0);
        seconds(1);
        assertTrue(status.getBooleanExtra("gpsValid", false));
        assertTrue(status.getBooleanExtra("gpsEverValid", false));
        assertEquals(47.5, status.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(8.25, status.getDoubleExtra("longitude", 0), 1e-9);
        // Six seconds after the fix it is no longer valid, but gpsEverValid stays set.
        seconds(5);
        assertFalse(status.getBooleanExtra("gpsValid", true));
        assertTrue(status.getBooleanExtra("gpsEverValid", false));

        assertEquals(0, status.getIntExtra("gpsRestarts", -1));
        // After 25 more silent seconds, the service has restarted the GPS subscription once and
        // still holds exactly one listener on the provider.
        seconds(25);
        assertEquals(1, status.getIntExtra("gpsRestarts", -1));
        assertEquals(1, shadowOf(locationManager())
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void switchingFillInOffGivesDisabledAndStopsTheFallback() throws Exception {
        start();
        seconds(5);
        assertEquals("FALLBACK", state());
        // SET_ENABLED false stores the switch, reports DISABLED and stops the fallback, whose
        // elapsed time reads 0 on the next tick.
        command(new Intent(app, WXStarService.class)
                .setAction("de.ralsafen.wxstar.SET_ENABLED").putExtra("enabled", false));
        assertEquals("DISABLED", state());
        assertFalse(status.getBooleanExtra("enabled", true));
        assertFalse(config.isFillInEnabled());
        seconds(1);
        assertEquals(0L, status.getLongExtra("fallbackElapsed", -1));

        // Switched on again at once, only one sender runs: three batches take two seconds.
        DatagramSocket listener = broadcastListener();
        // Re-enabled with silence already past the delay, the fallback starts at once. Three FFID
        // batches a second apart need about two seconds of real time, and the 1.5 s bound leaves
        // slack.
        command(new Intent(app, WXStarService.class)
                .setAction("de.ralsafen.wxstar.SET_ENABLED").putExtra("enabled", true));
        assertEquals("FALLBACK", state());
        long started = System.currentTimeMillis();
        for (int batch = 0; batch < 3; batch++) {
            nextFfid(listener, new ArrayList<>());
        }
        assertTrue(System.currentTimeMillis() - started >= 1500);
    }

    @Test
    public void wifiCommandsAndDataReachTheReconnector() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        start();
        // Each Wi-Fi command goes through onStartCommand to the reconnector. WIFI_PAIR saves the
        // network with its SSID in quotes and stores the password. WIFI_AUTO_RECONNECT stores the
        // flag and reports it in wifiDetail. WIFI_FORGET clears both the pairing and the
        // configuration.
        command(new Intent(app, WXStarService.class).setAction("de.ralsafen.wxstar.WIFI_PAIR")
                .putExtra("wifiSsid", "WXSTAR-1").putExtra("wifiPassword", "secret123"));
        assertEquals("WXSTAR-1", status.getStringExtra("wifiPairedSsid"));
        assertEquals("\"WXSTAR-1\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("secret123", new WifiCredentials(app).getPassword());

        command(new Intent(app, WXStarService.class)
                .setAction("de.ralsafen.wxstar.WIFI_AUTO_RECONNECT").putExtra("enabled", false));
        assertFalse(new WifiCredentials(app).isAutoReconnect());
        assertEquals("Automatic reconnect disabled", status.getStringExtra("wifiDetail"));

        command("de.ralsafen.wxstar.WIFI_FORGET");
        assertEquals("", status.getStringExtra("wifiPairedSsid"));
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // WXStar data on an unpaired network asks for its password, until declined.
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info names WXSTAR-2 before the data arrives, so the data finds an
        // unpaired network. WIFI_DECLINE with that SSID then clears the prompt.
        shadowOf(info).setSSID("WXSTAR-2");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("PAIR", status.getStringExtra("wifiPrompt"));
        assertEquals("WXSTAR-2", status.getStringExtra("wifiPromptSsid"));
        assertEquals("CONNECTED_OTHER", status.getStringExtra("wifiState"));
        command(new Intent(app, WXStarService.class).setAction("de.ralsafen.wxstar.WIFI_DECLINE")
                .putExtra("wifiSsid", "WXSTAR-2"));
        assertEquals("NONE", status.getStringExtra("wifiPrompt"));
    }

    /**
     * Counts monitor binds by the log lines under the WXStar-GDL90 tag that start with Listening,
     * which ShadowLog keeps for the whole test.
     */
    private int listening() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXStar-GDL90")) {
            if (item.msg.startsWith("Listening")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aNetworkChangeRebindsTheMonitor() throws Exception {
        start();
        assertEquals(1, listening());
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A new network rebinds; losing it does not, and getting the same one back does.
        for (NetworkInfo active : new NetworkInfo[] {wifi, wifi, null, wifi}) {
            shadowOf(connectivity).setActiveNetworkInfo(active);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, listening());
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("MONITORING", state());
    }

    @Test
    public void aMonitorThatCouldNotBindIsStartedOnALaterTick() throws Exception {
        // Binds the monitor port on all addresses without address reuse, so the service's bind at
        // start fails and logs no Listening line. Once the port is closed, the next tick retries
        // and binds.
        DatagramSocket blocker = new DatagramSocket(null);
        blocker.bind(new InetSocketAddress(WXStarConfig.GDL90_PORT));
        start();
        assertEquals(0, listening());
        blocker.close();
        seconds(1);
        assertEquals(1, listening());
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("MONITORING", state());
    }

    @Test
    public void idleSuspendGoesDormantAndDataOrTheAppWakesIt() throws Exception {
        // A 10 kt threshold with no fix means not moving, so the fallback never starts and the
        // one-hour idle limit is reached from GAP. At 3600 s the state is DORMANT and the GPS
        // subscription is removed.
        config.setIdleSuspendAfter(3600);
        config.setMovingThreshold(10);
        start();
        seconds(3599);
        assertEquals("GAP", state());
        seconds(1);
        assertEquals("DORMANT", state());
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // A plain start command doesn't wake it. APP_FOREGROUND does, returning to GAP with one
        // GPS listener.
        command((String) null);
        assertEquals("DORMANT", state());

        command("de.ralsafen.wxstar.APP_FOREGROUND");
        assertEquals("GAP", state());
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // The idle time counts again from waking, so another 3600 s makes it dormant. Receiver
        // data then wakes it straight into MONITORING, and it falls back to GAP after 10 silent
        // seconds.
        seconds(3600);
        assertEquals("DORMANT", state());
        receiverSends("127.0.0.2", receiverDatagram());
        assertEquals("MONITORING", state());
        seconds(10);
        assertEquals("GAP", state());
    }
}
