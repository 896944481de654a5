/*
 * Adapts any Appendable, such as the StringBuilder used by ErrorHandler, to a Writer so that
 * PrintWriter output can be collected in it. Writes and appends are forwarded directly. Flush and
 * close are forwarded only when the target implements Flushable or Closeable; otherwise they do
 * nothing.
 */
package ch.abacus.abaclient.launcher;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class AppendableWriter extends Writer {
    private final Appendable app;

    AppendableWriter(@Nonnull Appendable appendable) {
        app = appendable;
    }

    @Override
    public void write(int c) throws IOException {
        // Narrowing to char keeps the low 16 bits, as Writer.write(int) specifies.
        app.append((char) c);
    }

    @Override
    public void write(@Nonnull char[] cbuf, int off, int len) throws IOException {
        app.append(new String(cbuf, off, len));
    }

    @Override
    public void write(@Nonnull String str) throws IOException {
        app.append(str);
    }

    @Override
    public void write(@Nonnull String str, int off, int len) throws IOException {
        // Appendable takes an end index rather than a length: off 2 and len 3 append characters 2
        // to 4 (end 5, exclusive).
        app.append(str, off, off+len);
    }

    @Override
    @Nonnull
    public AppendableWriter append(@Nullable CharSequence csq) throws IOException {
        app.append(csq);
        return this;
    }

    @Override
    @Nonnull
    public AppendableWriter append(@Nullable CharSequence csq, int start, int end) throws IOException {
        app.append(csq, start, end);
        return this;
    }

    @Override
    @Nonnull
    public AppendableWriter append(char c) throws IOException {
        app.append(c);
        return this;
    }

    @Override
    public void flush() throws IOException {
        // A StringBuilder is neither Flushable nor Closeable, so flush and close do nothing for
        // it.
        if(app instanceof Flushable) {
            ((Flushable)app).flush();
        }
    }

    @Override
    public void close() throws IOException {
        if(app instanceof Closeable) {
            ((Closeable)app).close();
        }
    }
}
