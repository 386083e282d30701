/*
 * Sends command 0xEB with the file name encoded as UTF-8 on each getPayload call.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.charset.StandardCharsets;

public class DeleteFileRequest extends Request {

    private final String fileName;

    public DeleteFileRequest(String fileName) {
        super((byte) 0xEB);
        this.fileName = fileName;
    }

    @Override
    public byte[] getPayload() {
        // Null and empty names both give a zero-length payload rather than throwing.
        if (fileName == null || fileName.isEmpty()) {
            return new byte[0];
        } else {
            return fileName.getBytes(StandardCharsets.UTF_8);
        }
    }

}
