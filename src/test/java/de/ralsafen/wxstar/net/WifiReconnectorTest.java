/*
 * Checks WifiReconnector's pairing logic against the shadow WifiManager. pair saves a network
 * configuration. Supplicant and network-state broadcasts move its State. onWXStarData pairs, drops
 * or prompts depending on the current connection and that network's scanned security. setUp grants
 * fine location and starts the reconnector so it reacts to those broadcasts. The helpers set
 * shadow state first, then deliver a broadcast or data call and run the main looper.
 */
package de.ralsafen.wxstar.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiReconnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private WifiReconnector reconnector;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        reconnector = new WifiReconnector(app);
        reconnector.start();
    }

    private void connectedTo(String ssid) {
        // Sets a completed connection to the given SSID and sends the network-state broadcast, so
        // the reconnector reads the new connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void visible(String ssid, String capabilities) {
        // The capabilities string carries the security type the reconnector checks; the scan holds
        // just this one network.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        shadowOf(wifi).setScanResults(List.of(result));
    }

    private void data() {
        reconnector.onWXStarData();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRejectedPasswordPausesUntilThePairedNetworkConnects() {
        // A five-character password fails the WPA rules, so nothing is paired and the
        // WRONG_PASSWORD prompt is raised.
        reconnector.pair("WXSTAR-1", "short");
        assertEquals(WifiReconnector.Prompt.WRONG_PASSWORD, reconnector.getPrompt());
        assertEquals("", reconnector.getPairedSsid());

        reconnector.pair("WXSTAR-1", "secret123");
        assertEquals(WifiReconnector.Prompt.NONE, reconnector.getPrompt());
        // A valid pair clears the prompt and saves the network with its password wrapped in double
        // quotes.
        assertEquals("\"secret123\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        // An authentication error from the supplicant sets AUTH_FAILED and asks again for the
        // paired SSID's password. A later connection to that network clears the prompt.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiReconnector.State.AUTH_FAILED, reconnector.getState());
        assertEquals(WifiReconnector.Prompt.WRONG_PASSWORD, reconnector.getPrompt());
        assertEquals("WXSTAR-1", reconnector.getPromptSsid());

        connectedTo("WXSTAR-1");
        assertEquals(WifiReconnector.State.CONNECTED_PAIRED, reconnector.getState());
        assertEquals(WifiReconnector.Prompt.NONE, reconnector.getPrompt());
    }

    @Test
    public void dataOnAnOpenNetworkPairsItAndAForgottenOneStaysForgotten() {
        // Data arriving while connected to a network scanned as [ESS] alone, with no security,
        // pairs it at once with key management NONE.
        connectedTo("WXSTAR-3");
        visible("WXSTAR-3", "[ESS]");
        data();
        assertEquals("WXSTAR-3", reconnector.getPairedSsid());
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(WifiReconnector.State.CONNECTED_PAIRED, reconnector.getState());

        // After forget, the same data on the same network neither pairs again nor prompts, and the
        // state is CONNECTED_OTHER.
        reconnector.forget();
        data();
        assertEquals("", reconnector.getPairedSsid());
        assertEquals(WifiReconnector.Prompt.NONE, reconnector.getPrompt());
        assertEquals(WifiReconnector.State.CONNECTED_OTHER, reconnector.getState());
    }

    @Test
    public void dataOnAnotherNetworkDropsTheOldPairing() {
        // Data on WXSTAR-4 while WXSTAR-1 is paired drops the old pairing and its saved
        // configuration. WPA3-SAE is refused with a detail message and no prompt.
        reconnector.pair("WXSTAR-1", "secret123");
        connectedTo("WXSTAR-4");
        visible("WXSTAR-4", "[WPA3-SAE-CCMP][ESS]");
        data();
        assertEquals("", reconnector.getPairedSsid());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals("WXStar network 'WXSTAR-4' uses an unsupported security type (only WPA/WPA2 and open)",
                reconnector.getDetail());

        // Once the same network scans as WPA2-PSK, the next data asks to pair it.
        visible("WXSTAR-4", "[WPA2-PSK-CCMP][ESS]");
        data();
        assertEquals(WifiReconnector.Prompt.PAIR, reconnector.getPrompt());
        assertEquals("WXSTAR-4", reconnector.getPromptSsid());
    }
}
