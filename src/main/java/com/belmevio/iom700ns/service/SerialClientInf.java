/*
 * Static front end to a bound SerialService that sends device commands and tracks a timer for
 * averaged measurement. startService starts and binds the service. When binding completes, the
 * service instance is stored in mService and the caller's Handler, if one was given, gets
 * TDI_SERVICE_BIND_COMPLETE. Binding is asynchronous, so commands issued before that message
 * return false. Most request methods first set the service's _sequenceType, sometimes after
 * clearing its byte buffer, and then call one service command, so the service's reply handling
 * runs under that sequence. mService, handler and serviceStarted are static and shared by every
 * caller in the process.
 */
package com.belmevio.iom700ns.service;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.belmevio.iom700ns.service.SerialService.SequenceBtType;
import com.belmevio.iom700ns.service.SerialService.SequenceType;
import com.belmevio.iom700ns.util.CommonUtil;

/**
 * 시리얼 서비스 클라이언트 인터페이스 Class
 * 
 */
public class SerialClientInf {
    
    private final static String TAG_CURRENT = "SerialClientInf ";

    private static final String TAG = "SERIAL TAG";

    /**
     * Set only in onServiceConnected and cleared on disconnect or by stopService; while it is null
     * every command method returns false.
     */
    private static SerialService mService = null;
    
    /**
     * Becomes true once the bind has been requested, not when it completes, and stays true even if
     * the bind fails; stopService uses it to decide whether to unbind.
     */
    public static boolean serviceStarted = false;

    /**
     * Optional receiver of the bind-complete message; each startService call replaces it and
     * stopService clears it.
     */
    private static Handler handler = null;
    
    /**
     * Service 연결 상태 관리
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cast to SerialService.LocalBinder means this connection expects the in-process
            // binder of SerialService.
            mService = ((SerialService.LocalBinder) service)
                    .getService();
            // With no handler, the caller gets no signal that mService is ready.
            if(handler != null){
                Message msg = Message.obtain();
                msg.what = TDIServiceConstants.TDI_SERVICE_BIND_COMPLETE;
                handler.sendMessage(msg);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped; serviceStarted stays true, so a later stopService
            // still calls unbindService.
            mService = null;
        }
    };
    
    public static void startService(Context mContext) {
        // Same as the two-argument form, with no handler to notify on bind.
        startService(mContext, null);
    }
   
    /**
     * Service 생성 및 Service 연결 시작
     * 
     * @param mContext
     */
    public static void startService(Context mContext, Handler rHandler) {
        if (mConnection != null && !serviceStarted) {
        }
        // The handler is stored before bindService so that onServiceConnected, which runs later,
        // sees the new value.
        handler = rHandler;
        // The service is both started and bound, so it keeps running after unbindService;
        // BIND_AUTO_CREATE creates it if it is not running yet.
        mContext.startService(new Intent(mContext,
                SerialService.class));
        mContext.bindService(new Intent(mContext,
                SerialService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        serviceStarted = true;
    }

    /**
     * Service 연결 종료
     * 
     * @param mContext
     */
    public static void stopService(Context mContext) {
        if (serviceStarted) {
            try {
                // If unbindService throws, the exception is logged and none of the fields below
                // are reset, so serviceStarted stays true.
                mContext.unbindService(mConnection);
                // The averaging tick reads mService, so it stops with the binding.
                stopTimer();
                // Cleared here because a normal unbind does not call onServiceDisconnected.
                mService = null;
                serviceStarted = false;
                handler = null;
            } catch (Exception e) {
                CommonUtil.LogE(TAG, TAG_CURRENT + e);
            }
        }
    }
    
    /**
     * USB 연결이 되었는지 확인
     */
    public static boolean isConnectionUSB(){
        if(mService != null) {
            // Returns false when unbound, which reads the same as "no USB connection".
            return mService.isConnectionUSB();
        } else {
            return false;
        }
    }
    
    /**
     * Board check 명령 어 요청
     */
    public static boolean checkForBoard() {
        if (mService != null) {
            // The sequence type is set before the command so the service handles the reply for
            // this check.
            mService._sequenceType = SequenceType.CHECK_FOR_BOARD;
            mService.getModelName();
             
        } else {
            return false;
        }
        return true;
    }

    /**
     * Server Check 명령 어 요청
     */
    public static boolean checkForServer() {
        if (mService != null) {
            mService._sequenceType = SequenceType.CHECK_FOR_SERVER;
            mService.getSerialNumber();
            
        } else {
            return false;
        }
        return true;
    }
    

    /**
     * HW  VERSION THREAD 추가 명령 어 요청
     */
    public static boolean checkHWInfo() {
        if (mService != null) {
            // Leftover bytes are dropped first so the reply read under the new sequence is not
            // mixed with earlier data.
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_HW_INFO;
            mService.getHWVersion();
            
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Device 정보 확인 명령 어 요청
     */
    public static boolean checkDeviceInfo() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_DEVICE_INFO;
            // Sends the same getHWVersion command as checkHWInfo; only the sequence type differs,
            // which changes how the reply is handled.
            mService.getHWVersion();
            
        } else {
            return false;
        }
        return true;
    }
    
    public static boolean checkHWParameter() {
        if (mService != null) {
            mService._sequenceType = SequenceType.CHECK_HW_PARAMETER;
            // Requests wavelength index 0 under the hardware-parameter sequence.
            mService.getWaveLength(0);
        
        } else {
            return false;
        }
        return true;
    }
    

    /**
     * for real time 명령 어 요청을 할수 있도록 처리
     */
    public static boolean processRealTimeCheck() {
        if (mService != null) {
            mService._sequenceType = SequenceType.PROCESS_REAL_TIME_CHECK;
            // Sends the same getCheckSFPDDM command as processMeasureAvgCheck, under the real-time
            // sequence instead.
            mService.getCheckSFPDDM();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * for real time 명령 어 요청을 할수 있도록 처리
     */
    public static boolean processRealTime() {
        if (mService != null) {
            mService._sequenceType = SequenceType.PROCESS_REAL_TIME;
            // Auto range is read from the TDIServiceData singleton at call time, so it must be set
            // there before this call.
            mService.setAutoRange(TDIServiceData.getInstance().mAutoRange);
        } else {
            return false;
        }
        return true;
    }
    

    /**
     * for real time 명령 어 요청을 할수 있도록 처리
     */
    public static boolean processRepeatRealTime() {
        
        if (mService != null) {
            mService._sequenceType = SequenceType.PROCESS_REPEAT_REAL_TIME;
            // Starts a real-time scan directly under the repeat sequence, without setting auto
            // range first.
            mService.scanStartRealTime();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Interval in milliseconds between ticks of the averaging timer.
     */
    private static int avgDelayTime = 5000;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first loads
     * this class.
     */
    private static Handler mAvgDelayTimer = new Handler();

    /**
     * 평균 처리와 관련된 Timer
     * avgDelayTime 마다 평균 스캔 표시 횟수를 증가시키고 다시 예약합니다.
     */
    private static Runnable mAvgDelayData = new Runnable() {
        @Override
        public void run() {
            mService.isShowAvgScan = true;
            mService.mShowCount ++;
            // Removing before posting keeps at most one tick pending.
            mAvgDelayTimer.removeCallbacks(mAvgDelayData);
            mAvgDelayTimer.postDelayed(mAvgDelayData, avgDelayTime);
            CommonUtil.LogW(TAG, "getSoraApi USB mAvgDelayData mShowCount: " + mService.mShowCount);
        }
    };

    public static boolean processMeasureAvgCheck() {
        if (mService != null) {
            // Sends getCheckSFPDDM under the averaging-check sequence.
            mService._sequenceType = SequenceType.PROCESS_AVG_MEASURE_CHECK;
            mService.getCheckSFPDDM();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * for measure avg 명령 어 요청을 할수 있도록 처리
     */
    public static boolean processMeasureAvg() {
        
        if (mService != null) {
            // Any tick left over from a previous run is cancelled before mShowCount is reset, so
            // it cannot land on the new count.
            stopTimer();
            
            mService._sequenceType = SequenceType.PROCESS_AVG_MEASURE;
            mService.isStopScan = false;
            mService.isShowAvgScan = false;
            mService.mShowCount = 0;
            mService.setAutoRange(TDIServiceData.getInstance().mAutoRange);
            // With mAverage of 10 or more, the count starts at 1 and the first tick comes 5 s
            // later. For example, with 20 the count is 1 at start, 2 after 5 s and 3 after 10 s,
            // and it keeps rising while the timer runs.
            if(TDIServiceData.getInstance().mAverage >= 10) {
                mService.mShowCount ++;
                mAvgDelayTimer.removeCallbacks(mAvgDelayData);
                mAvgDelayTimer.postDelayed(mAvgDelayData, avgDelayTime);
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * for measure avg 명령 어 요청을 할수 있도록 처리
     */
    public static boolean processMeasureAvgContinue() {
        if (mService != null) {
            stopTimer();
            mService._sequenceType = SequenceType.PROCESS_AVG_MEASURE;
            mService.isStopScan = false;
            mService.isShowAvgScan = false;
            
            // Unlike the start method, mShowCount is kept, and the timer restarts only if mAverage
            // is above 10 and the count is under mAverage / 5 (integer division). With mAverage 20
            // the limit is 4: a count of 3 restarts the timer, a count of 4 does not. With
            // mAverage 10 the timer never restarts here.
            if(TDIServiceData.getInstance().mAverage > 10
                    && mService.mShowCount < (TDIServiceData.getInstance().mAverage / 5)) {
                mAvgDelayTimer.removeCallbacks(mAvgDelayData);
                mAvgDelayTimer.postDelayed(mAvgDelayData, avgDelayTime);
            }
            // Continues with getStatus instead of setting auto range again.
            mService.getStatus();
        } else {
            return false;
        }
        return true;
    }

    /**
     * showScan 값 set
     * @param isShow
     */
    public static boolean setShowAvgScan(boolean isShow){
        boolean result = false;
        if (mService != null) {
            // Returns whether the flag could be written, that is, whether the service is bound.
            mService.isShowAvgScan = isShow;
            result = true;
        }
        return result;
    }
    
    /**
     * FW Version 요청 명령 어
     */
    public static boolean getFWVersion() {
        if (mService != null) {
            // The command is sent only under CHECK_HW_INFO or Normal. Under any other sequence
            // nothing is sent and true is still returned.
            if(mService._sequenceType == SequenceType.CHECK_HW_INFO || mService._sequenceType == SequenceType.Normal) {
                CommonUtil.LogW(TAG, "getFWVersion");
                return mService.getFWVersion();
            }
        } else {
            return false;
        }
        return true;
    }
   
    /**
     * @param endRawData
     * OTDR 결과를 얻기위한 RawData 결과를 얻기 위한 몇 번 요청을 할 지 알기 위해 사용
     */
    public static boolean getRawData(int mode, int endRawData) {
        if (mService != null) {
       
            // Raw-data requests store the requested total in inputEndRawData and reset
            // startRawData and endRawData to 0 before the first request. The three getRawData
            // variants differ only in the sequence type.
            mService._sequenceType = SequenceType.GET_REALTIME_RAWDATA;
            mService.inputEndRawData = endRawData;
            mService.startRawData = 0;
            mService.endRawData = 0;

            return mService.getRawData(mode, endRawData);
        } else {
            return false;
        }
    }

    /**
     * RawData 를 얻기 위한 명령어 요청 및 반복 요청할 수 있도록 한다.
     * 
     * @param endRawData
     *            총 몇 번을 반복 요청하는지 순차적으로 반복할 수 있도록 한다.
     */
    public static boolean getRawDataRepeat(int mode, int endRawData) {
        if (mService != null) {
            // Same setup as getRawData, under the repeat sequence.
            mService._sequenceType = SequenceType.GET_REALTIME_RAWDATA_REPEAT;
            mService.inputEndRawData = endRawData;
            mService.startRawData = 0;
            mService.endRawData = 0;

            return mService.getRawData(mode, endRawData);
        } else {
            return false;
        }
    }

    /**
     * @param endRawData
     *            Avg 측정을 위한 RawData를 순차적으로 요청하도록 명령어 요청
     */
    public static boolean getRawDataForAvgMeasure(int mode, int endRawData) {
        if (mService != null) {
            
            // Same setup as getRawData, under the averaged-measurement sequence.
            mService._sequenceType = SequenceType.GET_AVG_MEASURE_RAWDATA;
            mService.inputEndRawData = endRawData;
            mService.startRawData = 0;
            mService.endRawData = 0;
            
            return mService.getRawData(mode, endRawData);
        } else {
            return false;
        }
    }

    /**
     * Event Data 명령어 요청
     */
    public static boolean getEventData(int mode) {
        if (mService != null) {
            // Leaves the current sequence type unchanged.
            return mService.getEventData(mode);
        } else {
            return false;
        }
    }

    /**
     * SorFile Loss Map 정보를 따오는 명령어
     */
    public static boolean getSorFile(int index) {
        if (mService != null) {
            mService._sequenceType = SequenceType.GET_SORFILE;
            // Loss-map retrieval begins with getRange for the given index under GET_SORFILE.
            return mService.getRange(index);
        } else {
            return false;
        }
    }

    /**
     * SorFile RawData 정보를 따오는 RawData
     */
    public static boolean getSorFileRawData(int RawDataSize) {
        if (mService != null) {
            mService._sequenceType = SequenceType.GET_SORFILE_RAWDATA;
            // Uses the one-argument getRawData with a size, and leaves the start and end counters
            // untouched.
            return mService.getRawData(RawDataSize);
        } else {
            return false;
        }
    }

    /**
     * 모든 파일 삭제 명령어 요청
     */
    public static boolean deleteAllFile() {
        if (mService != null) {
            return mService.deleteAllFile();
        } else {
            return false;
        }
    }

    /**
     * Scan Stop 명령어 ( sequenceType 값을 통해 otdr 동작 Flow 를 제어
     */
    public static boolean scanStop() {
        
        if (mService != null) {
            // During averaged measurement no stop command is sent; only isStopScan is raised and
            // true is returned. Otherwise scanStop is sent and its result returned.
            if(mService._sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                mService.isStopScan = true;
                return true;
            }

            return mService.scanStop();
        } else {
            return false;
        }
    }

    public static boolean scanAvgStop() {
        
        if (mService != null) {
            // Raises the same flag as scanStop, but outside averaged measurement it does nothing
            // and returns true while bound.
            if(mService._sequenceType == SequenceType.PROCESS_AVG_MEASURE) {
                mService.isStopScan = true;
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * OTDR 모듈 ON/OFF 여부 명령어 요청
     */
    public static boolean checkOTDR() {
        if (mService != null) {
            mService.clearByteBuffer();
            // checkOTDR, checkLFT, checkOpm and checkCWDM all clear the buffer and send getSFPDDM;
            // only the sequence type differs.
            mService._sequenceType = SequenceType.CHECK_SFP_OTDR;
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }

    /**
     * LFT 모듈 ON/OFF 여부 명령어 요청
     */
    public static boolean checkLFT() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_SFP_LFT;
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }

    /**
     * OPM 모듈 ON/OFF 여부명령어 요청
     */
    public static boolean checkOpm() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_SFP_OPM;
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }

    /**
     * CWDM 모듈 ON/OFF 여부명령어 요청
     */
    public static boolean checkCWDM() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_SFP_CWDM;
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }
    
    public static boolean checkCWDMForSpec() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_CWDM_SPEC;
            // checkCWDMForSpec, checkCWDMOTDRForSpec and checkStartCWDMForSpec all send getSpec;
            // the sequence type decides how the reply is handled.
            mService.getSpec();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * CWDM Spec 명령어 OTDR, LFT 따로 명령 어 요청
     * @param isOTDR
     */
    public static boolean checkCWDMOTDRForSpec(boolean isOTDR) {
        if (mService != null) {
            mService.clearByteBuffer();
            // true selects the OTDR spec sequence; false selects the LFT one.
            if(isOTDR){
                mService._sequenceType = SequenceType.CHECK_CWDM_OTDR_SPEC;
            }else{
                mService._sequenceType = SequenceType.CHECK_CWDM_LFT_SPEC;
            }
            mService.getSpec();
        } else {
            return false;
        }
        return true;
    }
    
    public static boolean checkStartCWDMForSpec() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.CHECK_START_CWDM_SPEC;
            mService.getSpec();
        } else {
            return false;
        }
        return true;
    }
    
    
    /**
     * OPM 시작 명령어 요청
     */
    public static boolean openOpm() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.OPEN_OPM;
            // Opening always requests with 1550, while readOpm passes the caller's value.
            mService.getOpm(1550);
        } else {
            return false;
        }
        return true;
    }

    /**
     * OPM 값을 읽기 위해 요청하는 명령어
     */
    public static boolean readOpm(int checkNumberOpm) {
        if (mService != null) {
            mService._sequenceType = SequenceType.READ_OPM;
            mService.getOpm(checkNumberOpm);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 광원을 출력하기 위한 명령어 요청
     */
    public static boolean setSourceLD(int state) {

        if (mService != null) {
            // The sequence type is not changed, so the reply is handled under whatever sequence is
            // current.
            mService.setSourceLD(state);
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * 자동 종료 설정 (서비스 연결 여부만 반환)
     */
    public static boolean setPowerSave(int power) {

        if (mService != null) {
        } else {
            return false;
        }
        return true;
    }

    /**
     * supportRed LD 명령어 요청
     */
    public static boolean setRedLD(int supportRed) {
        if (mService != null) {
            // Like setSourceLD, this keeps the current sequence type.
            mService.setRedLD(supportRed);
        } else {
            return false;
        }
        return true;
    }

    /**
     * STATUS 체크 기능 명령 어 요청
     */
    public static boolean checkStatus() {
        if (mService != null) {
            // Resets the sequence to Normal, unlike getStatus, which keeps the current one.
            mService._sequenceType = SequenceType.Normal;
            mService.getStatus();
        } else {
            return false;
        }
        return true;
    }

    /**
     * 남아 있는 BufferData 를 제거
     */
    public static boolean clearByteBuffer() {
        if (mService != null) {
            mService.clearByteBuffer();
        } else {
            return false;
        }
        return true;
    }

    /**
     * BufferData 가 남이 있는지 없는지 확인 하는 명령어
     */
    public static boolean isByteBufferEmpty() {
        if (mService != null) {
            // Returns false when unbound, which is the same answer as a buffer that still holds
            // data.
            return mService.isByteBufferEmpty();
        } else {
            return false;
        }
    }

    public static boolean getPonOtdrEvent() {

        if (mService != null) {
            // Passes the service's result straight through and leaves the sequence type unchanged.
            return mService.getPonOtdrEvent();
        } else {
            return false;
        }
    }

    /**
     * CWDM 시작 명령 어 요청
     */
    public static boolean setStartCWDM() {
        if (mService != null) {
            // Sends the CWDM start command without changing the sequence type.
            mService.setStartCWDM();
        } else {
            return false;
        }
        return true;
    }
    
    public static boolean getStatusCWDM(){
        if (mService != null) {
            // Same getStatus command, under the CWDM status sequence.
            mService._sequenceType = SequenceType.GET_STATUS_FOR_CWDM;
            mService.getStatus();
        } else {
            return false;
        }
        return true;
    }
    /**
     * CWDM 요청을 하기 위한 명령어 요청
     */
    public static boolean getCWDM() {
        if (mService != null) {
            // Sends the CWDM request under whatever sequence type is current.
            mService.getCWDM();
        } else {
            return false;
        }
        return true;
    }

    /**
     * CWDM 과 PON 모드 판별을 위한 변수 set
     */
    public static boolean setMode(int mode) {
        if (mService != null) {
            // Writes the service's mode field directly; no command is sent.
            mService.mMode = mode;
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * STATUS 명령 어 요청
     */
    public static boolean getStatus() {
        if (mService != null) {
            // Keeps the current sequence type, so the status reply is handled under the ongoing
            // flow.
            mService.getStatus();
        } else {
            return false;
        }
        return true;
    }

    /**
     * SFP 상태 체크 명령어 요청
     */
    public static boolean openSFP() {
        if (mService != null) {
            mService.clearByteBuffer();
            mService._sequenceType = SequenceType.OPEN_SFP;
            // The buffer is cleared before switching to OPEN_SFP so older bytes are not read as
            // the SFP reply.
            mService.getSFP();
        } else {
            return false;
        }
        return true;
    }

    /**
     * SFPDDM 상태 읽기 명령어 요청
     */
    public static boolean readSFP() {
        if (mService != null) {
            mService._sequenceType = SequenceType.READ_SFP;
            // Same getSFPDDM command as the module checks, under READ_SFP.
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }

    /**
     * SFPDDM 상태 체크 명령어 요청
     */
    public static boolean readSFPDDM() {
        if (mService != null) {
            // Sends getSFPDDM without changing the sequence type.
            mService.getSFPDDM();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * 평균 측정 Timer 를 Stop 하는 기능
     */
    public static void stopTimer() {
        // Removes the pending tick, if any; with nothing scheduled this has no effect. It works
        // whether or not the service is bound.
        mAvgDelayTimer.removeCallbacks(mAvgDelayData);
    }
    
    /**
     * OTDR 전원 ON 명령어 요청
     */
    public static boolean setOtdrPowerOn(){
        if(mService != null) {
            mService.setOtdrPowerOn();
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * 시리얼 포트를 얻어 오기 위한 명령어 요청
     */
    public static boolean getSerialPort(boolean isFromActivity) {
        if(mService != null) {
            mService.clearByteBuffer();
            // The buffer is cleared before the port request, and the service's result is returned;
            // false when unbound.
            return mService.getSerialPort(isFromActivity);
        }
        return false;
    }
    
    /**
     * BLE 및 BR 연결방식 set
     * @param checkSerialPort
     */
    public static boolean setUseSerialPort(int checkSerialPort) {
        if(mService != null) {
            // Sets the connection type in the service; false only when unbound.
            mService.setUseSerialPort(checkSerialPort);
        }else{
            return false;
        }
        return true;
    }
    
    /**
     * BLE 및 BR 연결끊기
     * @param isFromActivity
     */
    public static boolean closeSerialPort(boolean isFromActivity) {
        if(mService != null) {
            // Closes the port; isFromActivity is passed through to the service unchanged.
            mService.closeSerialPort(isFromActivity);
        }else{
            return false;
        }
        return true;
    }

    public static boolean connectBTforFirst(BluetoothDevice device) {
        if(mService != null) {
            // Bluetooth connection uses its own _sequenceBtType, separate from _sequenceType, and
            // returns the result of connectBT.
            mService._sequenceBtType = SequenceBtType.BT_CONNECT_FOR_FISRT;
            return mService.connectBT(device);
        }
        return false;
    }
}
