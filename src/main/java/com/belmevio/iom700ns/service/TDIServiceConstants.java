/*
 * Gathers fixed values that other parts of the app share: action names in dotted form, short keys
 * that sit beside some of those actions, the text values one key can take, and a single int. Every
 * member is public static final and set from a literal, so the Java compiler copies each value
 * into each class that uses it; after changing one, rebuild all users or stale copies remain. The
 * class declares no state and no methods, so no call order applies. From the GET_IOR response
 * through the FW response, each action is followed by a _KEY constant with the same stem.
 */
package com.belmevio.iom700ns.service;

/**
 * All members are static, so they are read through the class name; an instance would add nothing.
 */
public class TDIServiceConstants {

    /**
     * The only int member; every other constant is a String, so this one cannot be compared with
     * action names.
     */
    public static final int TDI_SERVICE_BIND_COMPLETE = 12100;

    /**
     * Unlike the action names, this text has no dotted prefix and contains a space.
     */
    public static final String TDI_TAG = "TDI TAG";

    /**
     * Action prefixes are not uniform: some use com.belmevio.iom700 and others
     * com.belmevio.iom700.bluetooth, and neither equals this package name. Actions are matched as whole
     * strings, so keep each existing prefix exactly as written.
     */
    public static final String TDI_ACTION_LOGIN_CHECK = "com.belmevio.iom700.TDI_ACTION_LOGIN_CHECK";

    /**
     * This string is a leading part of the login check action above, so a startsWith test would
     * match both; only whole-string equality tells them apart.
     */
    public static final String TDI_ACTION_LOGIN = "com.belmevio.iom700.TDI_ACTION_LOGIN";

    public static final String TDI_ACTION_CLOSE_ACTIVITY = "com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY";

    /**
     * In this CWDM group the STATUS, START and READ actions use the shorter prefix, while every
     * CHECK action uses the bluetooth one, so copy a neighbour's prefix only after checking which
     * kind it is.
     */
    public static final String TDI_ACTION_CWDM_STATUS_COMPLETE = "com.belmevio.iom700.TDI_ACTION_CWDM_STATUS_COMPLETE";

    public static final String TDI_ACTION_START_CWDM_COMPLETE = "com.belmevio.iom700.TDI_ACTION_START_CWDM_COMPLETE";

    public static final String TDI_ACTION_CHECK_START_CWDM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_START_CWDM_COMPLETE";

    public static final String TDI_ACTION_READ_CWDM_COMPLETE = "com.belmevio.iom700.TDI_ACTION_READ_CWDM_COMPLETE";

    public static final String TDI_ACTION_CHECK_CWDM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_COMPLETE";

    public static final String TDI_ACTION_CHECK_CWDM_OTDR_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_OTDR_COMPLETE";

    public static final String TDI_ACTION_CHECK_CWDM_LFT_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_CHECK_CWDM_LFT_COMPLETE";

    /**
     * These start and SFP remove actions all use the shorter prefix.
     */
    public static final String TDI_ACTION_AVG_START = "com.belmevio.iom700.TDI_ACTION_AVG_START";

    public static final String TDI_ACTION_REALTIME_START = "com.belmevio.iom700.TDI_ACTION_REALTIME_START";

    public static final String TDI_ACTION_AVG_SFP_REMOVE = "com.belmevio.iom700.TDI_ACTION_AVG_SFP_REMOVE";

    public static final String TDI_ACTION_REALTIME_SFP_REMOVE = "com.belmevio.iom700.TDI_ACTION_REALTIME_SFP_REMOVE";

    /**
     * The only response action with the shorter prefix; every other TDI_ACTION_RESPONSE action
     * string, leaving aside keys and values, carries the bluetooth prefix.
     */
    public static final String TDI_ACTION_RESPONSE_REALTIME_RESTART  = "com.belmevio.iom700.TDI_ACTION_RESPONSE_REALTIME_RESTART";

    /**
     * In these four the string drops the BT_ part of the constant name, so a text search for the
     * full name will not find the action string.
     */
    public static final String BT_ACTION_CONNECT_FINISH  = "com.belmevio.iom700.bluetooth.ACTION_CONNECT_FINISH";
    public static final String BT_ACTION_DISCOVERY_FINISH  = "com.belmevio.iom700.bluetooth.ACTION_DISCOVERY_FINISH";
    /**
     * This value is a leading part of the connect finish string, so only an exact equality test
     * keeps the two apart.
     */
    public static final String BT_ACTION_CONNECT  = "com.belmevio.iom700.bluetooth.ACTION_CONNECT";
    public static final String BT_ACTION_DISCONNECT  = "com.belmevio.iom700.bluetooth.ACTION_DISCONNECT";

    /**
     * The string drops the TDI_ part of the name; the key and the four values below share this
     * constant's stem.
     */
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE = "com.belmevio.iom700.bluetooth.ACTION_RESPONSE_BLUETOOTH_STATE";
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE_KEY = "bt_state";
    /**
     * The four values are distinct lowercase words, so an equality test on the key's value selects
     * exactly one of them.
     */
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE_CONNECTED_VALUE = "bt_connected";
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE_DISCONNECTED_VALUE = "bt_disconnected";
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE_FAILED_VALUE = "bt_failed";
    /**
     * The failed value is a leading part of this one, so a startsWith test on bt_failed would also
     * match it.
     */
    public static final String TDI_ACTION_RESPONSE_BLUETOOTH_STATE_FAILED_FOR_FIRST_VALUE = "bt_failed_for_first";

    /**
     * No key constant follows this action, unlike the GET responses further down.
     */
    public static final String TDI_ACTION_RESPONSE_STATUS_ERROR = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_STATUS_ERROR";

    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_CHANGE_PULSE_WIDTH";
    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETRAWDATA_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GETSOR_COMPLTE";
    /**
     * Differs from the GETSOR response above only by the SHOW_ part inside the string, so check
     * both when editing either.
     */
    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_SHOW_GETSOR_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_GET_EVENT_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_AVG_MEASURE_PROCESS_STOP";

    public static final String TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_COMPLTE";
    /**
     * The READY and REPEAT variants are separate actions, not extensions of the plain raw data
     * response string.
     */
    public static final String TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_READY_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_READY_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETRAWDATA_REPEAT_COMPLTE";

    public static final String TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_REALTIME_GETPARAM_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_GETSORFILE_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GETSORFILE_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_GETSORFILE_RAWDATA_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GETSORFILE_RAWDATA_COMPLTE";

    public static final String TDI_ACTION_RESPONSE_DELETE_ALL_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELETE_ALL_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_GET_FILE_LIST_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_FILE_LIST_COMPLTE";

    public static final String TDI_ACTION_RESPONSE_CHECK_BOARD_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_BOARD_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_DEVICEINFO_COMPLTE";

    public static final String TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HWINFO_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_HW_PARAMETER_COMPLTE";
    public static final String TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_CHECK_SERVER_COMPLTE";

    public static final String TDI_ACTION_RESPONSE_SCAN_STOP = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_SCAN_STOP";
    public static final String TDI_ACTION_RESPONSE_DELAY = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELAY";
    public static final String TDI_ACTION_RESPONSE_RAWDATA_DELAY = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_RAWDATA_DELAY";

    /**
     * No key or value constant belongs to any of these view actions.
     */
    public static final String TDI_ACTION_SOURCELD_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_SOURCELD_VIEW";
    public static final String TDI_ACTION_REDLD_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_REDLD_VIEW";

    public static final String TDI_ACTION_OTDR_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW";
    public static final String TDI_ACTION_PON_OTDR_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_PON_OTDR_VIEW";
    public static final String TDI_ACTION_OPM_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_OPM_VIEW";
    public static final String TDI_ACTION_FILE_VIEW = "com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW";

    public static final String TDI_ACTION_READ_OPM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_COMPLETE";
    public static final String TDI_ACTION_READ_OPM_REPEAT_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_OPM_REPEAT_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_REPEAT_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_REPEAT_COMPLETE";

    /**
     * Each SFP read action from here to the CHECK one uses the bluetooth prefix, like the OPM and
     * SFP reads above.
     */
    public static final String TDI_ACTION_READ_SFP_CWDM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_CWDM_COMPLETE";

    public static final String TDI_ACTION_READ_SFP_DDM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_DDM_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_OTDR_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OTDR_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_OPM_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_OPM_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_LFT_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_LFT_COMPLETE";
    public static final String TDI_ACTION_READ_SFP_CHECK_COMPLETE = "com.belmevio.iom700.bluetooth.TDI_ACTION_READ_SFP_CHECK_COMPLETE";

    /**
     * The key text for each action in this run is a short lowercase word that shares no prefix
     * with the action string.
     */
    public static final String TDI_ACTION_RESPONSE_GET_IOR = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_IOR";
    public static final String TDI_ACTION_RESPONSE_GET_IOR_KEY = "ior";

    public static final String TDI_ACTION_RESPONSE_GET_END_THRESHOLD = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_END_THRESHOLD";
    public static final String TDI_ACTION_RESPONSE_GET_END_THRESHOLD_KEY = "end_threshold";

    public static final String TDI_ACTION_RESPONSE_GET_NOREF_THRESHOLD = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_NOREF_THRESHOLD";
    public static final String TDI_ACTION_RESPONSE_GET_NOREF_THRESHOLD_KEY = "noref_threshold";

    public static final String TDI_ACTION_RESPONSE_GET_REF_THRESHOLD = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_REF_THRESHOLD";
    /**
     * This key text is the tail of noref_threshold, so an endsWith or contains test would match
     * both keys.
     */
    public static final String TDI_ACTION_RESPONSE_GET_REF_THRESHOLD_KEY = "ref_threshold";

    public static final String TDI_ACTION_RESPONSE_GET_AUTO_RANGE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_AUTO_RANGE";
    public static final String TDI_ACTION_RESPONSE_GET_AUTO_RANGE_KEY = "auto_range";

    public static final String TDI_ACTION_RESPONSE_GET_MODELNAME = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_MODELNAME";
    public static final String TDI_ACTION_RESPONSE_GET_MODELNAME_KEY = "model_name";

    public static final String TDI_ACTION_RESPONSE_GET_WAVE_LENGTH = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_WAVE_LENGTH";
    public static final String TDI_ACTION_RESPONSE_GET_WAVE_LENGTH_KEY = "wave_length";

    public static final String TDI_ACTION_RESPONSE_GET_FREQ = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_FREQ";
    /**
     * Here and in the pulse width key the text does not match the constant's stem letter for
     * letter; use the constant rather than retyping the string, since any other spelling is a
     * different key.
     */
    public static final String TDI_ACTION_RESPONSE_GET_FREQ_KEY = "freg";

    public static final String TDI_ACTION_RESPONSE_GET_PLUSE_WIDTH = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_PLUSE_WIDTH";
    public static final String TDI_ACTION_RESPONSE_GET_PLUSE_WIDTH_KEY = "pulse_with";

    public static final String TDI_ACTION_RESPONSE_GET_AVER = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_AVER";
    public static final String TDI_ACTION_RESPONSE_GET_AVER_KEY = "aver";

    public static final String TDI_ACTION_RESPONSE_GET_RANGE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_RANGE";
    /**
     * The text range also ends auto_range, so only exact key lookups keep the two apart.
     */
    public static final String TDI_ACTION_RESPONSE_GET_RANGE_KEY = "range";

    public static final String TDI_ACTION_RESPONSE_GET_HW = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_HW";
    public static final String TDI_ACTION_RESPONSE_GET_HW_KEY = "hw_version";

    public static final String TDI_ACTION_RESPONSE_GET_FW = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_FW";
    public static final String TDI_ACTION_RESPONSE_GET_FW_KEY = "fw_version";

    /**
     * Ends the response group and, like the view actions, has no key constant.
     */
    public static final String TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE = "com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_PON_OTDR_EVENT_COMPLTE";

    /**
     * Last action here; a new action must not reuse any string above, since whole-string matching
     * would make the two indistinguishable.
     */
    public static final String TDI_ACTION_CHANGE_THEME = "com.belmevio.iom700.bluetooth.TDI_ACTION_CHANGE_THEME";

}
