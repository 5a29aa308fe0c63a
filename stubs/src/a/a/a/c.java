// Stand-in: the MP3 bit stream error (c), as JLayer's BitstreamException.
package a.a.a;

import javazoom.jl.decoder.BitstreamException;

public class c extends BitstreamException {
    public c(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
