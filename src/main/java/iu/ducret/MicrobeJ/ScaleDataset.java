/*
 * Contract for datasets kept in step with a ScaleAxis: the axis pushes bounds through updateBounds
 * and reads back the raw bounds and integer flag.
 */
package iu.ducret.MicrobeJ;

import org.jfree.chart.title.PaintScaleLegend;

public interface ScaleDataset {
    void setBounds(double lowerBound, double upperBound, String label);
    void updateBounds(double lowerBound, double upperBound);
    boolean isInteger();
    double getRawLowerBound();
    double getRawUpperBound();

    PaintScaleLegend getLegend();
}
