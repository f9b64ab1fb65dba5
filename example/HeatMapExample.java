/*
 * Renders a heat map from a CSV exported by ImageJ and saves the first image as a TIFF. Each table
 * row is copied into a Result, keeping numeric cells as doubles and other cells as text. Arguments
 * after the first two become heat map parameters, or morphology settings when prefixed "morph.".
 * The title and size are printed before the file is written.
 */
import iu.ducret.MicrobeJ.Property;
import iu.ducret.MicrobeJ.Result;
import iu.ducret.MicrobeJ.ResultImage_HeatMap;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a heat map from a CSV of child positions and saves it as TIFF.
 * Arguments: cells.csv output.tif [KEY=VALUE ...] [morph.KEY=VALUE ...]
 */
public class HeatMapExample {
    public static void main(String[] args) throws Exception {
        ResultsTable table = ResultsTable.open(args[0]);
        Property morphology = new Property();
        Property settings = new Property();
        // The morphology Property is stored before it is filled; the map keeps the same object, so
        // the morph. entries added later still reach the Result's settings.
        settings.set("particle_0.morphology_0", morphology);
        Result result = new Result(settings);
        for (int row = 0; row < table.size(); row++) {
            Map<String, Object> values = new HashMap<>();
            for (String column : table.getHeadings()) {
                double value = table.getValue(column, row);
                // ResultsTable.getValue gives NaN for a text cell, so the cell's string is stored
                // instead.
                values.put(column, Double.isNaN(value) ? table.getStringValue(column, row) : value);
            }
            result.getModel().addRow(values);
        }
        Property parameters = new Property();
        for (int i = 2; i < args.length; i++) {
            // A limit of 2 keeps any further '=' in the value: "FILTER=a==1" gives key FILTER and
            // value "a==1". Each extra argument must contain '='.
            String[] pair = args[i].split("=", 2);
            if (pair[0].startsWith("morph.")) {
                morphology.set(pair[0].substring("morph.".length()), pair[1]);
            } else {
                parameters.set(pair[0], pair[1]);
            }
        }
        ResultImage_HeatMap heatmap = new ResultImage_HeatMap(result, parameters);
        ImagePlus image = heatmap.getImages().get(0);
        System.out.println(heatmap.getTitle() + ": " + image.getWidth() + "x" + image.getHeight()
                + ", " + image.getStackSize() + " slice(s)");
        IJ.saveAsTiff(image, args[1]);
        // ImageJ's worker threads would keep the program alive.
        System.exit(0);
    }
}
