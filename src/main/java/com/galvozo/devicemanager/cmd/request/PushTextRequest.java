/*
 * Encodes a text push under opcode 0xfa as a run of key, one-byte length and value fields, rebuilt
 * on every getPayload call. The fields come in fixed order: key 0 with no value, key 1 with the
 * source byte, key 2 with the title, key 3 with the content, and key 4 when the content runs past
 * 255 bytes. A null or empty title or content still writes its key, with length zero.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PushTextRequest extends Request {
    private final byte source;
    private final String title;
    private final String content;

    public PushTextRequest(byte source, String title, String content) {
        super((byte) 0xfa);
        this.source = source;
        this.title = title;
        this.content = content;
    }

    @Override
    public byte[] getPayload() {
        return generatePayload();
    }

    private byte[] generatePayload() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 索引 0 对应的字段（固定为 0）
        baos.write(KEY_SHOW_TEXT);
        baos.write(0x00); // 长度

        // 索引 1 对应的字段（消息来源）
        baos.write(KEY_MESSAGE_SOURCE);
        baos.write(0x01); // 长度
        baos.write(source);

        // 索引 2 对应的字段（消息标题）
        baos.write(KEY_MESSAGE_TITLE);

        byte[] titleBytes;
        if (title != null && !title.isEmpty()) {
            titleBytes = title.getBytes(StandardCharsets.UTF_8);
            // 确保标题不超过63字节
            if (titleBytes.length > 63) {
                // Keeps the title within 63 bytes without splitting a UTF-8 character.
                titleBytes = truncateUtf8String(titleBytes, 63);
            }
        } else {
            titleBytes = new byte[0];
        }

        // write(int) keeps only the low eight bits, so every length written here must stay at most
        // 255, which the title cap and the content split ensure.
        baos.write(titleBytes.length); // 长度
        if (titleBytes.length > 0) {
            baos.write(titleBytes, 0, titleBytes.length);
        }


        byte[] contentBytes;
        if (content != null && !content.isEmpty()) {
            contentBytes = content.getBytes(StandardCharsets.UTF_8);
        } else {
            contentBytes = new byte[0];
        }

        // 根据索引3和索引4分两次存数据
        if (contentBytes.length > 0) {
            // Content is split at 255 bytes, the most a one-byte length holds. For example, 300
            // bytes goes out as 255 under key 3 and 45 under key 4.
            if (contentBytes.length <= 255) {
                // 索引 3 对应的字段（消息正文）- 可以在一个数据包中完成
                baos.write(KEY_MESSAGE_CONTENT);
                baos.write(contentBytes.length); // 长度
                baos.write(contentBytes, 0, contentBytes.length);
            } else {
                // 消息正文超过255字节，需要分两个数据包发送
                // 第一个数据包：发送前255字节（索引3）
                int firstPacketLength = Math.min(255, contentBytes.length);
                baos.write(KEY_MESSAGE_CONTENT);
                baos.write(firstPacketLength); // 长度
                // Here the content is longer than 255 bytes, so this first field is always exactly
                // 255 bytes and remainingBytes is always positive.
                baos.write(contentBytes, 0, firstPacketLength);

                // 第二个数据包：发送剩余字节（索引4）
                int remainingBytes = contentBytes.length - firstPacketLength;
                if (remainingBytes > 0) {
                    // The second part is also capped at 255, so anything past 510 bytes is
                    // dropped.
                    int secondPacketLength = Math.min(255, remainingBytes);
                    baos.write(KEY_MESSAGE_CONTENT_LAST);
                    baos.write(secondPacketLength); // 长度
                    baos.write(contentBytes, firstPacketLength, secondPacketLength);
                }
            }
        } else {
            baos.write(KEY_MESSAGE_CONTENT);
            baos.write(0x00); // 长度
        }

        return baos.toByteArray();
    }

    /**
     * 截断UTF-8字符串
     * 确保截断后的字节数组不超过指定长度，并且在字符边界处截断
     */
    private byte[] truncateUtf8String(byte[] utf8Bytes, int maxLength) {
        // An array already within maxLength is returned as is, and only longer arrays go on, which
        // keeps the index utf8Bytes[maxLength] in range.
        if (utf8Bytes.length <= maxLength) {
            return utf8Bytes;
        }

        // 从maxLength位置开始向前查找有效的UTF-8字符边界
        int cutPos = maxLength;

        // 向前查找，确保不在多字节字符的中间
        while (cutPos > 0 && (utf8Bytes[cutPos] & 0xC0) == 0x80) {
            // A byte whose top two bits are 10 continues a character. For 32 two-byte characters
            // (64 bytes) and maxLength 63, byte 63 is such a byte, so cutPos stops at 62 and 31
            // whole characters remain.
            cutPos--;
        }

        // cutPos 处为字符起始字节，[0, cutPos) 只包含完整字符
        byte[] result = new byte[cutPos];
        System.arraycopy(utf8Bytes, 0, result, 0, cutPos);
        return result;
    }

    public static final byte KEY_SHOW_TEXT = 0x00;
    public static final byte KEY_MESSAGE_SOURCE = 0x01;
    public static final byte KEY_MESSAGE_TITLE = 0x02;
    public static final byte KEY_MESSAGE_CONTENT = 0x03;
    public static final byte KEY_MESSAGE_CONTENT_LAST = 0x04;
}
