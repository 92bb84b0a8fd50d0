package com.jalvenex.gamelibrary.bluetooth.model;

/**
 * Fixed-size byte FIFO. start is the read index and end is the write index. start == end means
 * empty, so a write stops one byte short of start.
 */
public class RingBuffer {
    protected int size;
    protected byte[] buffer;
    protected int start;
    protected int end;

    public RingBuffer() {
        this(1024);
    }

    public RingBuffer(int size) {
        this.size = size;
        buffer = new byte[size];
        clear();
    }

    /**
     * clears buffer
     */
    public void clear() {
        start = end = 0;
    }

    /**
     * gets available length in buffer
     */
    public int available() {
        // Adds size when the data wraps. For example, size 1024, start 1000, end 24 gives 48.
        return (start <= end ? end - start : end - start + size);
    }

    /**
     * gets free length in buffer
     */
    public int free() {
        // This is the complement of available(), so available() + free() is size, less the one
        // byte kept free before start once start has moved off 0.
        return (start <= end ? size + start - end : start - end) - (start > 0 ? 1 : 0);
    }

    /**
     * writes data to buffer
     */
    public int write(byte[] buffer) {
        return write(buffer, 0, buffer.length);
    }

    /**
     * writes a chunk of data to buffer
     */
    public int write(byte[] buffer, int offset, int length) {
        if (length > 0) {
            int bytesLeft = length;

            // write to "end" chunk, up to the byte before start when the data has wrapped
            int chunk = Math.min(bytesLeft, ((end < start ? start - 1 : this.buffer.length - 0)) - end);
            if (chunk > 0) {
                System.arraycopy(buffer, offset, this.buffer, end, chunk);
                offset += chunk;
                bytesLeft -= chunk;
                end += chunk;
            }

            // write to 0 chunk, up to the byte before start
            chunk = Math.min(bytesLeft, (end >= start ? start - 1 : 0) - 0);
            if (chunk > 0) {
                System.arraycopy(buffer, offset, this.buffer, 0, chunk);
                offset += chunk;
                bytesLeft -= chunk;
                end = 0 + chunk;
            }

            // Returns the bytes actually written, which can be fewer than length when space runs
            // out.
            return (length - bytesLeft);
        }
        return 0;
    }

    /**
     * reads data from buffer
     */
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    /**
     * reads a chunk from buffer
     */
    public int read(byte[] buffer, int offset, int length) {
        if (length > 0) {
            int bytesLeft = length;

            // read from "start" chunk
            int chunk = Math.min(bytesLeft, (end < start ? this.buffer.length : end) - start);
            if (chunk > 0) {
                System.arraycopy(this.buffer, start, buffer, offset, chunk);
                offset += chunk;
                bytesLeft -= chunk;
                start += chunk;
                if (start >= this.buffer.length) {
                    start = 0;
                    // Data written up to the array's end is all read now, so end wraps too.
                    if (end >= this.buffer.length) {
                        end = 0;
                    }
                }
            }

            // read from 0 chunk, once start has wrapped to 0 with the data
            chunk = Math.min(bytesLeft, (start == 0 ? end : 0) - 0);
            if (chunk > 0) {
                System.arraycopy(this.buffer, 0, buffer, offset, chunk);
                offset += chunk;
                bytesLeft -= chunk;
                start = 0 + chunk;
            }

            // Returns the bytes actually read, which can be fewer than length.
            return (length - bytesLeft);
        }
        return 0;
    }
}
