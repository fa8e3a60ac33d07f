/*
 * An InputStream wrapper whose skip keeps going until n bytes are skipped or the stream ends.
 */
package com.alterel.android;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {
    protected FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }


    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // A zero skip may mean a stall or the end of the stream, so one byte is read to tell
            // them apart; -1 ends the loop early.
            if (bytesSkipped == 0L) {
                int b = read();
                if (b < 0) {
                    break;
                } else {
                    bytesSkipped = 1;
                }
            }

            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
