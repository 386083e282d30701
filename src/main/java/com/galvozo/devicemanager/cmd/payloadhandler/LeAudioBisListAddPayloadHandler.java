package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.LeAudioBisItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LeAudioBisListAddPayloadHandler extends PayloadHandler<List<LeAudioBisItem>> {

    public LeAudioBisListAddPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Parses a count byte followed by TLV fields. Any malformed field, or any item missing a
     * field, discards the whole list and returns null, never a partial list.
     */
    @Override
    public List<LeAudioBisItem> call() {
        byte[] bytes = getPayload();

        List<LeAudioBisItem> items = new ArrayList<>();

        // Little-endian, so the 4-byte broadcast code id 2A 00 00 00 reads as 42.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // An empty payload gives null, not an empty list.
        if (!buffer.hasRemaining()) {
            return null;
        }
        byte count = buffer.get();

        for (int i = 0; i < count; i++) {
            Integer broadcastCodeId = null;
            byte[] broadcastCode = null;
            Integer bisIndex = null;
            String groupName = null;
            String leftOrRight = null;
            Boolean currentBig = null;

            while (buffer.remaining() >= 2 && (broadcastCodeId == null || broadcastCode == null
                    || bisIndex == null || groupName == null || leftOrRight == null
                    || currentBig == null)) {
                byte tag = buffer.get();
                // The mask reads the length as unsigned, so 0x80 is 128 rather than -128.
                int length = buffer.get() & 0xFF;
                // A length running past the end of the payload rejects the whole payload.
                if (length > buffer.remaining()) {
                    return null;
                }

                switch (tag) {
                    // Tags 0x01, 0x02, 0x03 and 0x06 must have lengths of exactly 4, 6, 1 and 1.
                    case 0x01:
                        if (length == 4) {
                            broadcastCodeId = buffer.getInt();
                        } else {
                            return null;
                        }
                        break;
                    case 0x02:
                        if (length == 6) {
                            broadcastCode = new byte[6];
                            buffer.get(broadcastCode);
                        } else {
                            return null;
                        }
                        break;
                    case 0x03:
                        if (length == 1) {
                            bisIndex = (int) buffer.get();
                        } else {
                            return null;
                        }
                        break;
                    case 0x04:
                        byte[] gnBytes = new byte[length];
                        buffer.get(gnBytes);
                        groupName = new String(gnBytes, StandardCharsets.UTF_8);
                        break;
                    case 0x05:
                        byte[] lrBytes = new byte[length];
                        buffer.get(lrBytes);
                        leftOrRight = new String(lrBytes, StandardCharsets.UTF_8);
                        break;
                    case 0x06:
                        if (length == 1) {
                            byte flag = buffer.get();
                            // The flag byte must be exactly 0x00 or 0x01. Any other value rejects
                            // the payload.
                            if (flag == 0x01) {
                                currentBig = true;
                            } else if (flag == 0x00) {
                                currentBig = false;
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                        break;
                    default:
                        buffer.position(buffer.position() + length);
                        break;
                }
            }

            // All six fields must be present before an item is built.
            if (broadcastCodeId == null ||
                    broadcastCode == null || broadcastCode.length != 6 ||
                    bisIndex == null ||
                    groupName == null || leftOrRight == null ||
                    currentBig == null) {
                return null;
            }

            LeAudioBisItem item = new LeAudioBisItem(broadcastCodeId,
                    broadcastCode,
                    bisIndex, groupName, leftOrRight, currentBig);
            items.add(item);
        }

        return items;
    }
}
