/*
 * Watches connectivity broadcasts and calls the listener when the device moves to a different
 * connected network. Each broadcast is reduced to a key made from the active network's type and
 * extra info, and a callback fires only when that key changes to a non-empty value. start() and
 * stop() toggle the receiver registration and are idempotent. All state lives in lastKey and the
 * registered flag.
 */
package de.ralsafen.wxstar.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public final class NetworkWatcher {
  public interface Listener {
    void onNetworkChanged();
  }

  private static final String TAG = "WXStar-Network";

  private final Context context;
  private final Listener listener;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      evaluate();
    }
  };
  private boolean registered;
  /**
   * Empty means no connected network was seen.
   */
  private String lastKey = "";

  public NetworkWatcher(Context context, Listener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  public void start() {
    if (registered) {
      return;
    }
    // Taking the baseline before registering means a broadcast for the unchanged network produces
    // no callback.
    lastKey = currentKey();
    context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registered = true;
  }

  public void stop() {
    if (!registered) {
      return;
    }
    try {
      // Thrown when the receiver is not registered, so the flag is still cleared.
      context.unregisterReceiver(receiver);
    } catch (IllegalArgumentException ignored) {
    }
    registered = false;
  }

  private void evaluate() {
    final String key = currentKey();
    if (key.equals(lastKey)) {
      return;
    }
    // Recording the empty key on loss means reconnecting to the same network later still notifies.
    lastKey = key;
    if (key.length() > 0) {
      Log.i(TAG, "Network changed to " + key + ", rebinding GDL90 listener");
      listener.onNetworkChanged();
    } else {
      Log.i(TAG, "Network lost");
    }
  }

  private String currentKey() {
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return "";
    }
    final NetworkInfo info = cm.getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return "";
    }
    // A connected network with null extra info yields a key such as "1:", which stays non-empty.
    return info.getType() + ":" + (info.getExtraInfo() == null ? "" : info.getExtraInfo());
  }
}
