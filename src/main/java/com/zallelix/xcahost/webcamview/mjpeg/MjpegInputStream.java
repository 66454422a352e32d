/*
 * Pulls one JPEG frame at a time out of a multipart MJPEG stream. readMjpegFrame marks the stream,
 * scans ahead for the start bytes to measure the part header, resets, and reads that header. It
 * takes the frame length from the header's Content-Length or, failing that, by scanning on to the
 * end bytes, then resets again, skips the header and reads exactly that many bytes. Both resets
 * depend on the mark still being valid, which is why the constructor gives the buffer
 * FRAME_MAX_LENGTH bytes.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the JPEG frames of a multipart MJPEG stream, one at a time.
 */
public class MjpegInputStream extends DataInputStream {
    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 }; // 起始字节
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 }; // 结束字节
    private final String CONTENT_LENGTH = "Content-Length";

    private final static int HEADER_MAX_LENGTH = 100; // 最大的报头长度 防止越界
    /**
     * Bounds every scan and the mark, so a header plus frame longer than this cannot be found or
     * reset over.
     */
    private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;

    /**
     * Length of the last frame read, or -1 before any; set from the header or from the end-marker
     * scan.
     */
    private int mContentLength = -1;

    public MjpegInputStream(InputStream inputStream) {
        // The buffer must hold FRAME_MAX_LENGTH bytes so that mark(FRAME_MAX_LENGTH) in
        // readMjpegFrame survives the scans before each reset.
        super(new BufferedInputStream(inputStream, FRAME_MAX_LENGTH));
    }

    /**
     * Consumes bytes until the whole sequence has been matched and returns the count read up to
     * and including its last byte; readUnsignedByte throws EOFException if the stream ends first.
     */
    private int getEndOfSeqeunce(DataInputStream input, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) input.readUnsignedByte();
            if (c == sequence[seqIndex]) {
                seqIndex++;
                if (seqIndex == sequence.length)
                    return i + 1;
            } else
                seqIndex = 0;
        }
        return -1; //the Sequence hasn't appeared in the following FRAME_MAX_LENGTH bytes so return -1
    }

    /**
     * Turns the end position into the index of the sequence's first byte: if the two start bytes
     * are bytes 60 and 61 after the mark, the end is 62 and the header length 60.
     */
    private int getStartOfSequence(DataInputStream input, byte[] sequence) throws IOException {
        int end = getEndOfSeqeunce(input, sequence);
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        // Properties accepts "Content-Length: 5000" as a key and value; if the line is missing,
        // parseInt gets null and throws NumberFormatException, which readMjpegFrame uses as its
        // cue to fall back.
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    /**
     * Reads exactly length bytes in chunks of at most FRAME_MAX_LENGTH, since read may return
     * fewer than asked; a stream that ends early throws EOFException instead of returning a short
     * frame.
     */
    private byte[] readBytes(int length) throws IOException {
        int chunkSize = Math.min(length, FRAME_MAX_LENGTH);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    public byte[] readMjpegFrame() throws IOException {
        //...Loop 获取每一帧画面...
        mark(FRAME_MAX_LENGTH);

        //报头长度 防止遇见 报头+数据>FRAME_MAX_LENGTH
        int headerLen = getStartOfSequence(this, SOI_MARKER);
        reset();
        if (headerLen < 0) {
            throw new IOException("mjpeg frame start not found");
        }

        //取出报头数据调用 parseContentLength()解析报头
        byte[] header = new byte[headerLen];
        readFully(header);
        try {
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            // Without a usable Content-Length, scans from the start bytes to just past the end
            // bytes; that count is the frame length measured from the start bytes.
            mContentLength = getEndOfSeqeunce(this, EOF_MARKER);
        }
        // Back to the mark, as both the header read and the fallback scan moved the stream
        // forward.
        reset();

        //读取mContentLength长度的字节数组=jpeg 照片 因为帧头和jpeg照片 就是 间隔 0xFF,0xD8 所以丢弃帧头（跳过帧头），读取完整的jpeg数据
        if (mContentLength < 0) {
            throw new IOException("invalid mjpeg frame length:" + mContentLength);
        }
        skipBytes(headerLen);
        byte[] frameData = readBytes(mContentLength);

        return frameData;
    }
}
