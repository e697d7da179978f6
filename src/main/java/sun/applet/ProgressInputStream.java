/*
 * Passes reads through unchanged while reporting each count of bytes read or skipped to the
 * dialog's addBytes, so the bar follows the download.
 */
package sun.applet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends FilterInputStream {
    ProgressDialog progress;

    protected ProgressInputStream(InputStream in, ProgressDialog p) {
        super(in);
        progress = p;
    }

    /**
     * End of stream (-1) adds nothing; one byte read adds 1.
     */
    public int read() throws IOException {
        int result = in.read();
        if (result >= 0)
            progress.addBytes(1);
        return result;
    }

    public int read(byte[] b) throws IOException {
        int result = in.read(b);
        if (result >= 0)
            progress.addBytes(result);
        return result;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        if (result >= 0)
            progress.addBytes(result);
        return result;
    }

    /**
     * Skipped bytes count as progress, since they are consumed from the download.
     */
    public long skip(long n) throws IOException {
        long result = in.skip(n);
        if (result >= 0)
            progress.addBytes(result);
        return result;
    }

    /**
     * Closes only the wrapped stream.
     */
    public void close() throws IOException {
        in.close();
    }
}
