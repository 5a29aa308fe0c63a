package com.zennolia.xsrmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every resource the engine names through com.zennolia.xsrmservice.R is there and usable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineResourcesTest {

    /** The names of one resource kind that the engine's sources use, e.g. "layout". */
    private static Set<String> used(String kind) throws IOException {
        Set<String> names = new TreeSet<>();
        Pattern pattern = Pattern.compile("(?<![\\w.])R\\." + kind + "\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java/com/zennolia/xsrmservice"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = pattern.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        return names;
    }

    private static int id(Class<?> kind, String name) throws ReflectiveOperationException {
        return kind.getField(name).getInt(null);
    }

    @Test
    public void layoutsInflateAndArtLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        Set<String> layouts = used("layout");
        assertFalse(layouts.isEmpty());
        for (String name : layouts) {
            assertNotNull(name, inflater.inflate(id(R.layout.class, name), new FrameLayout(activity), false));
        }
        for (String name : used("drawable")) {
            assertNotNull(name, activity.getDrawable(id(R.drawable.class, name)));
        }
        for (String name : used("mipmap")) {
            assertNotNull(name, activity.getDrawable(id(R.mipmap.class, name)));
        }
    }

    @Test
    public void everyPromptLoadsIntoASoundPool() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SoundPool pool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).build();
        Set<String> prompts = used("raw");
        assertFalse(prompts.isEmpty());
        for (String name : prompts) {
            int raw = id(R.raw.class, name);
            try (InputStream in = activity.getResources().openRawResource(raw)) {
                byte[] header = new byte[12];
                assertEquals(name, 12, in.read(header));
                String tag = new String(header, StandardCharsets.US_ASCII);
                assertTrue(name, tag.startsWith("RIFF") && tag.endsWith("WAVE"));
            }
            assertTrue(name, pool.load(activity, raw, 1) > 0);
        }
        pool.release();
    }
}
