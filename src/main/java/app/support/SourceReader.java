/*
 * Adapts an okio BufferedSource to a java.io Reader. On the first read it picks a charset through
 * CharsetUtils.detect, given the source and the configured charset, and builds an
 * InputStreamReader over the source's stream that later reads reuse. Close marks the reader closed
 * and closes either that reader or, if none was made, the source itself.
 */
package app.support;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import checks.NullChecks;
import common.Marker;
import internal.CharsetUtils;
import okio.BufferedSource;

/**
 * A reader over a [BufferedSource]. The decoding reader and its charset are set up on the first read;
 * reading after close fails.
 */
public final class SourceReader extends Reader {

    public final BufferedSource source;

    public final Charset charset;

    /**
     * Set by close; once true, every read throws IOException, even if no stream reader was ever
     * created.
     */
    public boolean closed;

    /**
     * The decoding reader, created on the first read and reused for later reads.
     */
    public InputStreamReader streamReader;

    public SourceReader(BufferedSource source, Charset charset) {
        super();
        NullChecks.checkNotNull("source", source);
        NullChecks.checkNotNull("charset", charset);
        this.source = source;
        this.charset = charset;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        var reader = streamReader;
        Marker result;
        if (reader != null) {
            reader.close();
            result = Marker.INSTANCE;
        } else {
            result = null;
        }
        // The source is closed directly only when no stream reader exists; otherwise closing the
        // InputStreamReader closes the stream it wraps.
        if (result == null) {
            source.close();
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        NullChecks.checkNotNull("cbuf", cbuf);
        if (closed) {
            throw new IOException("Stream closed");
        }
        var delegate = streamReader;
        // This setup runs only on the first read, so the charset is chosen once and kept for the
        // life of the reader.
        if (delegate == null) {
            var unbuffered = source.inputStream();
            var charset = CharsetUtils.detect(source, this.charset);
            delegate = new InputStreamReader(unbuffered, charset);
            streamReader = delegate;
        }
        return delegate.read(cbuf, off, len);
    }
}
