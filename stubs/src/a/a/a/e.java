// Stand-in: adapter of the obfuscated MP3 frame decoder (e) onto JLayer's javazoom.jl.decoder.Decoder.
package a.a.a;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;

public class e {
    final Decoder decoder;

    public e() {
        decoder = new Decoder();
    }

    public e(Decoder.Params params) {
        decoder = new Decoder(params);
    }

    /** Decodes the frame of the given header; the samples come back in a p. */
    public p a(i header, b stream) throws f {
        try {
            Obuffer out = decoder.decodeFrame(header.header, stream.stream);
            return out instanceof SampleBuffer ? new p((SampleBuffer) out) : null;
        } catch (DecoderException ex) {
            throw new f(ex.getErrorCode(), ex);
        }
    }
}
