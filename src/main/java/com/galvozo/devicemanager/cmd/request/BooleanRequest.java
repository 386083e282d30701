/*
 * Base for requests whose payload is one byte, 1 for true and 0 for false; subclasses supply only
 * the command byte.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 使用单个布尔值作为负载的请求
 */
public abstract class BooleanRequest extends Request {

    private final boolean enable;

    public BooleanRequest(byte command, boolean enable) {
        super(command);
        this.enable = enable;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] {(byte) (enable ? 1 : 0)};
    }

}
