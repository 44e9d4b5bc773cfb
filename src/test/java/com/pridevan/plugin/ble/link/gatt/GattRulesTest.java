/*
 * Robolectric tests that drive the GATT code through shadowed Bluetooth objects and record what
 * listeners and callbacks report in the shared heard list, then compare it with the expected
 * order. The first test feeds GattEventProcessor a queue of events and steps it with process() and
 * removeEvent(), as its listener would. The second moves a GattConnection through state changes by
 * calling onGattStateChanged directly and checks which states reach the listener and how
 * retryCount grows. The third registers setting listeners through DeviceMessageService and checks
 * that only a result with the matching key reaches them.
 */
package com.pridevan.plugin.ble.link.gatt;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.pridevan.plugin.ble.link.gatt.CharacteristicStatus.*;
import static com.pridevan.plugin.ble.link.gatt.ConnectState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.os.Handler;
import android.os.Looper;

import aoj.gatt.ProtocolBase;
import bluetooth.BleWriteType;
import bluetooth.BluetoothAdapterHelper;
import com.pridevan.plugin.ble.OnSettingListener;
import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.pridevan.plugin.ble.data.BTErrorCode;
import com.pridevan.plugin.ble.device.logic.DeviceMessageService;
import command.PushMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The GATT operation queue, reconnect masking and the push result hand-over. */
@RunWith(RobolectricTestRunner.class)
public class GattRulesTest {
    /**
     * The listener in connection() compares the address with "AABBCC112244", so it expects the
     * connection to report this MAC without colons and upper case.
     */
    private static final String MAC = "AA:BB:CC:11:22:44";
    /**
     * Instance field, so each test starts empty; connection() also clears it, since one test
     * builds several connections.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void bluetoothOn() {
        // Bluetooth is switched on in the shadow adapter before each test, and the adapter helper
        // is bound to the Robolectric application.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapterHelper.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static UUID uuid(int id) {
        // Builds a UUID on the Bluetooth base from a 16-bit id, e.g. 0xffe0 gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattCharacteristic chr(BluetoothGattService s, int id, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), props, 0);
        s.addCharacteristic(c);
        return c;
    }

    /**
     * The characteristic may be null, as for the EnableDone and RequestMtu events, which name
     * none.
     */
    private static GattEvent event(BluetoothGatt gatt, CharacteristicStatus status, BluetoothGattCharacteristic c) {
        GattEvent e = new GattEvent(gatt);
        e.setStatus(status);
        e.setCharacteristic(c);
        return e;
    }

    @Test
    public void queueRunsOneOperationAtATime() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.setGattCallback(new BluetoothGattCallback() {
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) { heard.add("write " + Arrays.toString(c.getValue())); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) { heard.add("cccd " + Arrays.toString(d.getValue())); }
            public void onMtuChanged(BluetoothGatt g, int mtu, int st) { heard.add("mtu"); }
        });
        BluetoothGattService s = new BluetoothGattService(uuid(0xffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        chr(s, 0xffe2, PROPERTY_WRITE);
        BluetoothGattCharacteristic plain = chr(s, 0x2a23, PROPERTY_READ);
        BluetoothGattCharacteristic ind = chr(s, 0xffe1, PROPERTY_INDICATE);
        // The descriptor the enable step writes; the callback hears that write as "cccd".
        ind.addDescriptor(new BluetoothGattDescriptor(ProtocolBase.DESCRIPTOR_UUID, 0));
        sg.addDiscoverableService(s);
        gatt.discoverServices();
        sg.allowCharacteristicNotification(ind);

        // the listener removes what it hears, as GattEventAdapter does
        final GattEventProcessor[] ref = new GattEventProcessor[1];
        // A main-looper handler, so any timeout runs only when the test idles the main looper.
        GattEventProcessor p = new GattEventProcessor(MAC, new Handler(Looper.getMainLooper()), new GattEventListener() {
            public void onGattEventTimeout(GattEvent e) { heard.add("timeout " + e.getStatus()); ref[0].removeEvent(e); }
            public void onCharacteristicEvent(GattEvent e, boolean done) { heard.add((done ? "done " : "skip ") + e.getStatus()); ref[0].removeEvent(e); }
        });
        ref[0] = p;
        WriteCallbackData data = new WriteCallbackData();
        data.setServiceUuid(uuid(0xffe0));
        data.setCharacteristicUuid(uuid(0xffe2));
        data.setWriteType(WRITE_TYPE_DEFAULT);
        data.setData(new byte[]{1, 2});
        GattEvent write = new GattEvent(gatt, data);
        write.setStatus(WriteCharacteristic);
        GattEvent enable = event(gatt, EnableCharacteristic, ind);
        p.enqueue(write);
        p.enqueue(event(gatt, EnableDone, null));
        p.enqueue(event(gatt, EnableCharacteristic, plain));
        p.enqueue(enable);
        p.process();
        // The second process() adds nothing to heard while write is still current.
        p.process();
        assertEquals(Arrays.asList("write [1, 2]"), heard);
        assertSame(write, p.getCurrent());
        // Left in the queue: EnableDone, the enable on plain and the enable on ind.
        assertEquals(3, p.getQueue().size());

        // the Done marker makes no GATT call, the one that can't notify is skipped, indicate gets 02 00
        p.removeEvent(write);
        // One process() gets through three events here because the listener removes each one it
        // hears, and it stops at the enable that waits for its descriptor write.
        p.process();
        assertEquals(Arrays.asList("write [1, 2]", "done EnableDone", "skip EnableCharacteristic", "cccd [2, 0]"), heard);
        assertSame(enable, p.getCurrent());

        // a read that never answers times out after 15 s, is reported and the queue goes on
        heard.clear();
        p.removeEvent(enable);
        p.enqueue(event(gatt, ReadCharacteristic, plain));
        p.enqueue(event(gatt, RequestMtu, null));
        p.process();
        // After 14 s nothing is heard, after 16 s the timeout and the next event (mtu) are, so the
        // limit lies between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("timeout ReadCharacteristic", "mtu"), heard);
    }

    /** A connection waiting for its first retry: listener set, retry posted on the worker. */
    private GattConnection connection() {
        heard.clear();
        BTDeviceInfo info = new BTDeviceInfo();
        info.setMacAddress(MAC);
        GattConnection c = new GattConnection(RuntimeEnvironment.getApplication(), info, ConnectMode.Normal);
        // Set directly, so the connection starts as though one attempt were already made.
        c.retryCount = 1;
        c.scheduleReconnect(new GattConnectionListener() {
            public void onConnectionState(String a, ConnectState s, GattConnection g) { heard.add(a.equals("AABBCC112244") ? s.name() : a); }
            public void onConnectionData(String a, GattConnection g, Object d) { }
            public void onConnectionClosed(String a, GattConnection g) { heard.add("closed"); }
        });
        return c;
    }

    @Test
    public void disconnectWhileConnectingIsMaskedUntilNoRetryIsLeft() {
        GattConnection c = connection();
        // Connecting is reported; the Disconnected that follows is held back and the state stays
        // Connecting.
        c.onGattStateChanged(MAC, null, Connecting);
        c.onGattStateChanged(MAC, null, Disconnected);
        assertEquals(Connecting, c.getConnectState());
        c.onGattStateChanged(MAC, null, Disconnected);
        c.onGattStateChanged(MAC, null, Connecting);
        // From 1 to 3 after the two masked Disconnected events.
        assertEquals(3, c.getRetryCount());
        // With no retry left, the last Disconnected is reported, followed by closed.
        c.onGattStateChanged(MAC, null, Disconnected);
        assertEquals(Arrays.asList("Connecting", "Connecting", "Disconnected", "closed"), heard);
        c.clearWorker();

        // a link that was up reports its loss and retries; a repeated Disconnected is not passed on
        c = connection();
        c.onGattStateChanged(MAC, null, ConnectSuccess);
        c.onGattStateChanged(MAC, null, Disconnected);
        // Was 1; the drop after ConnectSuccess counts one retry.
        assertEquals(2, c.getRetryCount());
        c.closeConnection();
        // Neither the close nor a second Disconnected is heard, and no "closed" either.
        assertEquals(Arrays.asList("ConnectSuccess", "Disconnected"), heard);

        // a requested close is reported, also while a masked disconnect waits for its retry
        c = connection();
        c.onGattStateChanged(MAC, null, Connecting);
        c.onGattStateChanged(MAC, null, Disconnected);
        c.closeConnection();
        // The masked Disconnected shows up here only because of closeConnection, and without
        // "closed".
        assertEquals(Arrays.asList("Connecting", "Disconnected"), heard);

        // after a drop and a new link, a cancel disconnects that link
        c = connection();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        c.onGattStateChanged(MAC, gatt, ConnectSuccess);
        c.onGattStateChanged(MAC, gatt, Disconnected);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        // The shadow gatt is really connected, so the check after the cancel shows that
        // cancelGattConnection disconnected it.
        gatt.connect();
        c.onGattStateChanged(MAC, gatt, Connecting);
        c.onGattStateChanged(MAC, gatt, ConnectSuccess);
        c.cancelGattConnection(CloseReason.Request);
        assertFalse(shadowOf(gatt).isConnected());
        c.clearWorker();
    }

    @Test
    public void settingResultReachesListenerOnceForItsKey() {
        GattConnection c = connection();
        OnSettingListener l = new OnSettingListener() {
            public void onSuccess(String m) { heard.add("ok " + m); }
            public void onFailure(int code) { heard.add("fail " + code); }
        };
        PushMessage m = new PushMessage(BleWriteType.Write);
        m.setMsgKey("k1");
        // Registers l under the message's key k1 for this connection.
        DeviceMessageService.getInstance().sendMessage(c, MAC, m, l);
        c.onSettingPushResults(MAC, null, true, BTErrorCode.Success);
        // Results with no key or with another key ("setup") do not reach l.
        c.onSettingPushResults(MAC, "setup", true, BTErrorCode.Success);
        c.onSettingPushResults(MAC, "k1", true, BTErrorCode.Success);
        // A second result for k1 is not passed on, so the listener is used once.
        c.onSettingPushResults(MAC, "k1", false, BTErrorCode.ManagerStateError);
        assertEquals(Arrays.asList("ok " + MAC), heard);

        m = new PushMessage(BleWriteType.Write);
        m.setMsgKey("k2");
        DeviceMessageService.getInstance().sendMessage(c, MAC, m, l);
        c.onSettingPushResults(MAC, "k2", false, BTErrorCode.DeviceUnsupported);
        // A failure reaches onFailure as the error's numeric code.
        assertEquals(Arrays.asList("ok " + MAC, "fail " + BTErrorCode.DeviceUnsupported.getCode()), heard);
        c.clearWorker();
    }
}
