/*
 * Keeps one lazily created instance around the default Bluetooth adapter and offers three separate
 * flows: turning the adapter on, discovering devices, and holding an RFCOMM link to the
 * serial-port service UUID. Turning the adapter on and scanning each register a broadcast
 * receiver, which is removed once a final state or the end of discovery arrives. connect closes
 * any current socket first. A new thread then opens the socket, publishes it in the volatile
 * mSocket and mConnected fields, and passes read chunks to the handler until the stream ends or
 * fails. scanDevices sets the three scan fields together, and cancelScan unregisters and clears
 * the receiver.
 */
package com.belmevio.iom700ns.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Serial (SPP) link over Bluetooth to one device at a time, on the default adapter. The link's
 * callbacks run on its own thread; scan and enable callbacks run on the main thread.
 */
public class BluetoothSerialClient {

    /**
     * The standard Serial Port Profile UUID; the remote device must offer a service record with
     * it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothSerialClient sInstance;

    private final BluetoothAdapter mAdapter;
    /**
     * Written by the link thread and by close on the caller's thread, hence volatile.
     */
    private volatile BluetoothSocket mSocket;
    private volatile boolean mConnected = false;

    /**
     * The context the scan receiver was registered with; cancelScan unregisters from it rather
     * than from the context it is passed.
     */
    private Context mScanContext;
    private BroadcastReceiver mScanReceiver;
    private OnScanListener mScanListener;

    public interface BluetoothStreamingHandler {
        void clearMemory();
        void onData(byte[] buffer, int size);
        void onConnected();
        void onDisconnected();
        void onError(Exception e);
    }

    public interface OnScanListener {
        void onStart();
        void onFoundDevice(BluetoothDevice bluetoothDevice);
        void onFinish();
    }

    public interface OnBluetoothEnabledListener {
        void onBluetoothEnabled(boolean success);
    }

    /**
     * Returns null when the device has no Bluetooth adapter.
     */
    public static synchronized BluetoothSerialClient getInstance() {
        // synchronized makes concurrent first calls create a single instance. A missing adapter is
        // not cached, so each later call checks again.
        if (sInstance == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) return null;
            sInstance = new BluetoothSerialClient(adapter);
        }
        return sInstance;
    }

    private BluetoothSerialClient(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    public BluetoothAdapter getBluetoohAdapter() {
        return mAdapter;
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mAdapter.getBondedDevices();
    }

    public boolean isConnection() {
        return mConnected;
    }

    /**
     * Turns the adapter on if needed and reports whether it is on.
     */
    public void enableBluetooth(final Context context, final OnBluetoothEnabledListener listener) {
        if (mAdapter.isEnabled()) {
            listener.onBluetoothEnabled(true);
            return;
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Intermediate states such as turning on are ignored; the receiver stays
                // registered until the adapter settles on on or off.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    context.unregisterReceiver(this);
                    listener.onBluetoothEnabled(state == BluetoothAdapter.STATE_ON);
                }
            }
        };
        // Registered before enable() so that a state change following at once is not missed.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Either answer may be known at once, in which case no state broadcast is awaited.
        boolean started = mAdapter.enable();
        // When enable() refuses, or the adapter is already on, the receiver is removed and the
        // listener gets the answer directly; a refused request, for example, reports false.
        if (!started || mAdapter.isEnabled()) {
            context.unregisterReceiver(receiver);
            listener.onBluetoothEnabled(started);
        }
    }

    /**
     * Runs discovery and reports each device found, until cancelScan or the end of discovery.
     */
    public void scanDevices(Context context, OnScanListener listener) {
        // Ends any earlier scan first, which reports onFinish to its listener and frees its
        // receiver.
        cancelScan(context);

        mScanContext = context;
        mScanListener = listener;
        mScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    mScanListener.onFoundDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                } else {
                    // ACTION_DISCOVERY_FINISHED is the only other action in the filter; it ends
                    // the scan through cancelScan, so onFinish is reported once.
                    cancelScan(ctx);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mScanReceiver, filter);

        listener.onStart();
        // If discovery cannot start, onStart is followed at once by onFinish.
        if (!mAdapter.startDiscovery()) {
            cancelScan(context);
        }
    }

    /**
     * Stops discovery; a scan in progress then reports onFinish.
     */
    public void cancelScan(Context context) {
        mAdapter.cancelDiscovery();

        // Only a registered receiver leads to unregistering and onFinish, so a second call does
        // not report onFinish again.
        if (mScanReceiver != null) {
            mScanContext.unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
            mScanListener.onFinish();
        }
    }

    /**
     * Opens the link on a new thread, replacing any previous one. The handler then gets
     * onConnected and every chunk read through onData, then onDisconnected; or onError when the
     * link cannot be opened.
     */
    public boolean connect(Context context, final BluetoothDevice device, final BluetoothStreamingHandler handler) {
        // Closing the old socket ends its read loop, and that thread then reports onDisconnected
        // to its own handler.
        close();
        handler.clearMemory();

        new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // Discovery is stopped before connecting because a running scan competes with
                    // the connection attempt.
                    mAdapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the link is up or the attempt fails with an IOException.
                    socket.connect();
                } catch (IOException e) {
                    closeSocket(socket);
                    handler.onError(e);
                    return;
                }

                // Published only after a successful connect, so isConnection stays false during
                // the attempt.
                mSocket = socket;
                mConnected = true;
                handler.onConnected();

                try {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    int size;
                    // read blocks until data arrives; -1 at end of stream leaves the loop, and an
                    // IOException, such as one caused by close(), also ends it. The same buffer is
                    // reused for each read, so the handler must use or copy the first size bytes
                    // before returning.
                    while ((size = in.read(buffer)) >= 0) {
                        handler.onData(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Clears the shared fields only if no newer connect has replaced this socket, so
                // an older thread ending does not mark a newer link as down.
                if (mSocket == socket) {
                    mConnected = false;
                    mSocket = null;
                }
                closeSocket(socket);
                handler.onDisconnected();
            }
        }.start();

        // Always true here; success or failure arrives later through the handler.
        return true;
    }

    private void close() {
        BluetoothSocket socket = mSocket;
        mSocket = null;
        mConnected = false;
        // A null socket, when nothing is connected, is skipped by closeSocket.
        closeSocket(socket);
    }

    private static void closeSocket(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
