package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.Multipoint;
import com.galvozo.devicemanager.models.SinglePoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MultipointPayloadHandler extends PayloadHandler<Multipoint> {

    public MultipointPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * XORs each byte with 0xAD. The output is always 6 bytes, so a shorter input leaves trailing
     * zeros.
     */
    private byte[] deobfuscateAddress(byte[] in) {
        byte[] out = new byte[6];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) ((in[i] & 0xFF) ^ 0xAD);
        }
        return out;
    }

    /**
     * An empty payload yields an empty Multipoint, not null. The first byte is a count and is not
     * used to bound the loop.
     */
    @Override
    public Multipoint call() throws Exception {

        List<SinglePoint> list = new ArrayList<>();

        byte[] payload = getPayload();

        if (payload.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            // Skip the leading count byte
            buffer.get();
            // Each entry is a length byte, a 6-byte address, a status byte and a name. So an entry
            // needs at least 8 bytes.
            while (buffer.remaining() >= 8) {
                int tlv_length = buffer.get() & 0xFF;
                // A length below 7 or past the end of the payload stops parsing, and the entries
                // read so far are kept.
                if (tlv_length < 7 || tlv_length > buffer.remaining()) {
                    break;
                }
                byte[] addrBytes = new byte[6];
                buffer.get(addrBytes);
                byte[] macAddress = deobfuscateAddress(addrBytes);
                byte status = buffer.get();
                // The name fills whatever the length leaves after 7 bytes, so a length of 10 gives
                // a 3-byte name. It is decoded with the default charset.
                byte[] nameBytes = new byte[tlv_length - 7];
                buffer.get(nameBytes);
                String deviceName = new String(nameBytes);

                list.add(new SinglePoint(macAddress, deviceName, status));
            }
        }

        return new Multipoint(list);
    }
}
