/*
 * Sends opcode 0xf8 with one three-byte field (key 0x0a, length 1, then the speed), the same key
 * GlassWordRequest uses to set speed.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 设置语速请求
 * 命令码: 0xf8
 * 格式: [key][length][value]
 */
public class SetWordSpeedRequest extends Request {
     private static final byte SET_WORD_SPEED = (byte) 0x0a;
     public  int speed;

    public SetWordSpeedRequest(int speed) {
        super((byte) 0xf8);
        this.speed=speed;
    }


    @Override
    public byte[] getPayload() {


        ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + 1); // key + length + value
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(SET_WORD_SPEED);
        buffer.put((byte) 0x01); // length
        // Only the low eight bits of speed are sent, so a speed of 300 goes out as 44.
        buffer.put(((byte) speed)); // value

        return buffer.array();
    }

}
