// Stand-in: adapter of the obfuscated MP3 bit stream (b) onto JLayer's javazoom.jl.decoder.Bitstream.
package a.a.a;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public class b {
    final Bitstream stream;

    public b(InputStream in) {
        stream = new Bitstream(in);
    }

    /** Reads the next frame header; null at the end of the stream. */
    public i d() throws c {
        try {
            Header h = stream.readFrame();
            return h == null ? null : new i(h);
        } catch (BitstreamException ex) {
            throw new c(ex.getErrorCode(), ex);
        }
    }

    /** Closes the current frame. */
    public void b() {
        stream.closeFrame();
    }

    /** Closes the stream. */
    public void a() throws c {
        try {
            stream.close();
        } catch (BitstreamException ex) {
            throw new c(ex.getErrorCode(), ex);
        }
    }
}
