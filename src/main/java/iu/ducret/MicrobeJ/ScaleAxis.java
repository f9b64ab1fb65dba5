/*
 * Extends JFreeChart's NumberAxis so that every range change is pushed to the attached
 * ScaleDataset objects before the axis applies it, keeping those datasets in step with the axis.
 * Raw bounds and the integer flag come from the first attached dataset, falling back to the axis's
 * own values.
 */
package iu.ducret.MicrobeJ;

import java.util.ArrayList;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

public class ScaleAxis extends NumberAxis {
    private ArrayList<ScaleDataset> datasets;

    public ScaleAxis(String label) {
        super(label);
        datasets = new ArrayList<>();
    }

    /**
     * Replaces any attached datasets with this one.
     */
    public void setDataset(ScaleDataset scaleDataset) {
        datasets.clear();
        datasets.add(scaleDataset);
    }

    public void addDataset(ScaleDataset scaleDataset) {
        datasets.add(scaleDataset);
    }

    public void removeDataset(ScaleDataset scaleDataset) {
        datasets.remove(scaleDataset);
    }

    /**
     * Because the library routes this form into the Range form below, attached datasets receive
     * updateBounds twice with the same bounds.
     */
    public void setRange(double lowerBound, double upperBound) {
        for (ScaleDataset dataset : datasets) {
            dataset.updateBounds(lowerBound, upperBound);
        }
        super.setRange(lowerBound, upperBound);
    }

    public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
        // Zooming and auto-ranging call only this form, and the setters above end here too.
        for (ScaleDataset dataset : datasets) {
            dataset.updateBounds(range.getLowerBound(), range.getUpperBound());
        }
        super.setRange(range, turnOffAutoRange, notify);
    }

    /**
     * Passes the unchanged upper bound; the library call then reaches the Range form, which
     * updates the datasets again.
     */
    public void setLowerBound(double lowerBound) {
        for (ScaleDataset dataset : datasets) {
            dataset.updateBounds(lowerBound, getUpperBound());
        }
        super.setLowerBound(lowerBound);
    }

    public void setUpperBound(double upperBound) {
        for (ScaleDataset dataset : datasets) {
            dataset.updateBounds(getLowerBound(), upperBound);
        }
        super.setUpperBound(upperBound);
    }

    /**
     * Only the first dataset is used, since the loop returns on its first pass; with none
     * attached, the axis's current bound is returned.
     */
    public double getRawLowerBound() {
        for (ScaleDataset dataset : datasets) {
            return dataset.getRawLowerBound();
        }
        return getLowerBound();
    }

    public double getRawUpperBound() {
        for (ScaleDataset dataset : datasets) {
            return dataset.getRawUpperBound();
        }
        return getUpperBound();
    }

    public boolean isScaleInteger() {
        for (ScaleDataset dataset : datasets) {
            return dataset.isInteger();
        }
        return false;
    }
}
