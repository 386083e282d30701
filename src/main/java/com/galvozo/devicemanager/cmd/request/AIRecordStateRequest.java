/*
 * Sends command 0xB1 with a two-byte payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;

public class AIRecordStateRequest extends Request {

    private final byte type;
    private final byte state;

    public AIRecordStateRequest(byte type, byte state) {
        super((byte) 0xB1);
        this.type = type;
        this.state = state;
    }

    @Override
    public byte[] getPayload() {
        // The backing array is returned as is, so the bytes are type then state, e.g. type 1 and
        // state 0 give {0x01, 0x00}.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(type);
        buffer.put(state);
        return buffer.array();
    }
}
