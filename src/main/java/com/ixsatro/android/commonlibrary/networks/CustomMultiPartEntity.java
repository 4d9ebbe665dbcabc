/*
 * Counts the bytes of a multipart body as it is sent. writeTo wraps the caller's stream in a fresh
 * CountingOutputStream, so each send counts from zero. Every write reaches the real stream first
 * and then reports the running total to the ProgressListener.
 */
package com.ixsatro.android.commonlibrary.networks;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that reports the number of bytes written so far while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public interface ProgressListener {
        void transferred(long num);
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Written first, so a failing write throws before the count or the listener changes.
            out.write(b, off, len);
            this.transferred += len;
            // The listener gets the cumulative count, not this chunk's size; e.g. writes of 4096
            // and then 100 bytes report 4096 and then 4196.
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
