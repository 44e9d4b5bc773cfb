// Host driver: plays the Dart app's part over the Flutter stand-in's channels, inside
// Robolectric (the Android host). It starts MainActivity (Robolectric made AppContext from the
// manifest), runs script lines and keeps what comes back as output lines.
package bgm.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melrilix.bgm.app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class AppHost {
    private static final String METHOD_CHANNEL = "flutter:native/plugin/bluetooth";
    private static final Gson GSON = new Gson();

    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream echo;
    private MainActivity activity;
    private BinaryMessenger messenger;
    private boolean background;

    private AppHost(PrintStream echo) {
        this.echo = echo;
    }

    /** Starts MainActivity with Bluetooth on and listens on the scan and sync event channels. */
    public static AppHost start(PrintStream echo) {
        AppHost host = new AppHost(echo);
        BleDeviceStandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.messenger = host.activity.getFlutterEngine().getDartExecutor();
        host.listen("scan");
        host.listen("sync");
        host.settle();
        return host;
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void runAll(List<String> lines) {
        for (String line : lines) {
            run(line);
        }
    }

    public void run(String line) {
        String l = line.trim();
        if (l.isEmpty() || l.startsWith("#")) {
            return;
        }
        String[] w = l.split("\\s+", 3);
        switch (w[0]) {
            case "bluetooth":
                bluetooth("on".equals(w[1]));
                break;
            case "device": {
                String[] a = l.split("\\s+");
                String name = null;
                byte[] mfg = null;
                for (int i = 3; i < a.length; i++) {
                    if (a[i].startsWith("mfg=")) {
                        mfg = hex(a[i].substring(4));
                    } else {
                        name = a[i];
                    }
                }
                BleDeviceStandIn.add(a[1], a[2], name, mfg);
                break;
            }
            case "react": {
                String[] sides = l.substring(l.indexOf(' ') + 1).split("->");
                String[] left = sides[0].trim().split("\\s+", 3);
                List<Map.Entry<String, byte[]>> replies = new ArrayList<>();
                for (String r : sides[1].split(";")) {
                    String[] p = r.trim().split("\\s+", 2);
                    replies.add(new AbstractMap.SimpleEntry<>(p[0], hex(p[1])));
                }
                BleDeviceStandIn.react(left[0], left[1], hex(left[2]), replies);
                break;
            }
            case "notify": {
                String[] a = l.split("\\s+", 4);
                BleDeviceStandIn.notify(a[1], a[2], hex(a[3]));
                break;
            }
            case "call":
                call(w[1], w.length > 2 ? w[2] : null);
                break;
            case "wait":
                advance(Long.parseLong(w[1]));
                break;
            case "written":
                for (String s : BleDeviceStandIn.written(w[1])) {
                    emit(s);
                }
                break;
            case "cat":
                try {
                    for (String s : Files.readAllLines(Paths.get(l.substring(4).trim()), StandardCharsets.UTF_8)) {
                        emit(s);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown script line: " + l);
        }
        settle();
    }

    private void listen(String name) {
        EventChannel.StreamHandler handler =
                (EventChannel.StreamHandler) messenger.getHandler("flutter:native/event/" + name);
        handler.onListen(null, event -> emit("event " + name + " " + GSON.toJson(event)));
    }

    private void call(String method, String json) {
        Map<String, Object> args = null;
        if (json != null) {
            args = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                args.put(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : v.toString());
            }
        }
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) messenger.getHandler(METHOD_CHANNEL);
        handler.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                boolean jsonText = result instanceof String && ((String) result).matches("(?s)\\s*[\\[{].*");
                emit("reply " + method + " " + (jsonText ? result : GSON.toJson(result)));
            }

            @Override
            public void notImplemented() {
                emit("reply " + method + " notImplemented");
            }
        });
    }

    /** The adapter's state and the system's ACTION_STATE_CHANGED broadcasts of the switch. */
    private void bluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int from = on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        int middle = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        int to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setState(middle);
        broadcast(middle, from);
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(to);
        broadcast(to, middle);
    }

    private void broadcast(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        settle();
    }

    /** Time passes: the clock advances in steps, and every looper runs what is due. */
    private void advance(long ms) {
        for (long done = 0; done < ms; done += 50) {
            ShadowLooper.idleMainLooper(Math.min(50, ms - done), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs what is due on every looper, lets worker threads finish, then reports new starts. */
    private void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException e) {
                    // a looper that has quit
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : started;
            Uri stream = shown.getParcelableExtra(Intent.EXTRA_STREAM);
            emit("started " + started.getAction() + " " + shown.getType() + " " + stream);
        }
        if (!background && shadowOf(activity).isTaskMovedToBack()) {
            background = true;
            emit("background");
        }
    }

    private void emit(String line) {
        output.add(line);
        if (echo != null) {
            echo.println(line);
        }
    }

    static byte[] hex(String s) {
        String h = s.replaceAll("\\s+", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
