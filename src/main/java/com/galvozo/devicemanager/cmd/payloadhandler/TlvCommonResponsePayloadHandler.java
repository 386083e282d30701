package com.galvozo.devicemanager.cmd.payloadhandler;

import java.util.HashMap;
import java.util.Map;

public class TlvCommonResponsePayloadHandler extends TlvPayloadHandler<Map<Byte, Object>> {

    public TlvCommonResponsePayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Copies each tag to its raw value. Values stay byte arrays behind the Object type.
     */
    @Override
    public Map<Byte, Object> call() throws Exception {
        HashMap<Byte, Object> map = new HashMap<>();
        Map<Byte, byte[]> entries = this.getTlvEntries();
        if (entries == null) {
            return map;
        }
        for (Map.Entry<Byte, byte[]> entry : entries.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

}
