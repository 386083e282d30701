/*
 * Sends opcode 0x86 whose payload is the single mode byte passed to the constructor.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class InfraredCodeStudyRequest extends Request {
    private final byte mode;


    public InfraredCodeStudyRequest(byte mode) {
        super((byte) 0x86);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {

        return new byte[]{mode};
    }
}
