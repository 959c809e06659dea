/*
 * Robolectric tests for the Bluetooth API through AppHost: invoke sends a call to the page bridge,
 * and await waits for a message of a given type and id. The tests cover adapter state and bonded
 * devices, discovery and discoverability, refused platform operations, an outgoing serial link and
 * an incoming watched connection.
 */
package com.fenmero.app.api.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.oblenex.gomanetsu.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    static final String ADDR = "00:11:22:33:44:55";
    AppHost host;

    // An adapter whose platform refuses to start discovery or to switch on or off.
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Each refusal returns false, so the API sees the platform decline the request.
         */
        @Implementation protected boolean startDiscovery() { return false; }
        @Implementation protected boolean enable() { return false; }
        @Implementation protected boolean disable() { return false; }
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void start() {
        host = AppHost.start(null);
        host.grantAllPermissions();
        // Every test starts with the adapter on. A test that needs it off turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Returns the "param" field of the awaited message, or null when it has none. For example,
     * call("isEnabled", "1", null, "partialResponse") gives false while the adapter is off.
     */
    Object call(String method, String id, String params, String type) throws Exception {
        host.invoke("Bluetooth", id, method, params);
        return host.await(type, id).opt("param");
    }

    BluetoothDevice device() {
        BluetoothDevice d = adapter.getRemoteDevice(ADDR);
        shadowOf(d).setName("Dev");
        shadowOf(d).setBluetoothClass(new BluetoothClass(0x200));
        return d;
    }

    @Test
    public void adapterAndBonded() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, call("isEnabled", "1", null, "partialResponse"));
        // The adapter is turned on through the API rather than the shadow, so the next isEnabled
        // reflects the call.
        call("enable", "2", null, "complete");
        assertEquals(true, call("isEnabled", "3", null, "partialResponse"));
        shadowOf(adapter).setBondedDevices(Set.of(device()));
        // The bonded list is a JSON array of device objects, and the first one carries ADDR.
        assertEquals(ADDR, ((org.json.JSONArray) call("getBondedDevices", "4", null, "partialResponse")).getJSONObject(0).get("address"));
    }

    @Test
    public void discoveryAndDiscoverable() throws Exception {
        // The first discovery is left running, so the second call, with id "e", is answered BUSY.
        host.invoke("Bluetooth", "d", "discover", null);
        assertEquals("BUSY", call("discover", "e", null, "response"));
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
        // a device that reports no class is listed too
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.await("complete", "d");
        assertEquals(2, host.find("event", "finishedCallback").getJSONArray("param").length());
        JSONObject found = host.find("event", "discoveredCallback").getJSONObject("param");
        // Name and address are joined so that one assertion checks both, expecting "Dev" followed
        // by ADDR.
        assertEquals("Dev" + ADDR, found.get("name") + "" + found.get("address"));
        assertEquals(ADDR, host.find("event", "finishedCallback").getJSONArray("param").getJSONObject(0).get("address"));
        ShadowActivity activity = shadowOf(host.activity);
        host.invoke("Bluetooth", "v", "discoverableOn", "{\"discoverableDuration\":300}");
        Intent request = activity.getNextStartedActivityForResult().intent;
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // For a discoverable request the platform returns the granted duration as the result code,
        // so 300 means accepted and the call completes. Result 0 below is RESULT_CANCELED and ends
        // in "cancel".
        activity.receiveResult(request, 300, null);
        host.await("complete", "v");
        host.invoke("Bluetooth", "w", "discoverableOn", null);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, 0, null);
        host.await("cancel", "w");
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void refusalsAreErrors() throws Exception {
        // The state is set to ON so that the errors come from the refusing methods and not from a
        // disabled adapter.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertEquals("UNKNOWN_ERROR", call("discover", "d", null, "response"));
        // The second discover gives the same error rather than BUSY, so the failed first one did
        // not leave discovery marked as running.
        assertEquals("UNKNOWN_ERROR", call("discover", "e", null, "response"));
        assertEquals("UNKNOWN_ERROR", call("enable", "n", null, "response"));
        assertEquals("UNKNOWN_ERROR", call("disable", "f", null, "response"));
    }

    @Test
    public void serialLink() throws Exception {
        // the shadow gives one socket to every caller: this is the one connect uses
        BluetoothSocket remote = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
        host.invoke("Bluetooth", "c", "connect", "{\"address\":\"" + ADDR + "\"}");
        host.await("event", "onConnectionOpen");
        shadowOf(remote).getInputStreamFeeder().write("hi".getBytes());
        // Bytes the remote end writes come back as an onConnectionMessage event whose param is the
        // text in single quotes.
        assertEquals("'hi'", host.await("event", "onConnectionMessage").get("param"));
        call("send", "s", "{\"data\":\"yo\"}", "complete");
        // Reads exactly the two bytes that send wrote to the socket.
        assertEquals("yo", new String(shadowOf(remote).getOutputStreamSink().readNBytes(2)));
        // the remote end hangs up, so reads return at once and disconnect's interrupt meets the sleep
        shadowOf(remote).getInputStreamFeeder().close();
        call("disconnect", "x", null, "complete");
        host.await("event", "onConnectionClose");
    }

    @Test
    public void watch() throws Exception {
        host.invoke("Bluetooth", "w", "watchConnection", null);
        // Reaches the Bluetooth API object through the "apis" map of the page's JavaScript
        // interface, and from it the worker thread.
        Object api = ((Map<?, ?>) getField(shadowOf(host.webView).getJavascriptInterface("FenmeroApi"), "apis")).get("Bluetooth");
        Thread worker = getField(api, "workerThread");
        // deviceConnected makes the worker's server socket accept an incoming connection from the
        // fake device and returns the peer socket.
        BluetoothSocket peer = shadowOf((android.bluetooth.BluetoothServerSocket) getField(worker, "val$server")).deviceConnected(device());
        host.await("event", "onWatchConnectionOpen");
        shadowOf(peer).getInputStreamFeeder().write("hey".getBytes());
        assertEquals("'hey'", host.await("event", "onWatchConnectionMessage").get("param"));
        call("disconnect", "x", null, "complete");
        // Disconnect must also end the watching worker thread. The test waits until that thread is
        // dead.
        host.runUntil(() -> !worker.isAlive());
    }
}
