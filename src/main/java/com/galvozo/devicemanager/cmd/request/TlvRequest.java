/*
 * Base for requests whose payload is a list of key, length, value fields. A subclass supplies a
 * key-to-object map and calls generatePayload from its own constructor once its fields are set.
 * That call converts the map to bytes and stores the result in tlvDataMap and preGeneratedPayload,
 * both of which are null until then.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class TlvRequest extends Request {
    private Map<Byte, byte[]> tlvDataMap;
    protected byte[] preGeneratedPayload;

    public TlvRequest(byte opcode) {
        super(opcode);
    }

    protected byte[] emptyByteArray() {
        return new byte[0];
    }

    protected abstract Map<Byte, Object> getTlvObjectMap();

    public Map<Byte, byte[]> getTlvDataMap() {
        return tlvDataMap;
    }

    protected byte[] getPreGeneratedPayload() {
        return preGeneratedPayload;
    }

    /**
     * Supports Byte as one byte, Boolean as 1 or 0, and byte[] as is; any other type yields null
     * and is left out of the payload.
     */
    protected byte[] objectToByteArray(Object obj) {

        if (obj instanceof Byte) {
            return new byte[]{(byte) obj};
        }
        if (obj instanceof Boolean) {
            return new byte[]{(byte) ((boolean) obj ? 0x01 : 0x00)};
        }
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        }

        return null;
    }

    protected void generatePayload() {
        Map<Byte, Object> tlvObjects = getTlvObjectMap();
        this.tlvDataMap = tlvObjects.entrySet().stream()
                .collect(HashMap::new,
                        (m, e) -> {
                            Object object = e.getValue();
                            if (object != null) {
                                byte[] value = objectToByteArray(object);
                                if (value != null) m.put(e.getKey(), value);
                            }
                        },
                        HashMap::putAll);
        this.preGeneratedPayload = generateTlvData(tlvDataMap);
    }

    protected byte[] generateTlvData(Map<Byte, byte[]> map) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Fields are written in HashMap iteration order, and write(int) keeps only the low eight
        // bits of each key and length.
        map.forEach((k, v) -> {
            baos.write(k);
            baos.write(v.length);
            baos.write(v, 0, v.length);
        });
        return baos.toByteArray();
    }
}
