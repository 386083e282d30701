/*
 * Builds a five-byte payload for opcode 0x38: a connect flag byte, 1 or 0, followed by the
 * identifier as a little-endian int.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class LeAudioBisSelectRequest extends Request {
    private final int identifier;
    private final boolean connect;

    public LeAudioBisSelectRequest(int identifier, boolean connect) {
        super((byte) 0x38);
        this.identifier = identifier;
        this.connect = connect;
    }

    @Override
    public byte[] getPayload() {
        final ByteBuffer buffer = ByteBuffer.allocate(1 + 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (connect ? 0x01 : 0x00));
        // For identifier 0x01020304 with connect true, the bytes are 01 04 03 02 01.
        buffer.putInt(identifier);
        return buffer.array();
    }
}
