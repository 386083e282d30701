/*
 * Splits a picture payload into a leading status byte and the picture bytes that follow, parsing
 * once at construction and exposing both through getters.
 */
package com.galvozo.devicemanager.models;

public class AIPicPackage {

    private final int STATUS_END = 00;
    private final int STATUS_TRANSMITTING = 01;
    private final int STATUS_ERROR_NO_SPACE = 0xFE;
    private final int STATUS_ERROR_CONNECT = 0xFF;

    private int status = -1;
    private byte[] picFlow = null;

    public AIPicPackage(byte[] payloadBytes) {
        parseAIPicData(payloadBytes);
    }

    private void parseAIPicData(byte[] data ) {
        if( data.length > 0 ) {
            // Masking reads the byte as 0..255, so 0xFE gives 254, not -2; an empty payload leaves
            // status at -1.
            status = data[0] & 0xFF;
        }

        // A payload {0x01, a, b} gives picFlow {a, b}; a one-byte payload leaves picFlow null.
        if( data.length > 1 ) {
            picFlow = new byte[data.length - 1];
            System.arraycopy(data,1, picFlow, 0, data.length - 1);
        }
    }

    public int getStatus() {
        return status;
    }

    public byte[] getPicFlow() {
        return picFlow;
    }

}
