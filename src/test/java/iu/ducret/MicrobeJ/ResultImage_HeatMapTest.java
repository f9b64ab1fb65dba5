/*
 * Tests the heat map result image from end to end. ResultModel filters a small Result and groups
 * its rows into series, and ResultImage_HeatMap renders them as a 16-bit stack or montage with an
 * overlay of outline shapes and labels. The tests read the output back through overlay text, pixel
 * peaks and colour models. Other tests cover spot placement on the sides and pole caps, outline
 * colours from the morphology settings, parameter fallbacks shown in the edit model, duplication
 * and Java serialization. Each test builds its own Result and parameters, so no state passes
 * between tests.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.plugin.LutLoader;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ResultImage_HeatMapTest {

    /**
     * This is the common prefix of the theta, p and r columns that every row carries.
     */
    private static final String P = "PARENT.location.cylindrical";

    /**
     * Two WT rows and one mutant row; the mutant's p is the text "0.3", so any read of that value
     * goes through the numeric-text conversion. The settings may be null and are passed to the
     * Result as given.
     */
    private static Result result(Property settings) {
        Result result = new Result(settings);
        Object[][] rows = {{"WT", 0.0, 0.9, 0.8}, {"WT", 1.8, 0.2, 1.0}, {"mutant", -1.6, "0.3", 0.2}};
        for (Object[] values : rows) {
            Map<String, Object> row = new HashMap<>();
            row.put("strain", values[0]);
            row.put(P + ".theta", values[1]);
            row.put(P + ".p", values[2]);
            row.put(P + ".r", values[3]);
            result.getModel().addRow(row);
        }
        return result;
    }

    /**
     * Pairs alternate key then value, and every value is stored as text, as parsed command-line
     * arguments would be.
     */
    private static Property parameters(String... pairs) {
        Property parameters = new Property();
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.set(pairs[i], pairs[i + 1]);
        }
        return parameters;
    }

    /**
     * Each label becomes "text@position,x": position is the slice the label belongs to and x its
     * left edge. This lets stack slices (positions 1 and 2) be told apart from montage panels (x 0
     * and 90).
     */
    private static List<String> texts(ImagePlus imp) {
        List<String> texts = new ArrayList<>();
        for (Roi roi : imp.getOverlay().toArray()) {
            if (roi instanceof TextRoi) {
                texts.add(((TextRoi) roi).getText().trim() + "@" + roi.getPosition() + "," + (int) roi.getXBase());
            }
        }
        return texts;
    }

    private static ImagePlus render(Result result, String... pairs) {
        return new ResultImage_HeatMap(result, parameters(pairs)).getImages().get(0);
    }

    @Test
    public void rendersOneSlicePerSeriesOrOneMontage() {
        Result result = result(null);
        // Two strains give two slices in first-seen order, WT before mutant.
        ImagePlus stack = render(result, "SERIE", "strain", "COUNT", "true", "LUT", "Fire");
        assertEquals(16, stack.getBitDepth());
        assertEquals(2, stack.getStackSize());
        assertEquals("strain: WT", stack.getStack().getSliceLabel(1));
        assertEquals("strain: mutant", stack.getStack().getSliceLabel(2));
        assertEquals("[(n=2)@1,0, (n=1)@2,0]", texts(stack).toString());
        // Six outline parts are shared by all slices, beside the two count labels.
        assertEquals(8, stack.getOverlay().size());
        // Entry 128 is compared with the built-in fire table to show that the LUT reached the
        // second slice, not only the current one.
        IndexColorModel fire = LutLoader.getLut("fire");
        IndexColorModel slice2 = (IndexColorModel) stack.getStack().getProcessor(2).getColorModel();
        assertEquals(fire.getRGB(128), slice2.getRGB(128));

        // Mode 1 stacks two 90 x 190 panels vertically (2 x 190 = 380); mode 2 places them side by
        // side (2 x 90 = 180).
        ImagePlus vertical = render(result, "SERIE", "strain", "MONTAGE_MODE", "1");
        assertEquals(90, vertical.getWidth());
        assertEquals(380, vertical.getHeight());
        ImagePlus horizontal = render(result, "SERIE", "strain", "MONTAGE_MODE", "2", "COUNT", "true");
        assertEquals(180, horizontal.getWidth());
        assertEquals(190, horizontal.getHeight());
        // In a montage each panel's series name becomes an overlay label, and labels carry x
        // offsets instead of slice positions.
        assertEquals("[strain: WT@0,0, (n=2)@0,0, strain: mutant@0,90, (n=1)@0,90]", texts(horizontal).toString());
        // Each panel has a series label and a count label plus six outline shapes; the outlines
        // are repeated per panel, not shared.
        assertEquals(2 * 2 + 2 * 6, horizontal.getOverlay().size());

        // Only the WT rows have r above 0.5 (0.8 and 1.0); the mutant's 0.2 drops out, leaving one
        // slice.
        ImagePlus filtered = render(result, "SERIE", "strain", "COUNT", "true", "FILTER", P + ".r > 0.5");
        assertEquals(1, filtered.getStackSize());
        assertEquals("[(n=2)@1,0]", texts(filtered).toString());
        // Without SERIE, all three rows form one series, and its slice label is empty.
        ImagePlus all = render(result, "COUNT", "true");
        assertEquals("[(n=3)@1,0]", texts(all).toString());
        assertEquals("", all.getStack().getSliceLabel(1));

        // An unknown LUT name leaves the very same colour model object in place.
        Object before = all.getProcessor().getColorModel();
        ImPlus.setLut(all, "no such table");
        assertSame(before, all.getProcessor().getColorModel());

        // A second mutant spot on the first makes slice 2 the brightest; the range still spans it.
        Map<String, Object> row = new HashMap<>();
        row.put("strain", "mutant");
        row.put(P + ".theta", -1.6);
        row.put(P + ".p", 0.3);
        row.put(P + ".r", 0.2);
        result.getModel().addRow(row);
        ImagePlus brighter = render(result, "SERIE", "strain");
        assertEquals(brighter.getStack().getProcessor(2).getStatistics().max, brighter.getDisplayRangeMax(), 0);
    }

    @Test
    public void resultDataFiltersAndGroupsRows() {
        Result result = result(null);
        // This extra WT row has p as non-numeric text and no r column at all.
        Map<String, Object> row = new HashMap<>();
        row.put("strain", "WT");
        row.put(P + ".p", "n/a");
        result.getModel().addRow(row);
        String[] columns = {P + ".r", P + ".p"};
        ResultData data = result.getModel().getResultData(columns, "strain", "", "");
        assertArrayEquals(new Object[] {"WT", "mutant"}, data.series());
        // The third WT entry is NaN in both columns: r is absent and "n/a" does not parse.
        assertArrayEquals(new double[][] {{0.8, 1.0, Double.NaN}, {0.9, 0.2, Double.NaN}}, data.getD("WT"));
        // Text that reads as a number is compared as one.
        data = result.getModel().getResultData(columns, "*none*", "", P + ".p == 0.3 || strain == 'x'");
        // "*none*" puts every kept row into one series; only the mutant row passes, and no strain
        // equals 'x'.
        assertEquals(1, data.seriesCount());
        assertArrayEquals(new double[][] {{0.2}, {0.3}}, data.getD(data.series()[0]));
    }

    /**
     * Renders one spot from a single-row theta/p/r array and returns the x, y of its brightest
     * pixel, keeping the first on ties in row order. The search starts at level 0, so an image
     * with no lit pixel returns {-1, -1}.
     */
    private static int[] peak(double theta, double p, double r, boolean absX, boolean absY) {
        ImageProcessor ip = ResultImage_HeatMap.getHeatMap(new double[][] {{theta}, {p}, {r}}, 50, 100, 1.0, 1, 20, absX, absY).getProcessor();
        int[] best = {-1, -1, 0};
        for (int y = 0; y < ip.getHeight(); y++) {
            for (int x = 0; x < ip.getWidth(); x++) {
                if (ip.get(x, y) > best[2]) {
                    best = new int[] {x, y, ip.get(x, y)};
                }
            }
        }
        return new int[] {best[0], best[1]};
    }

    @Test
    public void placesSpotsOnSidesAndPoleCaps() {
        double half = Math.PI / 2;
        // Side at theta = pi/2: p = 0.5 lies 25 px from the centre (45, 94), above it after the flip.
        assertArrayEquals(new int[] {70, 69}, peak(half, 0.5, 1, false, false));
        // This is the mirror case: 25 px left of centre x 45 and 25 px below centre y 94.
        assertArrayEquals(new int[] {20, 119}, peak(-half, -0.5, 1, false, false));
        // Pole caps: the tip, 20 px (the distance) inside the canvas, and a point half-way round the lower cap.
        assertArrayEquals(new int[] {45, 19}, peak(0, 1, 1, false, false));
        // offset = round(25 x sin(pi/4)) = round(17.68) = 18, so the expected point is (27, 189 -
        // 27) = (27, 162).
        int offset = (int) Math.round(25 * Math.sin(Math.PI / 4));
        assertArrayEquals(new int[] {45 - offset, 189 - (95 - 50 - offset)}, peak(-Math.PI / 4, -1, 1, false, false));
        // absY folds theta and r, absX folds p.
        assertArrayEquals(new int[] {70, 119}, peak(-half, -0.5, -1, false, true));
        assertArrayEquals(new int[] {20, 69}, peak(-half, -0.5, 1, true, false));
        // A NaN theta lights no pixel, so peak finds nothing.
        assertArrayEquals(new int[] {-1, -1}, peak(Double.NaN, 0, 0, false, false));
    }

    /**
     * Collects the stroke colour of every overlay ROI in overlay order; the outline test sets no
     * COUNT, so no count labels are among them.
     */
    private static List<Color> outlineColours(ImagePlus imp) {
        List<Color> colours = new ArrayList<>();
        for (Roi roi : imp.getOverlay().toArray()) {
            colours.add(roi.getStrokeColor());
        }
        return colours;
    }

    @Test
    public void outlineFollowsTheDisplaySettings() {
        // Empty settings turn on only the boundary, and every colour falls back to white because a
        // blank _COLOR text decodes to the default.
        ImagePlus empty = ResultImage_HeatMap.getEmptyHeatMap(50, 100, 20, 1.0, new Display(new Property()));
        assertEquals(90, empty.getWidth());
        assertEquals(190, empty.getHeight());
        assertEquals(6, empty.getOverlay().size());
        assertEquals(6, Collections.frequency(outlineColours(empty), Color.white));

        // Boundary is off and long axis on with no colour given (white); side 1 is red by name and
        // pole 1 green by hex.
        Property morphology = parameters("BOUNDARY", "false", "LONG_AXIS", "true", "SIDE1", "true",
                "SIDE1_COLOR", "red", "POLE1", "true", "POLE1_COLOR", "#00ff00");
        Property settings = new Property();
        // The morphology goes under the same particle_0.morphology_0 key the example uses; the
        // colours asserted below show the render reads it.
        settings.set("particle_0.morphology_0", morphology);
        ImagePlus imp = render(result(settings), "SERIE", "strain");
        // Long axis, side 1, the two upper caps in the pole colour and side 1's lower cap.
        Color green = new Color(0, 255, 0);
        assertEquals(Arrays.asList(Color.white, Color.red, green, green, Color.red), outlineColours(imp));
    }

    @Test
    public void blankParametersFallBackAndTitleFollowsSeriesAndFilter() {
        // Each value tests one fallback: blank CELL_HEIGHT gives 100 and unreadable "big" gives 5.
        // DIST_FROM_CELL, stored as an Integer rather than text, still reads as 10.
        Property parameters = parameters("CELL_WIDTH", "60", "CELL_HEIGHT", " ", "SPOT_SIZE", "big", "SERIE", "A", "FILTER", "x>1");
        parameters.set("DIST_FROM_CELL", 10);
        // No Result is given; title and edit model need only the parameters.
        ResultImage_HeatMap heatmap = new ResultImage_HeatMap(parameters);
        assertEquals("Heatmap[A;x>1]", heatmap.getTitle());
        String[][] model = heatmap.getEditModel();
        assertEquals("60", model[3][1]);
        assertEquals("100", model[4][1]);
        assertEquals("5", model[5][1]);
        assertEquals("10", model[6][1]);
        // set replaces the parameters; "*none*" shows in the title as "none", and an empty
        // Property drops the brackets.
        heatmap.set(parameters("SERIE", "*none*", "FILTER", "f"));
        assertEquals("Heatmap[none;f]", heatmap.getTitle());
        heatmap.set(new Property());
        assertEquals("Heatmap", heatmap.getTitle());
    }

    @Test
    public void editModelRoundTripReappliesValues() {
        ResultImage_HeatMap heatmap = new ResultImage_HeatMap(result(null), parameters("SERIE", "strain", "CELL_WIDTH", "40"));
        String[][] model = heatmap.getEditModel();
        String[] values = new String[model.length];
        for (int i = 0; i < model.length; i++) {
            values[i] = model[i][1];
        }
        // Edit model row 2 is the filter and row 8 is ABSOLUTE_X, as the assertions below confirm.
        values[2] = "x>1";
        values[8] = "true";
        heatmap.setEditModel(values);
        assertEquals("Heatmap[strain;x>1]", heatmap.getTitle());
        assertEquals("40", heatmap.getEditModel()[3][1]);
        assertEquals("true", heatmap.getEditModel()[8][1]);
        // The text "true" comes back as a Boolean, not a string.
        assertEquals(Boolean.TRUE, heatmap.getParameters().get("ABSOLUTE_X"));
        // A blank width falls back to the default 50 instead of staying empty.
        values[3] = "";
        heatmap.setEditModel(values);
        assertEquals("50", heatmap.getEditModel()[3][1]);
    }

    @Test
    public void duplicateIsIndependentOfTheOriginal() {
        ResultImage_HeatMap original = new ResultImage_HeatMap(result(null), parameters("SERIE", "strain"));
        ResultImage_HeatMap copy = original.duplicate();
        // The copy shares the Result but owns its parameters, which are equal at first.
        assertSame(original.getResult(), copy.getResult());
        assertEquals(original.getParameters(), copy.getParameters());
        // Changing the copy's filter must leave the original's title and SERIE as they were.
        copy.setEditModel(new String[] {"", "", "x>1", "", "", "", "", "", "", ""});
        assertEquals("Heatmap[strain]", original.getTitle());
        assertEquals("strain", original.getParameters().get("SERIE"));
        assertNotEquals(original.getParameters(), copy.getParameters());
    }

    @Test
    public void serializedHeatMapRendersTheSameImage() throws Exception {
        // A montage rendered before and after a byte round trip must give identical 16-bit pixels,
        // so everything the render needs has to survive serialization.
        ResultImage_HeatMap heatmap = new ResultImage_HeatMap(result(null), parameters("SERIE", "strain", "MONTAGE_MODE", "2"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(heatmap);
        }
        ResultImage_HeatMap read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (ResultImage_HeatMap) in.readObject();
        }
        assertEquals(heatmap.getTitle(), read.getTitle());
        assertArrayEquals((short[]) heatmap.getImages().get(0).getProcessor().getPixels(),
                (short[]) read.getImages().get(0).getProcessor().getPixels());
    }
}
