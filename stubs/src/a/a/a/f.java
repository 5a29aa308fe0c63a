// Stand-in: the MP3 decoder error (f), as JLayer's DecoderException.
package a.a.a;

import javazoom.jl.decoder.DecoderException;

public class f extends DecoderException {
    public f(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
