package com.galvozo.devicemanager.cmd.payloadhandler;

import java.util.concurrent.Callable;

/**
 * Parses the payload of one reply or notification into a value. DeviceCommManager builds a handler
 * from its class with the (byte[]) constructor and calls it once.
 */
public abstract class PayloadHandler<T> implements Callable<T> {
    private final byte[] payload;

    public PayloadHandler(byte[] payload) {
        // A missing payload reads as empty, so handlers can test the length without a null check.
        this.payload = payload != null ? payload : new byte[0];
    }

    protected byte[] getPayload() {
        return payload;
    }

    @Override
    public abstract T call() throws Exception;
}
