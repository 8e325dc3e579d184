/*
 * Holds integer command codes for the device protocol, grouped as common queries, configuration
 * reads and writes, data retrieval, scan control and accessory reads and writes. Each SET code
 * whose name matches a GET code equals that GET code plus 0x100. For example, wave length is read
 * with 32 (0x20) and written with 288 (0x120), and power save is read with 0x71 and written with
 * 0x171.
 */
package com.belmevio.iom700ns.packet;

public class Uta100Command {

    // Common
    public static final int CMD_RESPONSE_MASK           = 0xF000;
    public static final int CMD_GET_SERIALNUMBER        = 1;
    public static final int CMD_GET_MODEL_NAME          = 2;
    public static final int CMD_GET_HW_VERSION          = 3;
    public static final int CMD_GET_FW_VERSION          = 4;
    public static final int CMD_GET_SPEC                = 5;
    /**
     * Values here are decimal; 16 is 0x10.
     */
    public static final int CMD_GET_STATUS              = 16;

    // Config
    public static final int CMD_GET_WAVE_LENGTH         = 32;
    public static final int CMD_GET_PLUSE_WIDTH         = 33;
    public static final int CMD_GET_RANGE               = 34;
    public static final int CMD_GET_AVER                = 35;

    public static final int CMD_GET_AUTO_RANGE          = 42;
    public static final int CMD_GET_FREQ                = 47;

    public static final int CMD_GET_REF_THRESHOLD       = 37;
    public static final int CMD_GET_NOREF_THRESHOLD     = 38;
    public static final int CMD_GET_END_THRESHOLD       = 39;
    public static final int CMD_GET_IOR                 = 40;
    public static final int CMD_GET_ATTEN               = 84;


    /**
     * 288 to 291 are 0x120 to 0x123, the writes for getters 0x20 to 0x23.
     */
    public static final int CMD_SET_WAVE_LENGTH         = 288;
    public static final int CMD_SET_PLUSE_WIDTH         = 289;
    public static final int CMD_SET_RANGE               = 290;
    public static final int CMD_SET_AVER                = 291;


    public static final int CMD_SET_AUTO_RANGE          = 298;

    public static final int CMD_SET_REF_THRESHOLD      	= 293;
    public static final int CMD_SET_NOREF_THRESHOLD    	= 294;
    public static final int CMD_SET_END_THRESHOLD      	= 295;
    public static final int CMD_SET_IOR            		= 296;

    // getdata
    public static final int CMD_GET_RAW_DATA			= 80;
    /**
     * Data reads run from 80 to 85 (0x50 to 0x55), and 84 is the attenuation read listed above.
     */
    public static final int CMD_GET_EVENT_DATA			= 81;
    public static final int CMD_GET_TOTAL_DISTANCE		= 82;
    public static final int CMD_GET_TOTAL_LOSS			= 83;
    public static final int CMD_GET_EVENT_INFO			= 85;

    public static final int CMD_DATA_DELETE				= 99;

    // PON
    public static final int CMD_GET_PON_EVENT_DATA		= 86;

    /**
     * Scan control uses the contiguous range 0x140 to 0x143 (320 to 323), and no getters pair with
     * it.
     */
    public static final int CMD_SCAN_RESET              = 0x140;            // 스캔명령을 리셋시킬때 사용됩니다.
    public static final int CMD_SCAN_AVG                = 0x141;
    public static final int CMD_SCAN_REALTIME           = 0x142;
    public static final int CMD_SCAN_STOP               = 0x143;            // 스캔명령을 정지싴일때 사용됩니다.

    public static final int CMD_GET_POWER_SAVE          = 0x71;
    public static final int CMD_SET_POWER_SAVE          = 0x171;
    public static final int CMD_GET_OPM					= 0x77;
    public static final int CMD_GET_CWDM				= 0x78;
    /**
     * Unlike the paired setters, 0x145 sits in the scan range, not at 0x78 + 0x100 = 0x178.
     */
    public static final int CMD_SET_START_CWDM			= 0x145;

    /**
     * These SFP reads have no matching setter codes.
     */
    public static final int CMD_GET_SFP					= 0x79;
    public static final int CMD_GET_SFP_DDM				= 0x7A;

    public static final int CMD_GET_LD_SRC					= 0x75;
    public static final int CMD_SET_LD_SRC					= 0x175;

    public static final int CMD_GET_LD_RED					= 0x76;
    public static final int CMD_SET_LD_RED					= 0x176;

}
