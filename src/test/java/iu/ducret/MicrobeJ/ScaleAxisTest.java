/*
 * Tests how ScaleAxis passes bound changes to the ScaleDataset objects attached to it. Recorder is
 * a dataset that logs each updateBounds call together with the bounds the axis held at that
 * moment. The logs therefore show that datasets hear a new range before the axis adopts it. The
 * tests cover notification order across setters and zoom, replacing and removing datasets, and
 * where raw bounds and the integer flag come from.
 */
package iu.ducret.MicrobeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.title.PaintScaleLegend;
import org.junit.Test;

public class ScaleAxisTest {

    /** Records each bound change with the axis range it arrived on. */
    private static class Recorder implements ScaleDataset {
        /**
         * Entries read "new lower..new upper on axis lower..axis upper".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The axis is read at each call, so each entry captures the range as it stood before the
         * change landed.
         */
        final ScaleAxis axis;
        final double rawLower, rawUpper;
        final boolean integer;

        Recorder(ScaleAxis axis, double rawLower, double rawUpper, boolean integer) {
            this.axis = axis;
            this.rawLower = rawLower;
            this.rawUpper = rawUpper;
            this.integer = integer;
        }

        /**
         * Only updateBounds is logged; this call is ignored.
         */
        public void setBounds(double lowerBound, double upperBound, String label) {
        }

        public void updateBounds(double lowerBound, double upperBound) {
            calls.add(lowerBound + ".." + upperBound + " on " + axis.getLowerBound() + ".." + axis.getUpperBound());
        }

        public boolean isInteger() {
            return integer;
        }

        public double getRawLowerBound() {
            return rawLower;
        }

        public double getRawUpperBound() {
            return rawUpper;
        }

        public PaintScaleLegend getLegend() {
            return null;
        }
    }

    @Test
    public void boundChangesReachEveryDatasetBeforeTheAxis() {
        ScaleAxis axis = new ScaleAxis("intensity");
        Recorder first = new Recorder(axis, 0, 0, false);
        Recorder second = new Recorder(axis, 0, 0, false);
        axis.addDataset(first);
        axis.addDataset(second);
        // The axis starts at 0..1, so both entries for 2..10 are logged on 0.0..1.0.
        axis.setRange(2, 10);
        axis.setLowerBound(4);
        axis.setUpperBound(8);
        // zoomRange takes fractions of the current 4..8 span: 4 + 0.25 x 4 = 5 and 4 + 0.75 x 4 =
        // 7, with a single notification.
        axis.zoomRange(0.25, 0.75);
        // Each setter tells the datasets, then the Range form it ends in tells them again.
        String expected = "[2.0..10.0 on 0.0..1.0, 2.0..10.0 on 0.0..1.0, 4.0..10.0 on 2.0..10.0, 4.0..10.0 on 2.0..10.0, "
                + "4.0..8.0 on 4.0..10.0, 4.0..8.0 on 4.0..10.0, 5.0..7.0 on 4.0..8.0]";
        assertEquals(expected, first.calls.toString());
        assertEquals(expected, second.calls.toString());
        assertEquals(5, axis.getLowerBound(), 0);
        assertEquals(7, axis.getUpperBound(), 0);
    }

    @Test
    public void detachedDatasetsHearNoMoreChanges() {
        ScaleAxis axis = new ScaleAxis("intensity");
        Recorder first = new Recorder(axis, 0, 0, false);
        Recorder second = new Recorder(axis, 0, 0, false);
        axis.addDataset(first);
        // setDataset replaces first, so first hears nothing of 1..2.
        axis.setDataset(second);
        axis.setRange(1, 2);
        axis.addDataset(first);
        // first is re-added and second removed, so only first hears 3..4.
        axis.removeDataset(second);
        axis.setRange(3, 4);
        assertEquals("[3.0..4.0 on 1.0..2.0, 3.0..4.0 on 1.0..2.0]", first.calls.toString());
        assertEquals("[1.0..2.0 on 0.0..1.0, 1.0..2.0 on 0.0..1.0]", second.calls.toString());
    }

    @Test
    public void rawBoundsAndIntegerScaleComeFromTheFirstDataset() {
        ScaleAxis axis = new ScaleAxis("intensity");
        // With no datasets, the raw bounds are the axis range itself and the scale is not integer.
        axis.setRange(5, 7);
        assertEquals(5, axis.getRawLowerBound(), 0);
        assertEquals(7, axis.getRawUpperBound(), 0);
        assertFalse(axis.isScaleInteger());
        axis.addDataset(new Recorder(axis, -3, 300, true));
        // A second dataset with other raw bounds changes nothing; only the first dataset counts.
        axis.addDataset(new Recorder(axis, 1, 2, false));
        assertEquals(-3, axis.getRawLowerBound(), 0);
        assertEquals(300, axis.getRawUpperBound(), 0);
        assertTrue(axis.isScaleInteger());
    }
}
