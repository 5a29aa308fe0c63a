// Stand-in: adapter of the obfuscated MP3 frame header (i) onto JLayer's javazoom.jl.decoder.Header.
package a.a.a;

import javazoom.jl.decoder.Header;

public class i {
    final Header header;
    /** Frame size in bytes. */
    public int s;

    i(Header header) {
        this.header = header;
        this.s = header.framesize;
    }

    /** Sample rate in Hz. */
    public int c() {
        return header.frequency();
    }

    /** Channel mode; 3 is a single channel. */
    public int f() {
        return header.mode();
    }

    /** Play time in ms of a stream of the given size in bytes. */
    public float a(int streamSize) {
        return header.total_ms(streamSize);
    }
}
