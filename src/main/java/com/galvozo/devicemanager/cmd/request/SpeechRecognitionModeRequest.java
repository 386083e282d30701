/*
 * Sends opcode 0x34 whose whole payload is the single mode byte passed to the constructor.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 语音识别模式请求
 */
public class SpeechRecognitionModeRequest extends Request {
    private final byte mode;

    public SpeechRecognitionModeRequest(byte mode) {
        super((byte) 0x34);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }


}
