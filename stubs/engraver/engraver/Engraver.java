package engraver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the laser engraver, a device this machine lacks (see ../shared/engraver.md). It plays
 * the remote side of the Bluetooth LE link through Robolectric's Bluetooth shadows: it offers the
 * service, its write and notify characteristics and the 0x2902 descriptor, drives the connect
 * chain, answers every write, and answers the text it receives from its own settings. Its replies
 * come from its own thread, as a device's would. With a Wi-Fi name set it also takes print jobs on
 * TCP port 3333 of the loopback address. It keeps all it received for a run to read.
 */
public class Engraver {
    static final UUID SERVICE = UUID.fromString("00000001-8c26-476f-89a7-a108033a69c7");
    static final UUID WRITE = UUID.fromString("0000000b-8c26-476f-89a7-a108033a69c7");
    static final UUID NOTIFY = UUID.fromString("0000000a-8c26-476f-89a7-a108033a69c7");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final Pattern FILE_LINE = Pattern.compile("\\$@file@name=(\\S+?)@size=(\\d+)@uncompress_size=(\\d+)");

    // Its own settings.
    public float printAreaWidth = 150, printAreaHeight = 150;
    public float maxSpeedX = 12000, maxSpeedY = 10000;
    public int sdSize = 0;
    public boolean busy = false;
    public boolean reachable = true;
    /** A command whose reply the engraver withholds, as a machine that is slow to answer. */
    public volatile String withhold = null;
    /** How many of the next writes fail, as on a poor link. */
    public volatile int failingWrites = 0;
    public String wifiName = null;

    // What it received.
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    public final StringBuffer text = new StringBuffer();
    public final List<String> parts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> socketParts = Collections.synchronizedList(new ArrayList<>());
    public volatile int largestWrite = 0;
    public volatile int connections = 0;
    public volatile int failedInflations = 0;

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattService service;
    private final ExecutorService replies = Executors.newSingleThreadExecutor();
    private final List<int[]> announced = new ArrayList<>();
    private final List<int[]> expected = new ArrayList<>();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private String storage;
    private int sdJobs;
    private ServerSocket server;
    public volatile boolean socketClosed;
    public volatile Exception socketError;

    public Engraver(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // Each connectGatt of the app is answered from the main looper, after connectGatt returned.
        shadowOf(device).setGattConnectionInterceptor(newGatt ->
                new Handler(Looper.getMainLooper()).post(() -> answerConnection(newGatt)));
    }

    /** Found by the phone's discovery. */
    public void found(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void answerConnection(BluetoothGatt newGatt) {
        connections++;
        if (!reachable) {
            shadowOf(newGatt).getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // A link changes state some time after it was asked to.
                replies.execute(() -> {
                    sleep(50);
                    app.onConnectionStateChange(g, status, newState);
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Acknowledged from the engraver's thread, after what the write brings about.
                byte[] value = characteristic.getValue().clone();
                int result = failingWrites > 0 && failingWrites-- > 0 ? BluetoothGatt.GATT_FAILURE : status;
                replies.execute(() -> {
                    if (result == BluetoothGatt.GATT_SUCCESS) {
                        received(value);
                    }
                    app.onCharacteristicWrite(g, characteristic, result);
                });
            }
        });
        shadowOf(newGatt).notifyConnection(device.getAddress());
    }

    /** The link drops, as when the machine is switched off. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a line to the app as a notification, from the engraver's own thread. */
    public void send(String line) {
        replies.execute(() -> {
            notify.setValue((line + "\n").getBytes(StandardCharsets.UTF_8));
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    /** Waits until every reply sent so far has reached the app. */
    public void drain() throws Exception {
        replies.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private synchronized void received(byte[] value) {
        writes.add(value);
        largestWrite = Math.max(largestWrite, value.length);
        if (!expected.isEmpty()) {
            receiveData(value);
            return;
        }
        String command = new String(value, StandardCharsets.ISO_8859_1);
        text.append(command);
        if (withhold != null && command.startsWith(withhold)) {
            return;
        }
        if (command.startsWith("\n$@link=ble")) {
            send("msg@connect ok");
        } else if (command.startsWith("$I\n$H\n$$")) {
            if (busy) {
                send("msg@system busy");
                return;
            }
            if (wifiName != null) {
                send("WIFI ssid=" + wifiName + " password=secret ip=" + InetAddress.getLoopbackAddress().getHostAddress());
            }
            send(String.format(Locale.US, "$110=%.3f", maxSpeedX));
            send(String.format(Locale.US, "$111=%.3f", maxSpeedY));
            send(String.format(Locale.US, "$130=%.3f", printAreaWidth));
            send(String.format(Locale.US, "$131=%.3f", printAreaHeight));
        } else if (command.equals("\u0018")) {
            send("msg@stop finish");
        } else if (command.startsWith("$RST=*")) {
            // Restoring its defaults takes the machine a moment.
            replies.execute(() -> sleep(300));
            send("[MSG:Restoring defaults]");
        } else if (command.startsWith("$@tf get_size")) {
            announced.clear();
            storage = null;
            send("msg@sd size=" + sdSize);
        } else if (command.startsWith("$@print@part=")) {
            send("msg@printing receive pack_number");
        } else if (command.startsWith("$@file@name=")) {
            Matcher matcher = FILE_LINE.matcher(command);
            matcher.find();
            int[] part = {Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))};
            announced.add(part);
            if ("psram".equals(storage)) {
                expected.add(part);
            }
            send("msg@printing ask package");
        } else if (command.startsWith("$@print@storage=")) {
            storage = command.contains("sd_card") ? "sd_card" : "psram";
            send("msg@printing receive storage_mode");
            if (storage.equals("psram")) {
                send("msg@printing ask pack_info");
            } else {
                // The parts may come on the Bluetooth link or, when a socket is open, on that.
                expected.addAll(announced);
                sdJobs++;
                notifyAll();
            }
        }
    }

    private void receiveData(byte[] value) {
        data.write(value, 0, value.length);
        int[] part = expected.get(0);
        if (data.size() < part[0]) {
            return;
        }
        parts.add(inflate(data.toByteArray(), part[1]));
        data.reset();
        expected.remove(0);
        if (expected.isEmpty()) {
            // The machine takes a moment to store what it received.
            sleep(100);
            send("msg@printing receive package");
            if (storage.equals("psram")) {
                send("msg@printing ask pack_info");
            }
        }
    }

    private String inflate(byte[] compressed, int size) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] out = new byte[size];
        try {
            if (inflater.inflate(out) != size || !inflater.finished()) {
                failedInflations++;
            }
        } catch (DataFormatException e) {
            failedInflations++;
        }
        return new String(out, StandardCharsets.ISO_8859_1);
    }

    /**
     * Listens on TCP port 3333 of the loopback address. A job's compressed parts come on a
     * connection made before the job's header handshake on the Bluetooth link;
     * each part is answered with "ok", and the whole job with "msg@printing receive done" on the
     * Bluetooth link.
     */
    public void listen() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3333));
        daemon(() -> {
            try (ServerSocket s = server) {
                while (true) {
                    Socket socket = s.accept();
                    int job = sdJobs;
                    daemon(() -> receiveJob(socket, job));
                }
            } catch (IOException e) {
                socketError = e;
            }
        });
    }

    /** Switched off: stops listening. */
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private void receiveJob(Socket socket, int jobsBefore) {
        try (Socket s = socket) {
            synchronized (this) {
                while (sdJobs == jobsBefore) {
                    wait();
                }
            }
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int[] part : announced) {
                byte[] compressed = new byte[part[0]];
                in.readFully(compressed);
                synchronized (this) {
                    // The parts come on the socket, so none are expected on the Bluetooth link.
                    expected.clear();
                }
                socketParts.add(inflate(compressed, part[1]));
                parts.add(socketParts.get(socketParts.size() - 1));
                try {
                    out.write("ok\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // The app may have closed its end already.
                }
            }
            socketClosed = in.read() == -1;
            send("msg@printing receive done");
        } catch (Exception e) {
            socketError = e;
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
