package com.zennolia.xsrmservice.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zennolia.xsrmservice.route.PieceData;
import com.zennolia.xsrmservice.route.SignalGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The SVG score of the phrase and solo screens (two lead-in measures and a four-measure piece on
 * one system) through ScoreSvgParser and ChartLayout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScoreSvgParserTest {
    /** The lesson set's score, as the stand-in server serves it (and 1.zip holds it). */
    static final String SCORE = "stubs/server/files/hbjpt/data/1/1.svg";

    ScoreSvgParser parser = new ScoreSvgParser();
    PieceData piece = new PieceData();

    @Before
    public void parse() {
        parser.setLayout(piece);
        assertTrue(parser.loadFromFile(SCORE));
    }

    @Test
    public void measuresFollowEachOtherWithTheirNotes() {
        List<ChartBuilder> measures = parser.getPrimaryStaves().items;
        // two lead-in measures, the four of the piece, then the solo screen's trailing ones
        assertTrue(measures.size() >= 6);
        for (int i = 0; i < measures.size() - 1; i++) {
            assertEquals(i, measures.get(i).seriesCount);
            assertEquals(measures.get(i).bounds.right, measures.get(i + 1).bounds.left, 0.001);
        }
        assertEquals(measures.size(), parser.getUpStaves().items.size());
        assertEquals("[C4, D4, E4, F4]", labels(piece.rightNotesByMeasure.get(2)));
        assertEquals("[F2, G2]", labels(piece.leftNotesByMeasure.get(4)));
        assertEquals("[N]", labels(piece.rightNotesByMeasure.get(0)));
        assertEquals(4, piece.beatNumerator);
        assertEquals(120.0, piece.tempo, 0.0);
    }

    @Test
    public void aMeasureFillsItsRowAndTheHeaderKeepsClefAndTime() {
        ChartLayout layout = new ChartLayout();
        layout.setDataSets(parser.getPrimaryStaves(), parser.getUpStaves(), parser.getDownStaves());
        layout.calculateStep(3, new HashSet<Integer>());
        layout.initViewTransform(300, 200, 0, false);
        IndexTable table = new IndexTable();
        table.scale = 2;
        SceneRenderer renderer = layout.createRenderer(table);
        renderer.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)), new Paint());
        BoundingBox firstStaff = new BoundingBox(), staves = new BoundingBox();
        firstStaff.reset();
        staves.reset();
        renderer.computeBounds(firstStaff, staves);
        assertEquals(0, staves.left, 1);
        assertEquals(300, staves.right, 1);
        assertEquals(100, staves.centerY(), 1);
        // the upper staff lies above the lower one
        assertTrue(firstStaff.bottom < staves.bottom);
        // clef and time signature (35 svg units) move into the system header
        assertEquals(35, layout.calculateSecondary(0, 1, null), 0.001);
    }

    /** A score of scale 100 has its own calibration: the next score of scale 150 keeps its notes where they were. */
    @Test
    public void aScoreOfScale100LeavesTheNextScoresCalibration() throws IOException {
        File scale100 = File.createTempFile("scale100", ".svg");
        Files.writeString(scale100.toPath(), Files.readString(Path.of(SCORE)).replace("<user_mag>150", "<user_mag>100"));
        ScoreSvgParser first = new ScoreSvgParser();
        first.setLayout(new PieceData());
        assertTrue(first.loadFromFile(scale100.getPath()));
        PieceData again = new PieceData();
        ScoreSvgParser next = new ScoreSvgParser();
        next.setLayout(again);
        assertTrue(next.loadFromFile(SCORE));
        assertEquals(positions(piece), positions(again));
    }

    static List<String> positions(PieceData piece) {
        List<String> positions = new ArrayList<>();
        for (SignalGroup note : piece.rightNotes) positions.add(note.duration + "," + note.offset);
        for (SignalGroup note : piece.leftNotes) positions.add(note.duration + "," + note.offset);
        return positions;
    }

    static String labels(List<SignalGroup> groups) {
        List<String> names = new ArrayList<>();
        for (SignalGroup group : groups) names.add(group.label);
        return names.toString();
    }
}
