package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Asks for device info entries by type. The payload lists the type bytes, each once, in the order
 * they were asked for; the reply carries one TLV entry a type.
 */
public final class DeviceInfoRequest extends Request {
    public static final byte OPCODE = (byte) 0x27;

    private final Set<Byte> types = new LinkedHashSet<>();

    public DeviceInfoRequest(byte type) {
        super(OPCODE);
        types.add(type);
    }

    public DeviceInfoRequest requireInfo(byte type) {
        types.add(type);
        return this;
    }

    @Override
    public byte[] getPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Byte type : types) {
            out.write(type);
        }
        return out.toByteArray();
    }
}
