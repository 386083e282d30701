package com.galvozo.devicemanager.cmd.payloadhandler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class TlvPayloadHandler<T> extends PayloadHandler<T> {

    public TlvPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Each entry is a 1-byte tag, then an unsigned 1-byte length, then the value. Example: 01 02
     * AA BB gives {1: [AA, BB]}.
     */
    protected Map<Byte, byte[]> getTlvEntries() {
        HashMap<Byte, byte[]> map = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(getPayload());
        // At least 2 bytes (tag and length) are needed to start an entry, so a zero-length entry
        // at the end is still read.
        while (buffer.remaining() >= 2) {
            byte tag = buffer.get();
            int length = buffer.get() & 0xFF;
            if (length > buffer.remaining()) {
                // A length running past the end discards every entry and returns null.
                return null;
            } else {
                byte[] value = new byte[length];
                buffer.get(value);
                // A repeated tag keeps only its last value.
                map.put(tag, value);
            }
        }
        // No entries gives null, not an empty map.
        return map.size() > 0 ? map : null;
    }
}
