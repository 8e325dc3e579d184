/*
 * Drives a measuring instrument over two serial ports as a bound service. Method calls become
 * request frames, and reply frames become TDIServiceData values and broadcast Intents. Command
 * methods send through sendCmdData to the port chosen by mUseSerialPort and arm a 5 s timeout;
 * reader threads pass bytes to setReadData, which buffers them until one whole frame is present
 * and then dispatches on its command code. Multi-step procedures are chained through
 * _sequenceType: each reply handler sends the next command, or resets it to Normal and broadcasts
 * completion. Ports must be opened with getSerialPort and selected with setUseSerialPort before
 * sending.
 */
package com.belmevio.iom700ns.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.belmevio.iom700ns.packet.DataRequest;
import com.belmevio.iom700ns.packet.StatusRequest;
import com.belmevio.iom700ns.packet.Uta100Command;
import com.belmevio.iom700ns.serialport.SerialPort;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;
import com.belmevio.iom700ns.util.EventUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class SerialService extends Service {
    private static final String TAG = "SERIAL TAG";
    private static final String TAG_CURRENT = "SERIAL_SERVICE ";

    private static final boolean TOAST_DEBUG = false;

    public static final String TOAST = "toast";

    /**
     * Milliseconds between sending a command and the mGetData timeout. Any received chunk cancels
     * it in setReadData, so the delay broadcast only goes out when nothing at all arrives for 5 s
     * after a send.
     */
    public static final int TDI_GETDATA_TIME_WAITING = 5000;
    /**
     * Milliseconds a frame may stay incomplete. Each chunk that leaves the buffer past the header
     * but short of its full length re-posts mGetRawData with this delay, so it fires only after 10
     * s without a completing chunk.
     */
    public static final int TDI_GETRAWDATA_TIME_WAITING = 10000;

    /**
     * Stop request for the averaged scan. While it is true, the next status reply in
     * PROCESS_AVG_MEASURE sends scanStop instead of another poll; the CMD_SCAN_STOP reply sets it
     * back to false.
     */
    public boolean isStopScan = false;
    /**
     * One-shot flag read in the PROCESS_AVG_MEASURE status poll. While the scan is still running
     * it switches the chain to GET_AVG_MEASURE_SHOW_SORAPI and is cleared there, so the parameters
     * are read mid-scan a single time.
     */
    public boolean isShowAvgScan = false;
    public int mShowCount = 0;
    /**
     * Record id captured by getRange while _sequenceType is GET_SORFILE. The reply handlers of
     * that chain pass it in turn to getFreq, getWaveLength, getPulseWidth, getAverage and getIOR.
     */
    private int mSorFileID = 0;

    /**
     * Start sample of the next raw-data page, set by getRawData(int, int). A value above zero
     * tells the CMD_GET_RAW_DATA handler to request another page; zero means the last page is
     * already in flight. endRawData holds that page's planned end.
     */
    public int startRawData = 0;
    public int endRawData = 0;

    /**
     * Overall end sample of a paged raw-data read. getRawData(int, int) reads it as the limit and
     * zeroes it when it requests the final page, so callers set it before asking for the first
     * page.
     */
    public int inputEndRawData = 0;

    /**
     * Sample window of the page in flight, a multiple of 256 because it is derived from block
     * numbers. cmdGetRawData keeps only reply samples whose position falls in [startRawDataIndex,
     * endRawDataIndex).
     */
    public int startRawDataIndex = 0;
    public int endRawDataIndex = 0;

    public int cwdmCount = 0;

    /**
     * Command timeout: sendCmdData and sendCmdDataForSFPDDM post mGetData, while setReadData and
     * the Bluetooth onData remove it. The Handler takes the Looper of the thread that constructs
     * the service, so both timeout Runnables run there while setReadData runs on the reader
     * threads.
     */
    private Handler mGetDataTimer = new Handler();
    private Runnable mGetData = new Runnable() {
        @Override
        public void run() {
           broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_DELAY);
        }
    };

    /**
     * Incomplete-frame watchdog: when it fires, the partial frame is discarded and clients receive
     * the raw-data delay action.
     */
    private Handler mGetRawDataTimer = new Handler();
    private Runnable mGetRawData = new Runnable() {
        @Override
        public void run() {
            CommonUtil.LogW(TAG, "mGetRawDataTimer Runnable");

            // Clearing first means the next chunk is parsed as the start of a new frame instead of
            // being appended to stale bytes.
            clearByteBuffer();
            broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_RAWDATA_DELAY);
        }
    };

    /**
     * Step of the multi-reply procedure in progress. Clients set it before sending the first
     * command. Each reply handler in setReadData reads it to pick the next command and sets Normal
     * when its chain ends. Under Normal, replies only store their values.
     */
    public enum SequenceType {
        BT_CONNECT_FOR_FISRT,

        /** 초기 동작 */
        CHECK_HW_INFO,
        CHECK_HW_PARAMETER,

        /** 실시간 측정 */
        PROCESS_REAL_TIME,
        PROCESS_REAL_TIME_CHECK,
        PROCESS_REPEAT_REAL_TIME,
        GET_REALTIME_PARAMETER,
        GET_REALTIME_RAWDATA,
        GET_REALTIME_RAWDATA_REPEAT,

        /** 세션 간 측정 */
        PROCESS_AVG_MEASURE,
        PROCESS_AVG_MEASURE_CHECK,
        GET_AVG_MEASURE_SORAPI,
        GET_AVG_MEASURE_RAWDATA,
        GET_AVG_MEASURE_SHOW_SORAPI,

        GET_AVG_MEASURE_PON_SORAPI,
        GET_AVG_MEASURE_PON_RAWDATA,
        GET_AVG_MEASURE_PON_SHOW_SORAPI,

        GET_SORFILE,
        GET_SORFILE_RAWDATA,

        OPEN_OPM,
        READ_OPM,

        OPEN_SFP,
        READ_SFP,
        CHECK_SFP_OPM,
        CHECK_SFP_LFT,
        CHECK_SFP_CWDM,
        CHECK_SFP_OTDR,

        CHECK_DEVICE_INFO,
        CHECK_FOR_SERVER,
        CHECK_FOR_BOARD,

        CHECK_CWDM_SPEC,
        CHECK_CWDM_OTDR_SPEC,
        CHECK_CWDM_LFT_SPEC,
        CHECK_START_CWDM_SPEC,

        GET_STATUS_FOR_CWDM,

        STATUS_ERROR,
        Normal
    }

    /**
     * Tracks whether the Bluetooth link is being connected for the first time, so onError can
     * broadcast a distinct failure value for that attempt.
     */
    public enum SequenceBtType {
        BT_CONNECT_FOR_FISRT,
        Normal
    }

    /**
     * Public so clients can start a chain by setting it before their first command; setReadData
     * then advances it from the reader thread that delivered the reply.
     */
    public SequenceType _sequenceType = SequenceType.Normal;
    public SequenceBtType _sequenceBtType = SequenceBtType.Normal;

    /**
     * Chooses the wavelength written when CHECK_HW_INFO reaches the model-name reply: 0 sends
     * 1550, 1 sends 1625, and any other value ends the check at once without writing one.
     */
    public int mMode = 0;

    /**
     * Receive accumulator, initially the same buffer object as TDIServiceData's. Its position
     * counts the bytes of the current frame received so far. Parsing reads with absolute get(i),
     * so the position moves only on put and clear.
     */
    private ByteBuffer mmByteBuffer = TDIServiceData.getInstance().mmByteBuffer;

    /**
     * Selects the output port in sendCmdData: 1 writes to the OTDR stream and 2 to the OPM stream.
     * Any other value builds the frame but writes nothing, though the timeout is still armed. It
     * also affects parsing: 1 enables the lone-byte drop after power-on, and 2 makes a
     * CMD_SCAN_AVG reply count as a CWDM start.
     */
    private int mUseSerialPort = 0;
    private SerialPort mOtdrSerialPort;
    private InputStream mOtdrInputStream;
    protected OutputStream mOtdrOutputStream;

    private SerialPort mOpmSerialPort;
    private InputStream mOpmInputStream;
    protected OutputStream mOpmOutputStream;

    private OtdrReadThread mOtdrReadThread;
    private OpmReadThread mOpmReadThread;
    /**
     * Read chunk for the OTDR port; the OPM reader uses 48 bytes. A frame longer than one chunk is
     * reassembled in setReadData.
     */
    private int mOtdrReadBufferSize = 8 * 1024;

    /**
     * Set by setOtdrPowerOn and cleared by the next received chunk. If that chunk is a single byte
     * while port 1 is in use, it is discarded instead of being taken as the first header byte.
     */
    private boolean isOtdrPowerOn = false;

    /**
     * Binder given to clients
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created on the first connectBT call from the shared BluetoothSerialClient instance.
     */
    private BluetoothSerialClient mClient = null;

    /**
     * Blocking reader for the OTDR port. Every positive-length read is passed to setReadData, so
     * frame parsing and the reply chains run on this thread. The loop ends on interrupt, on an
     * IOException, or once closeSerialPort has nulled the input stream.
     */
    private class OtdrReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            while(!isInterrupted()) {
                int size;
                try {
                    if (mOtdrInputStream == null) return;

                    byte[] buffer = new byte[mOtdrReadBufferSize];

                    // Returns the number of bytes read; a zero or end-of-stream result is not
                    // forwarded.
                    size = mOtdrInputStream.read(buffer);
                    if (size > 0) {
                        setReadData(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Same loop for the OPM port with a 48-byte chunk. Any longer reply, such as the SFP DDM frame
     * read up to offset 92, therefore reaches setReadData over several calls.
     */
    private class OpmReadThread extends Thread {
        @Override
        public void run() {
            super.run();

            while(!isInterrupted()) {
                int size;
                try {
                    if (mOpmInputStream == null) return;

                    byte[] buffer = new byte[48];

                    size = mOpmInputStream.read(buffer);
                    if (size > 0) {
                        setReadData(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

        }
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public SerialService getService() {
            // Return this instance so clients can call public methods
            return SerialService.this;
        }
    }

    /**
     * Only logs. Serial ports are opened later through getSerialPort and the Bluetooth link
     * through connectBT.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        CommonUtil.LogD(TAG, "SERIAL_SERVICE onCreate");
    }

    /**
     * START_NOT_STICKY: if the system kills the process, the service is not recreated until it is
     * explicitly started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CommonUtil.LogD(TAG, "SERIAL_SERVICE super.onStartCommand START");

        return START_NOT_STICKY;
    }

    /**
     * Removes both pending timeouts so neither Runnable fires after destruction. Open serial ports
     * and their reader threads are left to closeSerialPort.
     */
    @Override
    public void onDestroy() {
        mGetDataTimer.removeCallbacks(mGetData);
        mGetRawDataTimer.removeCallbacks(mGetRawData);

        CommonUtil.LogD(TAG, "SERIAL_SERVICE onDestroy START");
    }

    /**
     * Deprecated start callback; it only logs the start id.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        CommonUtil.LogD(TAG, "SERIAL_SERVICE onStart startId = " + startId);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        CommonUtil.LogD(TAG, "SERIAL_SERVICE onBind");

        return mBinder;
    }

    /**
     * Reports true unconditionally, so each command wrapper below sends its frame.
     */
    public boolean isConnectionUSB() {
        return true;
    }

    /**
     * Command wrappers like this one send a single request and return false in every case. The
     * outcome arrives later as a reply frame handled in setReadData, which may issue the next
     * command of the current chain and finally broadcasts a result action.
     */
    public boolean getSerialNumber() {
        if (isConnectionUSB()) {
            CommonUtil.LogW(TAG, "getSerialNumber ");
            sendCmdData(Uta100Command.CMD_GET_SERIALNUMBER, 0, 0);
        }
        return false;
    }

    /**
     * In CHECK_HW_INFO and CHECK_DEVICE_INFO the reply continues with getSpec. The hardware
     * version is stored untrimmed, unlike the firmware version and model name.
     */
    public boolean getHWVersion() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_HW_VERSION, 0, 0);
        }
        return false;
    }

    /**
     * The reply continues with getModelName in CHECK_HW_INFO, CHECK_DEVICE_INFO and
     * CHECK_FOR_SERVER. In every sequence it stores the trimmed version in TDIServiceData and
     * ServerManager.
     */
    public boolean getFWVersion() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_FW_VERSION, 0, 0);
        }
        return false;
    }

    /**
     * The reply goes to mSpec or, in the four CWDM check sequences, to mCwdmSpec.
     */
    public boolean getSpec() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_SPEC, 0, 0);
        }
        return false;
    }

    /**
     * The 8-byte ASCII reply is the branch point of several chains. It ends CHECK_FOR_SERVER and
     * CHECK_FOR_BOARD, asks for the serial number in CHECK_DEVICE_INFO, and writes the wavelength
     * in CHECK_HW_INFO.
     */
    public boolean getModelName() {
        if (isConnectionUSB()) {
            CommonUtil.LogW(TAG, "checkBoard 1");
            sendCmdData(Uta100Command.CMD_GET_MODEL_NAME, 0, 0);
        }
        return false;
    }

    /**
     * The reply clears isStopScan and, in PROCESS_AVG_MEASURE or STATUS_ERROR, ends the sequence
     * with the stop broadcast.
     */
    public boolean scanStop() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SCAN_STOP, 0, 0);
        }
        return false;
    }

    /**
     * The id reaches the frame unchanged. The reply is stored in mWaveLength and drives the next
     * step of the SOR-file read, the hardware-parameter check and the averaged-scan read.
     */
    public boolean getWaveLength(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_WAVE_LENGTH, id, 0);
        }
        return false;
    }

    /**
     * sendCmdData overwrites the id with 1 for this command, so the id given here does not reach
     * the frame.
     */
    public boolean getPulseWidth(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_PLUSE_WIDTH, id, 0);
        }
        return false;
    }

    /**
     * Records the id only during GET_SORFILE, where this request is the first step, so the
     * following steps reuse it. In the frame itself the id is replaced by 1 in sendCmdData.
     */
    public boolean getRange(int id) {
        if (isConnectionUSB()) {
            if (_sequenceType == SequenceType.GET_SORFILE) {
                mSorFileID = id;
            }
            sendCmdData(Uta100Command.CMD_GET_RANGE, id, 0);
        }
        return false;
    }

    /**
     * As with the range and pulse-width reads, the frame carries id 1 whatever id is passed.
     */
    public boolean getAverage(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_AVER, id, 0);
        }
        return false;
    }

    /**
     * First of the threshold reads that CHECK_HW_PARAMETER walks through: reference, then
     * non-reference, then end threshold, then IOR.
     */
    public boolean getRefThreshold() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_REF_THRESHOLD, 0, 0);
        }
        return false;
    }

    public boolean getNoRefThreshold() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_NOREF_THRESHOLD, 0, 0);
        }
        return false;
    }

    public boolean getEndRefThreshold() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_END_THRESHOLD, 0, 0);
        }
        return false;
    }

    /**
     * The id reaches the frame unchanged; the reply is divided by 1,000,000 into mIOR.
     */
    public boolean getIOR(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_IOR, id, 0);
        }
        return false;
    }

    /**
     * Last read of CHECK_HW_PARAMETER. Its reply sets mAutoRange true for any non-zero value and
     * completes that check.
     */
    public boolean getAutoRange() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_AUTO_RANGE, 0, 0);
        }
        return false;
    }

    /**
     * The id is replaced by 1 in sendCmdData. The reply is clamped at zero, then stored either
     * as-is for real time or divided by 1000 for the averaged-scan and SOR-file reads.
     */
    public boolean getFreq(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_FREQ, id, 0);
        }
        return false;
    }

    /**
     * The flag travels as 1 or 0 in the data field of a DataRequest frame. In PROCESS_REAL_TIME
     * and PROCESS_AVG_MEASURE its reply starts the write chain: setRange (only with auto range
     * off), wavelength, pulse width, average, the three thresholds, IOR, then the scan start.
     */
    public boolean setAutoRange(boolean mAutoRange) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_AUTO_RANGE, 0, mAutoRange ? 1 : 0);
        }
        return false;
    }

    /**
     * mSettingRange keeps the requested value with its fraction, because the code sent for the
     * short ranges cannot tell them apart. The range, status and IOR handlers restore it from
     * there when auto range is off. Any other value is truncated toward zero, e.g. 2.5 is sent as
     * 2.
     */
    public boolean setRange(double mRange) {
        if (isConnectionUSB()) {
            int range = (int)mRange;

            TDIServiceData.getInstance().mSettingRange = mRange;
            // short ranges are all sent as range code 4
            if (mRange == 1 || mRange == 0.5 || mRange == 0.1 ) {
                range = 4;
            }

            sendCmdData(Uta100Command.CMD_SET_RANGE, 0, range);
        }
        return false;
    }

    /**
     * Its reply continues the PROCESS_* write chain with setPulseWidth, or ends CHECK_HW_INFO.
     */
    public boolean setWaveLength(int mWaveLength) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_WAVE_LENGTH, 0, mWaveLength);
        }
        return false;
    }

    /**
     * Sent with id 1 by sendCmdData. PROCESS_REAL_TIME writes 0 here and PROCESS_AVG_MEASURE
     * writes the stored mAverage; in CHECK_HW_PARAMETER the reply triggers a fresh read of the
     * average.
     */
    public boolean setAverage(int mAverage) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_AVER, 0, mAverage);
        }
        return false;
    }

    public boolean setPulseWidth(int mPulseWidth) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_PLUSE_WIDTH, 0, mPulseWidth);
        }
        return false;
    }

    /**
     * Thresholds travel in thousandths, truncated toward zero: 0.25 is sent as 250, and the
     * matching GET reply divides by 1000 again.
     */
    public boolean setRefThreshold(double mRefThreshold) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_REF_THRESHOLD, 0, (int)(mRefThreshold * 1000));
        }
        return false;
    }

    public boolean setNoRefThreshold(double mNonRefThreshold) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_NOREF_THRESHOLD, 0, (int)(mNonRefThreshold * 1000));
        }
        return false;
    }

    public boolean setEndThreshold(double mEndRefThreshold) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_END_THRESHOLD, 0, (int)(mEndRefThreshold * 1000));
        }
        return false;
    }

    /**
     * IOR travels in millionths, truncated by the cast: 1.4682 becomes 1468200, and the GET reply
     * divides by 1,000,000 again.
     */
    public boolean setIOR(double mIOR) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_IOR, 0, (int)(mIOR * 1000000.0));
        }
        return false;
    }

    /**
     * Sends the id unchanged as a single raw-data request; the paged form below packs a block
     * range into the id instead.
     */
    public boolean getRawData(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_RAW_DATA, id, 0);
        }
        return false;
    }

    /**
     * Requests one page of at most 12800 samples (50 blocks of 256) from start toward
     * inputEndRawData. While startRawData stays above zero, the CMD_GET_RAW_DATA reply calls this
     * again with startRawData and endRawData.
     */
    public boolean getRawData(int start, int end) {
        CommonUtil.LogW(TAG, "getRawData init start = " + start + " end = " + end);
        if (isConnectionUSB()) {

            int idStart = 0;
            int idEnd = 0;

            // raw data is requested in blocks of 256 samples, at most 12800 samples per request
            int blockStart = start / 256 * 256;

            // Example with inputEndRawData 30000: start 0 asks for blocks 0 to 50 and sets
            // startRawData to 12800. Start 12800 asks for blocks 50 to 100 and sets 25600. Start
            // 25600 leaves only 4400 samples, so the final branch asks for blocks 100 to 118 and
            // zeroes the page fields.
            if (inputEndRawData - start > 12800) {

                // The next page starts 50 blocks on, and endRawData is capped at inputEndRawData.
                // Since startRawData is at least 12800 here, the reply handler sees a value above
                // zero and continues.
                startRawData = blockStart + 12800;

                if (startRawData >= inputEndRawData){
                    endRawData = inputEndRawData;
                }
                else {
                    endRawData = startRawData + 12800;
                }

                int readEnd = blockStart + 12800;

                idStart = blockStart / 256;
                // The end block is rounded up, so a partial block counts as a whole one. For
                // example, 30000 samples end in block 118 because 30000 = 117 * 256 + 48.
                idEnd = readEnd / 256 + ((readEnd % 256 > 0) ? 1 : 0);

                CommonUtil.LogW(TAG, "getRawData repeat start = " + idStart + " end = " + idEnd);
            }
            else {

                // Final page: inputEndRawData is copied before being cleared, and startRawData
                // becomes 0, which the reply handler reads as the end of the paged read.
                int lastEnd = inputEndRawData;

                startRawData = 0;
                endRawData = 0;

                inputEndRawData = 0;

                idStart = blockStart / 256;
                idEnd = lastEnd / 256 + ((lastEnd % 256 > 0) ? 1 : 0);

                CommonUtil.LogW(TAG, "getRawData Finish start = " + idStart + " end = " + idEnd);
            }

            // Window in samples for cmdGetRawData, e.g. blocks 100 to 118 give 25600 to 30208.
            startRawDataIndex = idStart * 256;
            endRawDataIndex = idEnd * 256;
            CommonUtil.LogW(TAG, "getRawData Finish startRawDataIndex = " + startRawDataIndex + " endRawDataIndex = " + endRawDataIndex);

            // The start block goes in the upper bits and the end block in the low eight: blocks
            // 100 and 118 give (100 << 8) | 118 = 25718. The end block must stay below 256, i.e.
            // under 65536 samples, or its bits overlap the start block.
            sendCmdData(Uta100Command.CMD_GET_RAW_DATA, (idStart << 8) | idEnd, 0);
        }
        return false;
    }

    /**
     * Step of the GET_AVG_MEASURE_RAWDATA chain: event data, then total distance, then total loss,
     * then event info, which ends it.
     */
    public boolean getEventData(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_EVENT_DATA, id, 0);
        }
        return false;
    }

    public boolean getTotalDistance(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_TOTAL_DISTANCE, id, 0);
        }
        return false;
    }

    public boolean getTotalLoss(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_TOTAL_LOSS, id, 0);
        }
        return false;
    }

    public boolean getEventInfo(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_EVENT_INFO, id, 0);
        }
        return false;
    }

    /**
     * In PROCESS_AVG_MEASURE its reply starts the status poll; while port 2 is selected, the same
     * reply is taken as the CWDM start confirmation instead.
     */
    public boolean scanStartAVG() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SCAN_AVG, 0, 0);
        }
        return false;
    }

    /**
     * Its reply starts the status poll in PROCESS_REAL_TIME and PROCESS_REPEAT_REAL_TIME.
     */
    public boolean scanStartRealTime() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SCAN_REALTIME, 0, 0);
        }
        return false;
    }

    /**
     * Status poll: each reply reporting a value other than 0 or 2 sends this again at once, so
     * polling runs reply to reply until the device reports 0 or 2.
     */
    public boolean getStatus() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_STATUS, 0, 0);
        }
        return false;
    }

    public boolean deleteAllFile() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_DATA_DELETE, 0, 0);
        }
        return false;
    }

    /**
     * The reply ends OPEN_OPM with its own broadcast. In any other sequence it sends the
     * repeat-read broadcast, and both cases reset the sequence to Normal.
     */
    public boolean getOpm(int id) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_OPM, id, 0);
        }
        return false;
    }

    /**
     * Its reply is only logged; no chain continues from it.
     */
    public boolean setSourceLD(int data) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_LD_SRC, 0, data);
        }
        return false;
    }

    /**
     * Its reply is only logged; no chain continues from it.
     */
    public boolean setRedLD(int data) {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_LD_RED, 0, data);
        }
        return false;
    }

    /**
     * The reply's values are appended to eventPonList, and the sequence ends with a broadcast.
     */
    public boolean getPonOtdrEvent() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_PON_EVENT_DATA, 0x00, 0x00);
        }
        return false;
    }

    /**
     * Its reply broadcasts the CWDM start action whatever the current sequence.
     */
    public boolean setStartCWDM() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_SET_START_CWDM, 0x00, 0x00);
        }
        return false;
    }

    /**
     * Its reply replaces the contents of cwdmList with 18 readings.
     */
    public boolean getCWDM() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_CWDM, 0x00, 0x00);
        }
        return false;
    }

    /**
     * The reply gives transmit and receive power. OPEN_SFP and READ_SFP end there, while the
     * CHECK_SFP_* sequences broadcast but keep their state.
     */
    public boolean getSFP() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_SFP, 0x00, 0x00);
        }
        return false;
    }

    /**
     * Sent on the port chosen by mUseSerialPort; getCheckSFPDDM sends the same command to the OPM
     * stream directly.
     */
    public boolean getSFPDDM() {
        if (isConnectionUSB()) {
            sendCmdData(Uta100Command.CMD_GET_SFP_DDM, 0x00, 0x00);
        }
        return false;
    }

    public boolean getCheckSFPDDM() {
        if (isConnectionUSB()) {
            sendCmdDataForSFPDDM(Uta100Command.CMD_GET_SFP_DDM);
        }
        return false;
    }

    /**
     * Entry point for received bytes from either reader thread. It appends the chunk to
     * mmByteBuffer and, once the buffer holds exactly one frame, dispatches on its command and
     * clears the buffer. Frame layout as read here: bytes 2-3 hold the body length, 4-5 a version
     * word, 6-7 the command; the payload starts at 8, and total length is 8 plus the body length.
     */
    public void setReadData(byte[] buffer, int size) {

        // Any chunk, even a partial one, cancels the 5 s command timeout; from here on only the
        // raw-data watchdog guards an unfinished frame.
        mGetDataTimer.removeCallbacks(mGetData);

        CommonUtil.LogW(TAG, "onData length => " + size + " mmByteBuffer.capacity() => " + mmByteBuffer.capacity());

        if(size == 0) {
            return ;
        }

        // One-shot check armed by setOtdrPowerOn: the flag is cleared by whichever chunk comes
        // next, and the chunk is dropped only if it is one byte long on port 1.
        if(isOtdrPowerOn) {
            isOtdrPowerOn = false;
            if(getUseSerialPort() == 1) {
                if(size == 1) {
                    return ;
                }
            }
        }

        // The check uses >=, so the buffer is doubled before it would become exactly full. For
        // example, capacity 4096, position 4000 and a 96-byte chunk allocate 8192 bytes and copy
        // the 4000 held bytes. The doubling happens once per chunk.
        if((mmByteBuffer.position() + size) >= mmByteBuffer.capacity()) {
            ByteBuffer afterBuffer = ByteBuffer.allocate(mmByteBuffer.capacity() * 2);
            afterBuffer.put(mmByteBuffer.array(), 0, mmByteBuffer.position());

            mmByteBuffer = afterBuffer;
        }

        mmByteBuffer.put(buffer, 0, size);

        int headerLenght = 8;

        // Below eight bytes the body length is unknown. Nothing is parsed and neither timer is
        // re-armed; the bytes wait for the next chunk.
        if (mmByteBuffer.position() >= headerLenght) {

            //최대 버퍼 사이즈
            int startIndex = 0;
            // Bytes 0-1 are stepped over without being read; bytes 2-3 give the body length, most
            // significant byte first.
            int endIndex = startIndex + 2;

            //바디데이터 사이즈
            startIndex = endIndex;
            endIndex = startIndex + 2;
            int bodyLength = getByteBufferToInt(mmByteBuffer, startIndex, 2);

            // Example: a body length of 12 means the frame is complete at exactly 20 buffered
            // bytes.
            int totalLength = headerLenght + bodyLength;

            // Exact equality is required. With fewer bytes the frame is still arriving; with more,
            // such as two frames back to back, it is never dispatched and the watchdog clears the
            // buffer after 10 s.
            if(mmByteBuffer.position() == totalLength)//data 0 일때도 걸리는지 확인필요
            {
                startIndex = endIndex;
                endIndex = startIndex + 2;
                int version = getByteBufferToInt(mmByteBuffer, startIndex, 2);

                startIndex = endIndex;
                endIndex = startIndex + 2;
                int cmd = getByteBufferToInt(mmByteBuffer, startIndex, 2);

                // A complete frame cancels the watchdog armed by earlier partial chunks.
                mGetRawDataTimer.removeCallbacks(mGetRawData);

                // Bodies shorter than four bytes are not dispatched, but the buffer is still
                // cleared below.
                if (bodyLength - 4 >= 0) {

                    // Only the low 12 bits of the command word select the handler, so a reply with
                    // any of the upper four bits set still matches its request code. Payload
                    // fields are read from offset 8.
                    switch (cmd & 0x0FFF) {
                        // 4-byte payload. CHECK_DEVICE_INFO ends here with its completion
                        // broadcast, while CHECK_FOR_SERVER goes on to the firmware version and
                        // then the model name, where it ends.
                        case Uta100Command.CMD_GET_SERIALNUMBER:
                            int serialNumber = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_SERIALNUMBER: " + serialNumber);

                            ServerManager.getInstance().setDeviceID(serialNumber + "");
                            TDIServiceData.getInstance().mSerialNumber = serialNumber;
                            ServerManager.getInstance().setDeviceID(serialNumber + "");
                            if(_sequenceType == SequenceType.CHECK_DEVICE_INFO) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_FOR_SERVER) {
                                getFWVersion();
                            }
                            break;

                        // Eight ASCII bytes from offset 8, trimmed of padding before being stored.
                        // Besides the chain steps below, the name is written to ServerManager and
                        // TDIServiceData in every sequence.
                        case Uta100Command.CMD_GET_MODEL_NAME:
                            byte[] model = getByteBufferToByte(mmByteBuffer, 8, 8);
                            String model_str = convertByteAsciiToString(model);
                            CommonUtil.LogW(TAG, "onData CMD_GET_MODEL_NAME: " + model_str);
                            if(_sequenceType == SequenceType.CHECK_HW_INFO) {

                                // CHECK_HW_INFO ends either here, for a mode other than 0 or 1, or
                                // in the CMD_SET_WAVE_LENGTH reply after the wavelength chosen by
                                // mMode is written.
                                if(mMode == 0)
                                {
                                    setWaveLength(1550);
                                }
                                else if(mMode == 1)
                                {
                                    setWaveLength(1625);
                                }
                                else {
                                    _sequenceType = SequenceType.Normal;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE);
                                }
                            }
                            else if(_sequenceType == SequenceType.CHECK_DEVICE_INFO) {
                                getSerialNumber();
                            }
                            else if(_sequenceType == SequenceType.CHECK_FOR_SERVER) {
                                _sequenceType = SequenceType.Normal;
                                CommonUtil.USESFP = true;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_FOR_BOARD) {
                                CommonUtil.LogW(TAG, "checkBoard 2");
                                _sequenceType = SequenceType.Normal;

                                // The board check turns SFP handling on only for models whose
                                // trimmed name starts with this prefix; CHECK_FOR_SERVER above
                                // turns it on unconditionally.
                                if (model_str.trim().startsWith( "TOM-300S")) {
                                    CommonUtil.USESFP = true;
                                }
                                else {
                                    CommonUtil.USESFP = false;
                                }

                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_BOARD_COMPLTE);
                            }

                            ServerManager.getInstance().setDeviceType(model_str.trim());
                            TDIServiceData.getInstance().mModelName = model_str.trim();
                            break;
                        case Uta100Command.CMD_GET_HW_VERSION:
                            byte[] hwVersion = getByteBufferToByte(mmByteBuffer, 8, 8);
                            String hwVersion_str = convertByteAsciiToString(hwVersion);
                            CommonUtil.LogW(TAG, "onData CMD_GET_HW_VERSION: " + hwVersion_str);
                            if(_sequenceType == SequenceType.CHECK_HW_INFO || _sequenceType == SequenceType.CHECK_DEVICE_INFO) {
                                getSpec();
                            }

                            TDIServiceData.getInstance().mHwVersion = hwVersion_str;

                            break;
                        case Uta100Command.CMD_GET_FW_VERSION:
                            byte[] firmVersion = getByteBufferToByte(mmByteBuffer, 8, 8);
                            String firmVersion_str = convertByteAsciiToString(firmVersion);

                            CommonUtil.LogW(TAG, "onData CMD_GET_FW_VERSION: " + firmVersion_str);
                            if(_sequenceType == SequenceType.CHECK_HW_INFO || _sequenceType == SequenceType.CHECK_DEVICE_INFO || _sequenceType == SequenceType.CHECK_FOR_SERVER) {
                                getModelName();
                            }

                            TDIServiceData.getInstance().mFwVersion = firmVersion_str.trim();
                            ServerManager.getInstance().setFirmwareVersion(firmVersion_str.trim());
                            break;

                        // In CHECK_HW_INFO or CHECK_DEVICE_INFO the spec goes to mSpec and the
                        // chain continues to the firmware version. The four CWDM checks store it
                        // in mCwdmSpec and end with their own broadcasts. In any other sequence it
                        // only updates mSpec.
                        case Uta100Command.CMD_GET_SPEC:
                            byte[] spec = getByteBufferToByte(mmByteBuffer, 8, 8);
                            String spec_str = convertByteAsciiToString(spec);
                            CommonUtil.LogW(TAG, "onData CMD_GET_SPEC: " + spec_str);

                            if(_sequenceType == SequenceType.CHECK_HW_INFO || _sequenceType == SequenceType.CHECK_DEVICE_INFO) {
                                TDIServiceData.getInstance().mSpec = spec_str.trim();
                                getFWVersion();
                            }
                            else if(_sequenceType == SequenceType.CHECK_CWDM_SPEC) {
                                TDIServiceData.getInstance().mCwdmSpec = spec_str.trim();
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_CHECK_CWDM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_START_CWDM_SPEC) {
                                TDIServiceData.getInstance().mCwdmSpec = spec_str.trim();
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_CHECK_START_CWDM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_CWDM_OTDR_SPEC) {
                                TDIServiceData.getInstance().mCwdmSpec = spec_str.trim();
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_CHECK_CWDM_OTDR_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_CWDM_LFT_SPEC) {
                                TDIServiceData.getInstance().mCwdmSpec = spec_str.trim();
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_CHECK_CWDM_LFT_COMPLETE);
                            }
                            else {
                                TDIServiceData.getInstance().mSpec = spec_str.trim();
                            }
                            break;

                        // The wavelength is stored in every sequence. The SOR-file read continues
                        // with mSorFileID, while the hardware-parameter check and the averaged
                        // reads use id 0. The averaged reads also pass the value to EventUtil.
                        case Uta100Command.CMD_GET_WAVE_LENGTH:
                            int waveLength = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_WAVE_LENGTH: " + waveLength);
                            TDIServiceData.getInstance().mWaveLength = waveLength;

                            switch(_sequenceType) {
                                case GET_SORFILE:
                                    getPulseWidth(mSorFileID);
                                    break;

                                case CHECK_HW_PARAMETER:
                                    getPulseWidth(0);
                                    break;

                                case GET_AVG_MEASURE_SORAPI:
                                case GET_AVG_MEASURE_SHOW_SORAPI:
                                    EventUtil.setWaveLength(waveLength);
                                    getPulseWidth(0);
                                    break;
                            }

                            break;

                        // Status 0 and 2 both end a poll, with 2 logged as an error first; any
                        // other value sends getStatus again.
                        case Uta100Command.CMD_GET_STATUS:
                            int status = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_STATUS: " + status);

                            if(status == 2) {
                                CommonUtil.LogW(TAG, "onData CMD_GET_STATUS: " + "2 STATUS_ERROR");
                            }

                            // isStopScan is checked before the status, so a stop request wins even
                            // when the scan has already finished.
                            if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                if(isStopScan) {
                                    scanStop();
                                }
                                else {
                                    // Scan finished: read its parameters starting with the range,
                                    // in the order range, frequency, wavelength, pulse width,
                                    // average, after which the chain ends.
                                    if(status == 0 || status == 2) {
                                        _sequenceType = SequenceType.GET_AVG_MEASURE_SORAPI;

                                        getRange(0);
                                    }
                                    else if(isShowAvgScan) {
                                        isShowAvgScan = false;
                                        _sequenceType = SequenceType.GET_AVG_MEASURE_SHOW_SORAPI;

                                        getRange(0);
                                    }
                                    else {
                                        getStatus();
                                    }
                                }
                            }
                            else if(_sequenceType == SequenceType.PROCESS_REAL_TIME) {
                                // Real-time scan ready: read its parameters in the order range,
                                // pulse width, frequency. With a short setting range and auto
                                // range off, the device range is not asked: mRange takes the
                                // requested value and the chain starts at pulse width.
                                if(status == 0 || status == 2) {
                                    _sequenceType = SequenceType.GET_REALTIME_PARAMETER;

                                    if(TDIServiceData.getInstance().mSettingRange == 1 || TDIServiceData.getInstance().mSettingRange == 0.5 || TDIServiceData.getInstance().mSettingRange == 0.1 ) {
                                        if(TDIServiceData.getInstance().mAutoRange) getRange(0);
                                        else {
                                            TDIServiceData.getInstance().mRange = TDIServiceData.getInstance().mSettingRange;
                                            getPulseWidth(0);
                                        }
                                    }
                                    else {
                                        getRange(0);
                                    }
                                }
                                else {
                                    getStatus();
                                }
                            }
                            else if(_sequenceType == SequenceType.GET_STATUS_FOR_CWDM) {
                                // Waits only for the device to finish, then broadcasts completion
                                // of the CWDM status check.
                                if(status == 0 || status == 2) {
                                    _sequenceType = SequenceType.Normal;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_CWDM_STATUS_COMPLETE);
                                }
                                else {
                                    getStatus();
                                }
                            }
                            else if(_sequenceType == SequenceType.PROCESS_REPEAT_REAL_TIME) {
                                // Ends with the broadcast that the repeated real-time raw data can
                                // now be fetched.
                                if(status == 0 || status == 2) {
                                    _sequenceType = SequenceType.Normal;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_READY_COMPLTE);
                                }
                                else {
                                    getStatus();
                                }
                            }

                            break;

                        // Stored in every sequence. The averaged reads also pass the value to
                        // EventUtil and, with auto range on, broadcast the pulse-width-change
                        // action before continuing to the average.
                        case Uta100Command.CMD_GET_PLUSE_WIDTH:
                            int pulseWidth = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_PLUSE_WIDTH: " + pulseWidth);

                            switch(_sequenceType) {
                                case GET_AVG_MEASURE_SORAPI:
                                case GET_AVG_MEASURE_SHOW_SORAPI:
                                    TDIServiceData.getInstance().mPulseWidth = pulseWidth;
                                    EventUtil.setPulseWidth(pulseWidth);
                                    getAverage(0);
                                    if(TDIServiceData.getInstance().mAutoRange) {
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH);
                                    }

                                    break;

                                case GET_REALTIME_PARAMETER:
                                    TDIServiceData.getInstance().mPulseWidth = pulseWidth;
                                    getFreq(0);
                                    break;

                                case GET_SORFILE:
                                    TDIServiceData.getInstance().mPulseWidth = pulseWidth;
                                    getAverage(mSorFileID);
                                    break;

                                case CHECK_HW_PARAMETER:
                                    TDIServiceData.getInstance().mPulseWidth = pulseWidth;
                                    getRange(0);
                                    break;

                                default:
                                    TDIServiceData.getInstance().mPulseWidth = pulseWidth;
                                    break;
                            }
                            break;

                        case Uta100Command.CMD_GET_RANGE:
                            int range = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_RANGE: " + range);

                            // mRange takes the device value, except when the setting is one of the
                            // three short ranges with auto range off. There the requested value is
                            // kept, because setRange sent code 4 for all three.
                            if(TDIServiceData.getInstance().mSettingRange == 0.1 || TDIServiceData.getInstance().mSettingRange == 0.5 || TDIServiceData.getInstance().mSettingRange == 1) {
                                if(TDIServiceData.getInstance().mAutoRange) {
                                    TDIServiceData.getInstance().mRange = range;
                                }
                                else {
                                    TDIServiceData.getInstance().mRange = TDIServiceData.getInstance().mSettingRange;
                                }
                            }
                            else {
                                TDIServiceData.getInstance().mRange = range;
                            }

                            switch(_sequenceType) {
                                case GET_REALTIME_PARAMETER:
                                    getPulseWidth(0);
                                    break;

                                case GET_AVG_MEASURE_SORAPI:
                                case GET_AVG_MEASURE_SHOW_SORAPI:
                                    // The averaged reads hand the raw range value to EventUtil,
                                    // not the resolved mRange.
                                    EventUtil.setDistanceMeasure(range);
                                    getFreq(0);
                                    break;

                                case GET_SORFILE:
                                    getFreq(mSorFileID);
                                    break;

                                case CHECK_HW_PARAMETER:
                                    getAverage(0);
                                    break;
                            }
                            break;

                        case Uta100Command.CMD_GET_OPM:
                            // Signed 16-bit value at offset 10 (bytes 8-9 are skipped), in
                            // hundredths: 0xFF38 reads as -200 and is stored as -2.00.
                            short mValue = getByteBufferToShort(mmByteBuffer, 10, 2);

                            TDIServiceData.getInstance().mOpm = mValue * 0.01;

                            if(_sequenceType == SequenceType.OPEN_OPM) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_OPM_COMPLETE);
                            }
                            else {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_OPM_REPEAT_COMPLETE);
                            }

                            break;

                        case Uta100Command.CMD_GET_FREQ:
                            int freq = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_FREQ: " + freq);

                            // Negative values are clamped to 0. Real time stores the raw value in
                            // realtime_hz; the averaged and SOR-file reads store thousandths, e.g.
                            // 2000 becomes 2.0 in mFreqHz.
                            if(freq < 0) {
                                freq = 0;
                            }

                            switch(_sequenceType) {
                                case GET_REALTIME_PARAMETER:
                                    TDIServiceData.getInstance().realtime_hz = freq;
                                    _sequenceType = SequenceType.Normal;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE);
                                    break;

                                case GET_AVG_MEASURE_SORAPI:
                                case GET_AVG_MEASURE_SHOW_SORAPI:
                                    TDIServiceData.getInstance().mFreqHz = freq / 1000.0f;
                                    getWaveLength(0);
                                    break;

                                case GET_SORFILE:
                                    TDIServiceData.getInstance().mFreqHz = freq / 1000.0f;
                                    getWaveLength(mSorFileID);
                                    break;
                            }

                            break;

                        // Millionths to a double: 1468200 becomes 1.4682. The SOR-file read ends
                        // here with its broadcast but leaves _sequenceType at GET_SORFILE.
                        case Uta100Command.CMD_GET_IOR:
                            int ior = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_IOR: " + ior);

                            switch(_sequenceType) {
                                case CHECK_HW_PARAMETER:
                                    TDIServiceData.getInstance().mIOR = ior / 1000000.0;
                                    getAutoRange();
                                    break;

                                // A real-time parameter read that reaches this step follows the
                                // same short-range rule as the status handler.
                                case GET_REALTIME_PARAMETER:
                                    TDIServiceData.getInstance().mIOR = ior / 1000000.0;
                                    if(TDIServiceData.getInstance().mSettingRange == 1 || TDIServiceData.getInstance().mSettingRange == 0.5 || TDIServiceData.getInstance().mSettingRange == 0.1 ) {
                                        if(TDIServiceData.getInstance().mAutoRange) getRange(0);
                                        else {
                                            TDIServiceData.getInstance().mRange = TDIServiceData.getInstance().mSettingRange;
                                            getPulseWidth(0);
                                        }
                                    }
                                    else {
                                        getRange(0);
                                    }
                                    break;

                                case GET_AVG_MEASURE_SORAPI:
                                    TDIServiceData.getInstance().mIOR = ior / 1000000.0;
                                    _sequenceType = SequenceType.Normal;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE);
                                    break;

                                case GET_SORFILE:
                                    TDIServiceData.getInstance().mIOR = ior / 1000000.0;
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_GETSORFILE_COMPLTE);
                                    break;
                            }
                            break;

                        case Uta100Command.CMD_GET_AVER:
                            int mAver = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_AVER: " + mAver);

                            switch(_sequenceType) {
                                case GET_REALTIME_PARAMETER:
                                    getPulseWidth(0);
                                    break;

                                // The averaged reads end here. The average is stored, the stored
                                // IOR goes to EventUtil as whole millionths, and the sequence
                                // resets with the plain or SHOW completion broadcast.
                                case GET_AVG_MEASURE_SORAPI:
                                case GET_AVG_MEASURE_SHOW_SORAPI:
                                    TDIServiceData.getInstance().mAverage = mAver;
                                    long refrectiveIndex = (long)(TDIServiceData.getInstance().mIOR * 1000000.0);
                                    EventUtil.setRefractiveIndex(refrectiveIndex);

                                    if(_sequenceType == SequenceType.GET_AVG_MEASURE_SORAPI) {
                                        _sequenceType = SequenceType.Normal;
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE);
                                    }
                                    else {
                                        _sequenceType = SequenceType.Normal;
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE);
                                    }
                                    break;

                                case GET_SORFILE:
                                    getIOR(mSorFileID);
                                    break;

                                case CHECK_HW_PARAMETER:
                                    // Only these average counts are accepted.
                                    switch(mAver) {
                                        case 1:
                                        case 3:
                                        case 5:
                                        case 10:
                                        case 20:
                                        case 30:
                                        case 60:
                                        case 120:
                                        case 180:
                                        case 240:
                                        case 300:
                                            getRefThreshold();
                                            break;

                                        // Any other reported count is replaced by 5. The
                                        // CMD_SET_AVER reply then re-reads the average in
                                        // CHECK_HW_PARAMETER, so the chain returns here with 5 and
                                        // moves on to the thresholds.
                                        default:
                                            setAverage(5);
                                            break;
                                    }

                                    break;
                            }
                            break;

                        // Stored in every sequence as thousandths, e.g. 250 becomes 0.25;
                        // CHECK_HW_PARAMETER moves on to the non-reference threshold.
                        case Uta100Command.CMD_GET_REF_THRESHOLD:
                            int ref = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_REF_THRESHOLD: " + ref);

                            if(_sequenceType == SequenceType.CHECK_HW_PARAMETER)
                                getNoRefThreshold();

                            TDIServiceData.getInstance().mRefThreshold = ref / 1000.0;
                            break;

                        // Same scaling; CHECK_HW_PARAMETER moves on to the end threshold.
                        case Uta100Command.CMD_GET_NOREF_THRESHOLD:
                            int noref = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_NOREF_THRESHOLD: " + noref);

                            if(_sequenceType == SequenceType.CHECK_HW_PARAMETER)
                                getEndRefThreshold();

                            TDIServiceData.getInstance().mNoRefThreshold = noref / 1000.0;
                            break;

                        // Same scaling; CHECK_HW_PARAMETER moves on to the IOR read.
                        case Uta100Command.CMD_GET_END_THRESHOLD:
                            int mEnd = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_END_THRESHOLD: " + mEnd);

                            if(_sequenceType == SequenceType.CHECK_HW_PARAMETER)
                                getIOR(0);

                            TDIServiceData.getInstance().mEndRefThreshold = mEnd / 1000.0;
                            break;

                        case Uta100Command.CMD_GET_AUTO_RANGE:
                            int mAutoRange = getByteBufferToInt(mmByteBuffer, 8, 4);

                            CommonUtil.LogW(TAG, "onData CMD_GET_AUTO_RANGE: " + mAutoRange);

                            // Any non-zero value counts as auto range on.
                            TDIServiceData.getInstance().mAutoRange = mAutoRange != 0;

                            if(_sequenceType == SequenceType.CHECK_HW_PARAMETER) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE);
                            }

                            break;

                        case Uta100Command.CMD_GET_RAW_DATA:

                            int rawlength = getByteBufferToInt(mmByteBuffer, 2, 2); //2바이트
                            // A body of 25604 bytes gives (25604 - 4) / 2 = 12800 two-byte
                            // samples.
                            rawlength = ((rawlength - 4) / 2);//rawdata ( 2byte 씩 × )

                            CommonUtil.LogW(TAG, "onData CMD_GET_RAW_DATA len: " + rawlength);

                            switch(_sequenceType) {
                                case GET_REALTIME_RAWDATA:
                                    // Samples of this reply are collected before getRawData
                                    // overwrites the window indices for the next page, so these
                                    // two calls must stay in this order.
                                    if(startRawData > 0) {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        getRawData(startRawData, endRawData);
                                    } else {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        CommonUtil.LogW(TAG, "GET_REALTIME_RAWDATA CMD_GET_RAW_DATA END");
                                        _sequenceType = SequenceType.Normal;
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE);
                                    }
                                    break;

                                case GET_REALTIME_RAWDATA_REPEAT:
                                    if(startRawData > 0) {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        getRawData(startRawData, endRawData);
                                    } else {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        CommonUtil.LogW(TAG, "GET_REALTIME_RAWDATA_REPEAT CMD_GET_RAW_DATA END");
                                        _sequenceType = SequenceType.Normal;
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE);
                                    }
                                    break;

                                // After the last page the averaged read keeps _sequenceType at
                                // GET_AVG_MEASURE_RAWDATA, which the event-data, distance and loss
                                // handlers below require.
                                case GET_AVG_MEASURE_RAWDATA:
                                    if(startRawData > 0) {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        getRawData(startRawData, endRawData);
                                    } else {
                                        cmdGetRawData(rawlength, mmByteBuffer);
                                        broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE);
                                    }

                                    break;
                            }

                            break;

                        case Uta100Command.CMD_GET_EVENT_DATA:
                            int evntLength = getByteBufferToInt(mmByteBuffer, 2, 2); //2바이트
                            // Each event record is 12 bytes: a 4-byte type followed by four 2-byte
                            // values. A body of 28 bytes therefore holds (28 - 4) / 12 = 2 events.
                            evntLength =  ((evntLength - 4) / 12);

                            CommonUtil.LogW(TAG, "onData CMD_GET_EVENT_DATA len: " + evntLength);

                            switch(_sequenceType) {
                                case GET_AVG_MEASURE_RAWDATA:
                                    int pos = 0;

                                    // Five integers are appended per event. pos advances 4 and
                                    // then 2 four times, 12 bytes per record, matching the divisor
                                    // above.
                                    for(int i = 0; i < evntLength; i++) {
                                        int eventType = getByteBufferToInt(mmByteBuffer, pos + 8, 4);
                                        pos = pos+4;
                                        TDIServiceData.getInstance().eventList.add(eventType);

                                        for(int j = 0; j < 4; j++) {
                                            int eventData = getByteBufferToInt(mmByteBuffer, pos + 8, 2);
                                            pos = pos+2;
                                            TDIServiceData.getInstance().eventList.add(eventData);
                                        }
                                    }

                                    getTotalDistance(0);
                                    break;
                            }
                            break;

                        case Uta100Command.CMD_GET_TOTAL_DISTANCE:
                            int total_distance = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_TOTAL_DISTANCE: " + total_distance);

                            switch(_sequenceType) {
                                case GET_AVG_MEASURE_RAWDATA:
                                    TDIServiceData.getInstance().total_distance = total_distance;
                                    getTotalLoss(0);
                                    break;
                            }

                            break;

                        case Uta100Command.CMD_GET_TOTAL_LOSS:
                            int total_loss = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_TOTAL_LOSS: " + total_loss);

                            switch(_sequenceType) {
                                case GET_AVG_MEASURE_RAWDATA:
                                    // Negative totals are stored as 0; others are stored in
                                    // thousandths, e.g. 1530 becomes 1.53.
                                    if(total_loss < 0) {
                                        TDIServiceData.getInstance().total_loss = 0;
                                    }
                                    else {
                                        TDIServiceData.getInstance().total_loss = (double)total_loss / 1000;
                                    }

                                    getEventInfo(0);
                                    break;
                            }

                            break;

                        case Uta100Command.CMD_GET_EVENT_INFO:
                            int evntInfoLength = getByteBufferToInt(mmByteBuffer, 2, 2); //2바이트
                            // Two-byte values, counted as (body length - 4) / 2, are appended to
                            // eventListData.
                            evntInfoLength = ((evntInfoLength - 4) / 2);

                            CommonUtil.LogW(TAG, "onData CMD_GET_EVENT_DATA len: " + evntInfoLength);
                            Log.d(TAG, "onData CMD_GET_EVENT_DATA len: " + evntInfoLength);

                            Log.d(TAG, "Buffer data : " + Arrays.toString(mmByteBuffer.array()));
                            for(int i = 0; i < evntInfoLength; i++) {
                                int eventInfoData = getByteBufferToInt(mmByteBuffer, i * 2 + 8, 2);

                                CommonUtil.LogW("EVT", "onData CMD_GET_EVENT_INFO => data: " + eventInfoData);
                                Log.d("EVT", "onData CMD_GET_EVENT_INFO => data: " + eventInfoData);
                                TDIServiceData.getInstance().eventListData.add(eventInfoData);
                            }

                            // This ends the averaged raw-data chain whatever sequence is active,
                            // and the broadcast goes out before the reset.
                            broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE);

                            _sequenceType = SequenceType.Normal;
                            break;

                        case Uta100Command.CMD_DATA_DELETE:
                            CommonUtil.LogW(TAG, "onData CMD_DATA_DELETE: ");
                            broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_DELETE_ALL_COMPLTE);
                            break;

                        case Uta100Command.CMD_GET_POWER_SAVE:
                            // The power-save value is only logged.
                            int power_save = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_GET_POWER_SAVE: " + power_save);

                            break;

                        case Uta100Command.CMD_SET_LD_SRC:

                            int sourceLd = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_LD_SRC: " + sourceLd);
                            break;

                        case Uta100Command.CMD_SET_LD_RED:
                            int redLd = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_LD_RED: " + redLd);
                            break;

                        case Uta100Command.CMD_GET_PON_EVENT_DATA:

                            int ponEventLength = getByteBufferToInt(mmByteBuffer, 2, 2); //2바이트
                            // Two-byte values, counted as (body length - 4) / 2, are handed to
                            // cmdGetPonEventData.
                            ponEventLength =  ((ponEventLength - 4) / 2);

                            CommonUtil.LogW(TAG, "onData CMD_GET_PON_EVENT_DATA len: " + ponEventLength);
                            cmdGetPonEventData(ponEventLength, mmByteBuffer);

                            _sequenceType = SequenceType.Normal;
                            broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE);
                            break;

                        case Uta100Command.CMD_GET_CWDM:
                            // The list is created on first use and emptied on later replies, so it
                            // always holds the latest 18 readings.
                            if(TDIServiceData.getInstance().cwdmList == null) {
                                TDIServiceData.getInstance().cwdmList = new ArrayList<Double>();
                            }
                            else {
                                TDIServiceData.getInstance().cwdmList.clear();
                            }

                            for(int i = 0; i < 18; i++) {
                                // Signed 16-bit readings from offset 8 in hundredths, e.g. a raw
                                // value of -350 becomes -3.5.
                                short cwdm = getByteBufferToShort(mmByteBuffer, 8 + i * 2, 2);
                                CommonUtil.LogD(TAG, "CMD_GET_CWDM cwdm: i = " + i + " " + cwdm + "\n");

                                TDIServiceData.getInstance().cwdmList.add(cwdm * 0.01);
                            }

                            broadcastAction(TDIServiceConstants.TDI_ACTION_READ_CWDM_COMPLETE);
                            break;
                        case Uta100Command.CMD_GET_SFP:
                            // Transmit at offset 8 and receive at offset 10, both signed 16-bit
                            // hundredths. OPEN_SFP and READ_SFP reset the sequence; the
                            // CHECK_SFP_* cases keep it.
                            short tx = getByteBufferToShort(mmByteBuffer, 8, 2);
                            short rx = getByteBufferToShort(mmByteBuffer, 10, 2);

                            TDIServiceData.getInstance().mTxPowr = tx * 0.01;
                            TDIServiceData.getInstance().mRxPowr = rx * 0.01;

                            if(_sequenceType == SequenceType.OPEN_SFP) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.READ_SFP) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_REPEAT_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_OPM) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_OPM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_OTDR) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_OTDR_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_CWDM) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_CWDM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_LFT) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_LFT_COMPLETE);
                            }

                            break;
                        case Uta100Command.CMD_SET_START_CWDM:
                            CommonUtil.LogW(TAG, "onData CMD_SET_START_CWDM: ");
                            broadcastAction(TDIServiceConstants.TDI_ACTION_START_CWDM_COMPLETE);
                            break;

                        case Uta100Command.CMD_GET_SFP_DDM:
                            // Vendor name, part field and serial are 16 ASCII bytes each at
                            // offsets 28, 48 and 76, and a 2-byte value at offset 68 is stored as
                            // mSFPWavelength. None of the strings is trimmed.
                            byte[] vendor_name = getByteBufferToByte(mmByteBuffer, 28, 16);
                            String vendorName = convertByteAsciiToString(vendor_name);

                            byte[] vendor_pin = getByteBufferToByte(mmByteBuffer, 48, 16);
                            String vendorPin = convertByteAsciiToString(vendor_pin);

                            byte[] vendor_sn = getByteBufferToByte(mmByteBuffer, 76, 16);
                            String vendorSN = convertByteAsciiToString(vendor_sn);

                            int nType = getByteBufferToInt(mmByteBuffer, 68, 2);

                            TDIServiceData.getInstance().mVendorName = vendorName;
                            TDIServiceData.getInstance().mVendorPin = vendorPin;
                            TDIServiceData.getInstance().mSFPWavelength = nType;
                            TDIServiceData.getInstance().mVendorSN = vendorSN;

                            // READ_SFP continues with getSFP, whose reply ends it; the CHECK_SFP_*
                            // cases broadcast and keep their state.
                            if(_sequenceType == SequenceType.READ_SFP) {
                                getSFP();
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_OPM) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_OPM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_OTDR) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_OTDR_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_CWDM) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_CWDM_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.CHECK_SFP_LFT) {
                                broadcastAction(TDIServiceConstants.TDI_ACTION_READ_SFP_LFT_COMPLETE);
                            }
                            else if(_sequenceType == SequenceType.PROCESS_REAL_TIME_CHECK) {
                                _sequenceType = SequenceType.Normal;
                                // A zero value lets the measurement start; any other value
                                // broadcasts the SFP-remove action instead. Both check sequences
                                // reset to Normal first.
                                if(TDIServiceData.getInstance().mSFPWavelength == 0) {
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_REALTIME_START);
                                }
                                else {
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_REALTIME_SFP_REMOVE);
                                }
                            }
                            else if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE_CHECK) {
                                _sequenceType = SequenceType.Normal;
                                if(TDIServiceData.getInstance().mSFPWavelength == 0) {
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_AVG_START);
                                }
                                else {
                                    broadcastAction(TDIServiceConstants.TDI_ACTION_AVG_SFP_REMOVE);
                                }
                            }

                            break;

                        case Uta100Command.CMD_SET_WAVE_LENGTH:
                            int setWaveValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_WAVE_LENGTH: " + setWaveValue);

                            // PROCESS_* write chain continues with the stored pulse width;
                            // CHECK_HW_INFO ends here after the mMode wavelength write.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setPulseWidth(TDIServiceData.getInstance().mPulseWidth);
                            }
                            else if(_sequenceType == SequenceType.CHECK_HW_INFO) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE);
                            }
                            break;

                        case Uta100Command.CMD_SET_PLUSE_WIDTH:
                            int setPulseValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_PLUSE_WIDTH: " + setPulseValue);

                            // Real time writes an average of 0, and the averaged scan writes the
                            // stored mAverage.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME) {
                                setAverage(0);
                            }
                            else if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setAverage(TDIServiceData.getInstance().mAverage);
                            }
                            break;

                        case Uta100Command.CMD_SET_RANGE:
                            int setRangeValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_RANGE: " + setRangeValue);

                            // Reached in the write chain only when auto range is off; the chain
                            // continues with the stored wavelength.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setWaveLength(TDIServiceData.getInstance().mWaveLength);
                            }
                            break;

                        case Uta100Command.CMD_SET_AVER:
                            int setAverValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_AVER: " + setAverValue);

                            // The write chain continues with the reference threshold. In
                            // CHECK_HW_PARAMETER this reply follows the replacement average of 5
                            // and triggers its re-read.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setRefThreshold(TDIServiceData.getInstance().mRefThreshold);
                            }
                            else if(_sequenceType == SequenceType.CHECK_HW_PARAMETER) {
                                getAverage(0);
                            }
                            break;

                        case Uta100Command.CMD_SET_REF_THRESHOLD:
                            int setRefValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_REF_THRESHOLD: " + setRefValue);

                            // Write chain continues with the non-reference threshold.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setNoRefThreshold(TDIServiceData.getInstance().mNoRefThreshold);
                            }
                            break;

                        case Uta100Command.CMD_SET_NOREF_THRESHOLD:
                            int setNoRefValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_NOREF_THRESHOLD: " + setNoRefValue);

                            // Write chain continues with the end threshold.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setEndThreshold(TDIServiceData.getInstance().mEndRefThreshold);
                            }
                            break;

                        case Uta100Command.CMD_SET_END_THRESHOLD:
                            int setEndValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_END_THRESHOLD: " + setEndValue);

                            // Write chain continues with the IOR.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                setIOR(TDIServiceData.getInstance().mIOR);
                            }
                            break;

                        case Uta100Command.CMD_SET_IOR:
                            int setIorValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_IOR: " + setIorValue);

                            // Last write of the chain: starts the real-time or averaged scan,
                            // whose reply then begins status polling.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME) {
                                scanStartRealTime();
                            }
                            else if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                scanStartAVG();
                            }
                            break;

                        case Uta100Command.CMD_SET_AUTO_RANGE:
                            int setAutoRangeValue = getByteBufferToInt(mmByteBuffer, 8, 4);
                            CommonUtil.LogW(TAG, "onData CMD_SET_AUTO_RANGE: " + setAutoRangeValue);

                            // First reply of the write chain: the range is written only with auto
                            // range off, otherwise the chain skips to the wavelength.
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                if(!TDIServiceData.getInstance().mAutoRange) {
                                    setRange(TDIServiceData.getInstance().mSettingRange);
                                }
                                else {
                                    setWaveLength(TDIServiceData.getInstance().mWaveLength);
                                }
                            }
                            break;

                        case Uta100Command.CMD_SCAN_AVG:
                            // on the OPM port this answer confirms the CWDM start
                            if(mUseSerialPort == 2) {
                                CommonUtil.LogW(TAG, "onData CMD_SET_START_CWDM: ");
                                broadcastAction(TDIServiceConstants.TDI_ACTION_START_CWDM_COMPLETE);
                                break;
                            }

                            // On other ports this is the scan-start reply, and in
                            // PROCESS_AVG_MEASURE it begins status polling.
                            CommonUtil.LogW(TAG, "onData CMD_SCAN_START: ");
                            if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                                getStatus();
                            }
                            break;

                        case Uta100Command.CMD_SCAN_REALTIME:
                            CommonUtil.LogW(TAG, "onData CMD_SCAN_REALTIME: ");
                            if(_sequenceType == SequenceType.PROCESS_REAL_TIME || _sequenceType == SequenceType.PROCESS_REPEAT_REAL_TIME) {
                                getStatus();
                            }
                            break;

                        case Uta100Command.CMD_SCAN_STOP:
                            CommonUtil.LogW(TAG, "onData CMD_SCAN_STOP: ");
                            isStopScan = false;
                            // STATUS_ERROR is also ended here, so a stop can close a sequence
                            // marked as failed.
                            if(_sequenceType == SequenceType.PROCESS_AVG_MEASURE || _sequenceType == SequenceType.STATUS_ERROR) {
                                _sequenceType = SequenceType.Normal;
                                broadcastAction(TDIServiceConstants.TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Resets the position to 0 for the next frame; this runs for every complete frame,
                // including unknown commands and short bodies.
                mmByteBuffer.clear();

            }
            else {
                // Frame still incomplete: the watchdog restarts, so it measures 10 s from the
                // latest partial chunk.
                mGetRawDataTimer.removeCallbacks(mGetRawData);
                mGetRawDataTimer.postDelayed(mGetRawData, TDI_GETRAWDATA_TIME_WAITING);
            }
        }
    }

    /**
     * Reads two-byte unsigned samples from offset 8 and appends to rawList only those whose
     * position i in this reply lies in the current window.
     */
    private void cmdGetRawData(int value, ByteBuffer mByteBuffer){
        CommonUtil.LogW(TAG, "cmdGetRawData value: " + value);
        for(int i = 0; i < value; i++){

            if(startRawDataIndex <= i && i < endRawDataIndex) {
                int rawdata = getByteBufferToInt(mByteBuffer, 8 + i * 2, 2);
                TDIServiceData.getInstance().rawList.add(rawdata);
            }
        }
    }

    /**
     * Appends every two-byte value from offset 8 to eventPonList, with no window filter.
     */
    private void cmdGetPonEventData(int value, ByteBuffer mByteBuffer){
        for(int i = 0; i < value; i++){
            int rawdata = getByteBufferToInt(mByteBuffer, 8 + i * 2, 2);
            TDIServiceData.getInstance().eventPonList.add(rawdata);

        }
    }


    /**
     * Reads size bytes at absolute index start without moving the position, most significant
     * first: 0x01 0x2C gives 300. With size 4 the top byte lands in the sign bit, so 0xFF 0xFF
     * 0xFF 0xFE gives -2; sizes 1 to 3 never give a negative result.
     */
    public int getByteBufferToInt(ByteBuffer data, int start, int size){
        int chkVal = 0;

        int end = start + size;

        // big-endian
        for(int i = start; i < end; i++) {
            chkVal += (data.get(i)  & 0xFF) << (8 * ((end - 1) - i));
        }

        return chkVal;
    }

    /**
     * Same accumulation, but += on a short narrows each sum to 16 bits, so two bytes come out
     * signed: 0xFF 0x38 gives -200.
     */
    public short getByteBufferToShort(ByteBuffer data, int start, int size){
        short chkVal = 0;

        int end = start + size;

        for(int i = start; i < end; i++) {
            chkVal += (data.get(i)  & 0xFF) << (8 * ((end - 1) - i));
        }

        return chkVal;
    }

    /**
     * Copies size bytes from absolute index start into a new array; the buffer position is
     * untouched.
     */
    public byte[] getByteBufferToByte(ByteBuffer data, int start, int size) {
        byte[] chkVal = new byte[size];

        int end = start + size;

        for(int i = start; i < end; i++) {
            chkVal[i-start] = data.get(i);
        }

        return chkVal;
    }

    /**
     * Maps each byte to one char and keeps padding bytes, so callers use trim(), which strips NUL
     * and every other character up to U+0020 at both ends.
     */
    public String convertByteAsciiToString(byte[] data){
        StringBuilder sb = new StringBuilder(data.length);
        for (int i=0; i<data.length; i++) {
            // A byte of 0x80 or above maps to the character of the same code (U+0080 to U+00FF).
            sb.append((char) (data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Writes a header-only frame with id 0 straight to the OPM stream whatever mUseSerialPort
     * holds. The timeout is armed even when that stream is closed and nothing was written.
     */
    public void sendCmdDataForSFPDDM(int command) {

        ByteBuffer mBuffer = GetSzStatusBase(command, 0);

        try {
            if(mOpmOutputStream != null) {
                mOpmOutputStream.write(mBuffer.array());
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

        mGetDataTimer.removeCallbacks(mGetData);
        mGetDataTimer.postDelayed(mGetData, TDI_GETDATA_TIME_WAITING);
    }

    /**
     * Builds the request frame and writes it to the selected port. Writes carrying a value use a
     * DataRequest; the range, pulse-width and average writes force id 1. The pulse-width, range,
     * average and frequency reads and both scan starts also force id 1, then fall through to the
     * header-only StatusRequest that every other command uses with the caller's id.
     */
    public void sendCmdData(int command, int fromId, int fromData) {
        ByteBuffer mBuffer;

        switch(command) {
            case Uta100Command.CMD_SET_WAVE_LENGTH:
            case Uta100Command.CMD_SET_REF_THRESHOLD:
            case Uta100Command.CMD_SET_NOREF_THRESHOLD:
            case Uta100Command.CMD_SET_END_THRESHOLD:
            case Uta100Command.CMD_SET_IOR:
            case Uta100Command.CMD_SET_AUTO_RANGE:
            case Uta100Command.CMD_SET_POWER_SAVE:
            case Uta100Command.CMD_SET_LD_SRC:
            case Uta100Command.CMD_SET_LD_RED:
                mBuffer = GetSzDataCommand(command, fromId, fromData);
                break;

            case Uta100Command.CMD_SET_PLUSE_WIDTH:
            case Uta100Command.CMD_SET_RANGE:
            case Uta100Command.CMD_SET_AVER:
                fromId = 1;
                mBuffer = GetSzDataCommand(command, fromId, fromData);
                break;

            case Uta100Command.CMD_GET_PLUSE_WIDTH:
            case Uta100Command.CMD_GET_RANGE:
            case Uta100Command.CMD_GET_AVER:
            case Uta100Command.CMD_GET_FREQ:
            case Uta100Command.CMD_SCAN_AVG:
            case Uta100Command.CMD_SCAN_REALTIME:
                fromId = 1;
                // fall through
            default:
                mBuffer = GetSzStatusBase(command, fromId);
                break;

        }

        // Port 1 is the OTDR stream and port 2 the OPM stream. A closed (null) stream skips the
        // write, and a write IOException is only logged.
        switch(getUseSerialPort()) {
            case 1:
                try {
                    if (mOtdrOutputStream != null) {
                        mOtdrOutputStream.write(mBuffer.array());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    if (mOpmOutputStream != null) {
                        mOpmOutputStream.write(mBuffer.array());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        // The timeout restarts after every send, so only the most recent command is timed.
        mGetDataTimer.removeCallbacks(mGetData);
        mGetDataTimer.postDelayed(mGetData, TDI_GETDATA_TIME_WAITING);
    }

    /**
     * Header-only request: id, command and the fixed version word are set first, and
     * calculateLength runs after them.
     */
    public ByteBuffer GetSzStatusBase(int fromCmd, int fromId) {
        StatusRequest statusReq = new StatusRequest();

        statusReq.setId(fromId);
        statusReq.setCommand(fromCmd);
        statusReq.setVersion(0xAB4F);

        statusReq.calculateLength();

        return statusReq.getByteBuffer();
    }

    /**
     * Same construction as GetSzStatusBase, except the DataRequest also carries the data value
     * passed to its constructor.
     */
    public ByteBuffer GetSzDataCommand(int fromCmd, int fromId, int data) {
        DataRequest dataReq = new DataRequest(data);

        dataReq.setId(fromId);
        dataReq.setCommand(fromCmd);
        dataReq.setVersion(0xAB4F);

        dataReq.calculateLength();

        return dataReq.getByteBuffer();
    }

    /**
     * Returns false without sending when the action or the value is null; otherwise sends one
     * broadcast carrying a single string extra and returns true.
     */
    private boolean broadcastString(String action, String key, String value) {
        boolean result = false;

        if(action == null || value == null) return result;

        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        sendBroadcast(intent);
        result = true;

        return result;
    }

    /**
     * Returns false without sending for a null action; otherwise sends a broadcast with no extras
     * and returns true.
     */
    private boolean broadcastAction(String action) {
        boolean result = false;

        if(action == null) return result;

        Intent intent = new Intent(action);
        sendBroadcast(intent);
        result = true;

        return result;
    }

    /**
     * Resets the position to 0, discarding any partial frame. The watchdog calls this on the
     * Handler's thread, not on a reader thread.
     */
    public void clearByteBuffer() {
        if (mmByteBuffer != null) {
            CommonUtil.LogW(TAG, "mmByteBuffer : clear");
            mmByteBuffer.clear();
        }
    }

    /**
     * True only when the buffer exists and no byte of a frame is held.
     */
    public boolean isByteBufferEmpty() {
        boolean result = false;

        if (mmByteBuffer != null && mmByteBuffer.position()  == 0) {
            result = true;
            CommonUtil.LogW(TAG, "mmByteBuffer : empty");
        }

        return result;
    }

    /**
     * 1 selects the OTDR port and 2 the OPM port for sendCmdData; it also switches the
     * port-specific parsing rules in setReadData.
     */
    public void setUseSerialPort(int usePort) {
        this.mUseSerialPort = usePort;
    }

    public int getUseSerialPort() {
        return this.mUseSerialPort;
    }

    /**
     * Arms the one-shot check in setReadData that drops a lone first byte on port 1.
     */
    public void setOtdrPowerOn() {
        this.isOtdrPowerOn = true;
    }

    /**
     * Opens the OTDR device (isOTDR true) or the OPM device at 115200 baud and starts its reader
     * thread. An already open port is left as is and true is returned. Returns false when opening
     * throws; if the SerialPort constructor is what threw, the field stays null and a later call
     * tries again.
     */
    public boolean getSerialPort(boolean isOTDR) {
        boolean result = true;

        if(isOTDR) {
            if(mOtdrSerialPort == null) {
                File device = new File("/dev/ttyUSB0");

                try {
                    mOtdrSerialPort = new SerialPort(device, 115200, 0);
                    mOtdrInputStream = mOtdrSerialPort.getInputStream();
                    mOtdrOutputStream = mOtdrSerialPort.getOutputStream();

                    // The thread starts after both streams are assigned, since it exits at once on
                    // a null input stream.
                    mOtdrReadThread = new OtdrReadThread();
                    mOtdrReadThread.start();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        } else {
            if(mOpmSerialPort == null) {
                File device = new File("/dev/ttySAC0");
                try {
                    mOpmSerialPort = new SerialPort(device, 115200, 0);
                    mOpmInputStream = mOpmSerialPort.getInputStream();
                    mOpmOutputStream = mOpmSerialPort.getOutputStream();

                    mOpmReadThread = new OpmReadThread();
                    mOpmReadThread.start();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Closes one port, nulls its fields and interrupts its reader; the nulled input stream also
     * ends the reader at its next loop check. For a port that is not open nothing happens.
     */
    public void closeSerialPort(boolean isOTDR) {

        if(isOTDR) {
            if(mOtdrSerialPort != null) {
                mOtdrSerialPort.close();

                mOtdrSerialPort = null;
                mOtdrInputStream = null;
                mOtdrOutputStream = null;

                if(mOtdrReadThread != null) {
                    mOtdrReadThread.interrupt();
                }
            }
        } else {
            if(mOpmSerialPort != null) {
                mOpmSerialPort.close();

                mOpmSerialPort = null;
                mOpmInputStream = null;
                mOpmOutputStream = null;

                if(mOpmReadThread != null) {
                    mOpmReadThread.interrupt();
                }
            }
        }
    }

    /**
     * Returns the client's connect result; connection events arrive later through mBTHandler.
     */
    public boolean connectBT(BluetoothDevice device) {
        if(mClient == null) {
            mClient = BluetoothSerialClient.getInstance();
        }

        return mClient.connect(getApplicationContext(), device, mBTHandler);
    }

    /**
     * Callbacks for the Bluetooth link. Incoming Bluetooth data bypasses the frame parser: it
     * cancels the command timeout and is stored as text in mLocatonStr.
     */
    private BluetoothSerialClient.BluetoothStreamingHandler mBTHandler = new BluetoothSerialClient.BluetoothStreamingHandler() {
        @Override
        public void clearMemory() {
            // Discards any partial serial frame when the client requests it.
            if(mmByteBuffer != null) {

                CommonUtil.LogW(TAG, "clearMemory mmByteBuffer : " + mmByteBuffer);
                mmByteBuffer.clear();
            }
        }

        @Override
        public void onData(byte[] buffer, int size) {

            mGetDataTimer.removeCallbacks(mGetData);
            CommonUtil.LogW(TAG, "onData length ====== " + size);

            if (size != 0) {
                // Decoded with the platform default charset; each chunk replaces the previously
                // stored string.
                String readMessage = new String(buffer, 0, size);
                CommonUtil.LogW(TAG, "onData length readMessage ====== " + readMessage);
                TDIServiceData.getInstance().mLocatonStr = readMessage;
            }
        }

        @Override
        public void onConnected() {
            DialogUtil.Toast(SerialService.this.getApplicationContext(), "Connected");

            // The first-connection flag is cleared on success, so later errors report the ordinary
            // failure value.
            if(_sequenceBtType == SequenceBtType.BT_CONNECT_FOR_FISRT) {
                _sequenceBtType = SequenceBtType.Normal;
            }

            broadcastString(TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_KEY, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_CONNECTED_VALUE);
        }

        @Override
        public void onDisconnected() {
            // show user some nice message
            DialogUtil.Toast(SerialService.this.getApplicationContext(), "Disconnected");
            broadcastString(TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_KEY, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_DISCONNECTED_VALUE);
        }

        @Override
        public void onError(Exception ex) {
            CommonUtil.LogE(TAG, "Connection error - " + ex.toString());
            DialogUtil.Toast(SerialService.this.getApplicationContext(), "Connection error");
            // A failure during the first connection attempt gets its own value, and clearing the
            // flag means that value is reported at most once.
            if(_sequenceBtType == SequenceBtType.BT_CONNECT_FOR_FISRT) {
                _sequenceBtType = SequenceBtType.Normal;
                broadcastString(TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_KEY, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_FAILED_FOR_FIRST_VALUE);
            }
            else {
                broadcastString(TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_KEY, TDIServiceConstants.TDI_ACTION_RESPONSE_BLUETOOTH_STATE_FAILED_VALUE);
            }
        }
    };
}
