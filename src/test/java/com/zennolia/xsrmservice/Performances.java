package com.zennolia.xsrmservice;

import com.zennolia.xsrmservice.b1.FileCleaner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Recorded performances of the lesson piece for the screens' tests (RecognitionTest's helpers, public). */
public final class Performances {
    /** The lesson's right hand (key index, beats), as RecognitionTest plays it. */
    public static final int[][] MELODY = RecognitionTest.MELODY;

    private Performances() {
    }

    /**
     * Writes notes as &lt;data dir&gt;/&lt;name&gt;.wav and its session file &lt;name&gt;.xml (what
     * XSRMService.loadFromFile replays as live input); returns the session file's name.
     */
    public static String record(String name, int[][] notes, int seconds) throws IOException {
        File dir = new File(FileCleaner.getDirPath());
        dir.mkdirs();
        RecognitionTest.writeNotes(new File(dir, name + ".wav"), notes);
        try (InputStream in = RecognitionTest.replaySession(name + ".wav", seconds);
             FileOutputStream out = new FileOutputStream(new File(dir, name + ".xml"))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return name + ".xml";
    }
}
