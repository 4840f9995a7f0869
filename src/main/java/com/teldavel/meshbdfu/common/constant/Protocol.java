/*
 * Gathers the constants shared by the DFU screens, the Bluetooth code and the dialogs: permission
 * names, request and action codes, GATT service and characteristic UUIDs, protocol bytes and
 * Intent extra keys. Many int values repeat across groups, for example DFU, VERSION_ERROR, PASSED
 * and SHOW are all 1, so a value only has meaning together with the group it is checked against.
 * The names are referenced from other classes, such as the switch in
 * SweetDialog.checkDialogPurpose.
 */
package com.teldavel.meshbdfu.common.constant;

import android.Manifest;

import java.util.UUID;

public class Protocol {
    /**
     * Manifest permission strings, kept here so permission requests and checks use the same names.
     */
    public static final String WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String ACCESS_FINE_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String ACCESS_COARSE_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    // DFU Process general action
    public static final int BT_OFF = 104;
    /**
     * BT_OFF, LOCATION_OFF and LOCATION_INTENT appear as case labels in one switch in SweetDialog,
     * so they must stay distinct or that switch will not compile.
     */
    public static final int BT_ON = 105;
    public static final int GATT_ERROR = 133;
    public static final int LOCATION_OFF = 106;
    public static final int LOCATION_ON = 107;
    public static final int FILE_INTENT = 102;
    public static final int LOCATION_INTENT = 103;
    public static final int ACTION_APPLICATION_DETAILS_SETTINGS = 108;
    public static final int MAIN_PROCESS = 109;
    public static final int NS_STATUS_CLICK = 110;
    public static final int FILE_CLICK = 111;
    // Bluetooth connection state
    public static final int GATT_CONN_FAIL_ESTABLISH = 62;
    // ParentMac
    public static final byte[] ParentMac = new byte[]{(byte) 0xAA, (byte) 0xBB,
                                                      (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xF8};

    /**
     * Each custom UUID is built from its most- and least-significant 64-bit halves; all three
     * share the same low half and differ only in the high half.
     */
    public static final UUID CUSTOM_SERVICE_UUID = new UUID(550126745436049279L, -8636573572521054249L);
    public static final UUID CUSTOM_CHARACTERISTICS_WRITE_UUID = new UUID(550126749731016575L, -8636573572521054249L);
    public static final UUID CUSTOM_CHARACTERISTICS_NOTIFY_UUID = new UUID(550126758320951167L, -8636573572521054249L);
    /**
     * Bluetooth base UUID holding the 16-bit value 0x2902, the standard Client Characteristic
     * Configuration descriptor.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = new UUID(0x0000290200001000L, 0x800000805F9B34FBL);
    // Server response :
    public static final byte PUT_DFU = 0x01;
    public static final byte PUT_NORMAL = 0x02;
    public static final byte PUT_STORAGE = 0x03;
    // Device Send Response
    public static final byte CONNECTION_ALIVE = 0x0D;
    public static final byte WRITE_FIRMWARE_RESPONSE = 0x12;
    /**
     * DEVICE_* codes run in order from 1101 to 1106, above every other int code in this class, so
     * they cannot be mistaken for them.
     */
    public static final int DEVICE_CONNECTED = 1101;
    public static final int DEVICE_DISCONNECTED = 1102;
    public static final int DEVICE_SERVICE_DISCOVERY = 1103;
    public static final int DEVICE_DESCRIPTOR_WRITE = 1104;
    public static final int DEVICE_CHARACTERISTIC_WRITE = 1105;
    public static final int DEVICE_CHARACTERISTIC_CHANGED_NOTIFY = 1106;
    public static final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Also six bytes, the same length as ParentMac.
     */
    public static final byte[] Route = new byte[]{(byte) 0x1F, (byte) 0xFF,
                                                  (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xF8};
    // Bluetooth normal states
    public static final String MESHB = "MESHB";
    public static final String MES4B = "MES4B";
    /**
     * Two-byte command.
     */
    public static final byte[] ReadDeviceConfig = new byte[]{(byte) 0x0F, (byte) 0x01};

    public static final int NORMAL = 2;
    public static final int DFU = 1;
    public static final int VERSION_ERROR = 1;
    public static final int VERSION_SAME = 2;
    /**
     * PROCESS_TYPE through CHECK_MODE are key strings; a reader must use the same key as the
     * writer, or it gets nothing back.
     */
    public static final String PROCESS_TYPE = "PROCESS_TYPE";
    public static final String VERSION = "VERSION";
    public static final String URI_NAME = "URI_NAME";
    public static final String DFU_BC = "DFU_BC:";
    public static final String CHECK_FORCE = "CHECK_FORCE";
    public static final String CHECK_MODE = "CHECK_MODE";
    public static final int REQUEST_PERMISSION_REQ_CODE = 101;
    public static final int NOTIFICATION_ID = 100;
    //dialog action

    public static final int PASSED = 1;
    public static final int IGNORED = 2;
    public static final int SUCCESS = 3;

    /**
     * SHOW to STOP number the dialog actions 1 to 5.
     */
    public static final int SHOW = 1;
    public static final int UPDATE = 2;
    public static final int DISMISS = 3;
    public static final int CLICK = 4;
    public static final int STOP = 5;

    public static final int STORAGE = 3;
    public static final int DFU_DEVICE_FOUND = 1000;
    public static final int DFU_DEVICE_FOUND_ERROR = 1001;
    public static final int BIT_3 = 3;
    public static final int BIT_4 = 4;

    public static final String BSTRG = "BSTRG";
    public static final String BSTR4 = "BSTR4";
    /**
     * Key strings, like the final ones above.
     */
    public static String RSSI_VALUE = "RSSI_VALUE";
    public static String BIT_VALUE = "BIT_VALUE";

}
