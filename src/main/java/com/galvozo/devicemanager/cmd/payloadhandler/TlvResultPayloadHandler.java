package com.galvozo.devicemanager.cmd.payloadhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply to a TLV request: each key the device answers maps to whether its value reads true,
 * with the encoding TlvRequest uses for a Boolean (first byte non-zero). An empty value reads false.
 * A payload with no entries gives an empty map.
 */
public class TlvResultPayloadHandler extends TlvPayloadHandler<Map<Byte, Boolean>> {
    public TlvResultPayloadHandler(byte[] payload) {
        super(payload);
    }

    @Override
    public Map<Byte, Boolean> call() throws Exception {
        Map<Byte, Boolean> result = new HashMap<>();
        Map<Byte, byte[]> entries = getTlvEntries();
        if (entries == null) return result;
        for (Map.Entry<Byte, byte[]> entry : entries.entrySet()) {
            byte[] value = entry.getValue();
            result.put(entry.getKey(), value.length > 0 && value[0] != 0);
        }
        return result;
    }
}
