package com.belmevio.iom700ns.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;

/**
 * A serial tty opened for reading and writing, in plain Java. The line settings (raw mode, baud
 * rate) are the ones the device already has, so baudrate and flags are not applied here.
 */
public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private InputStream mInputStream;

    /**
     * Throws IOException when the device cannot be opened; the input side is opened first, so a
     * missing device is never created.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        mFileInputStream = new FileInputStream(device);
        try {
            mFileOutputStream = new FileOutputStream(device);
        } catch (IOException e) {
            mFileInputStream.close();
            throw e;
        }
        // Reads go through the file channel, so close() from another thread ends a blocked read
        // with an IOException.
        mInputStream = Channels.newInputStream(mFileInputStream.getChannel());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
