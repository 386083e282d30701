package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.LeAudioBisItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class LeAudioBisListDeletePayloadHandler extends PayloadHandler<List<LeAudioBisItem>> {

    public LeAudioBisListDeletePayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Each item is one TLV whose tag is 0x01 and whose 4-byte value is the id. The result carries
     * only ids, and its other fields are null.
     */
    @Override
    public List<LeAudioBisItem> call() {
        byte[] bytes = getPayload();

        List<LeAudioBisItem> items = new ArrayList<>();

        // Example: 01 01 04 2A 00 00 00 gives one item with id 42. An empty payload gives null.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (!buffer.hasRemaining()) {
            return null;
        }
        byte count = buffer.get();

        for (int i = 0; i < count; i++) {
            // A list that ends before its count is reached gives null.
            if (buffer.remaining() < 2) {
                return null;
            }
            byte tag = buffer.get();
            int length = buffer.get() & 0xFF;
            if (length > buffer.remaining()) {
                return null;
            }

            if (tag == 0x01 && length == 4) {
                int broadcastCodeId = buffer.getInt();
                LeAudioBisItem item = new LeAudioBisItem(broadcastCodeId,  null, null, null, null, null);
                items.add(item);
            } else {
                buffer.position(buffer.position() + length);
            }
        }

        return items;
    }
}
