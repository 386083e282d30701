/*
 * Sends command 0xF0 with a six-byte little-endian payload: the current Unix time in seconds, then
 * the local UTC offset in minutes, both read on each getPayload call.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public final class GlassSetTimeRequest extends Request {

    public GlassSetTimeRequest() {
        super((byte) 0xF0);
    }

    @Override
    public byte[] getPayload() {
        long epochTime = System.currentTimeMillis() / 1000;

        ZoneOffset zoneId = ZonedDateTime.now().getOffset();
        int offset = zoneId.getTotalSeconds();
        // The offset is converted to minutes; for example, UTC+8 is 28800 seconds, which gives
        // 480, written as the bytes 0xE0 0x01.
        short timeZoneOffset = (short) (offset / 60);

        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) epochTime);
        buffer.putShort(timeZoneOffset);

        return buffer.array();
    }

}
