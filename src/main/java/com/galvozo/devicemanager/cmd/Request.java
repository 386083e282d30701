package com.galvozo.devicemanager.cmd;

/**
 * One command to the device: an opcode and the payload that follows it in the frame.
 * DeviceCommManager frames the payload, sends it and matches the reply by opcode.
 */
public abstract class Request {
    private final byte opcode;

    protected Request(byte opcode) {
        this.opcode = opcode;
    }

    public byte getOpcode() {
        return opcode;
    }

    public abstract byte[] getPayload();
}
