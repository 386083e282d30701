/*
 * Queries storage information with opcode 0xea; the request carries no payload bytes at all.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassStorageInfoRequest extends Request {
    public GlassStorageInfoRequest() {
        super((byte)0xea);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
