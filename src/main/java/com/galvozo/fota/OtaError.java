/*
 * Defines integer error codes for firmware updates as constants; the values mix hex and decimal
 * but are all distinct, since 0x40 is 64, 0x41 is 65 and 0x80 is 128.
 */
package com.galvozo.fota;

public class OtaError {

    public final static int ERROR_CODE_WRONG_SEQ_NUM = 0x40;

    public final static int ERROR_CODE_KEY_MISMATCH = 0x02;

    public final static int ERROR_CODE_WRONG_DATA_LEN = 0x41;

    public final static int ERROR_CODE_SAME_FIRMWARE = 1;

    public final static int ERROR_CODE_CRC_ERROR = 11;

    public final static int ERROR_PROJECT_ID = 13;

    public final static int ERROR_DOWNGRADED = 14;

    public final static int ERROR_CODE_TWS_DISCONNECTED = 0x80;
}
