package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.plugin.LutLoader;
import ij.process.LUT;

import java.awt.image.IndexColorModel;

/**
 * An ImagePlus, with the colour table helper the result images use.
 */
public class ImPlus extends ImagePlus {

    /**
     * Applies ImageJ's built-in LUT of this name to every slice, keeping the display range. A
     * blank or unknown name leaves the image as it is.
     */
    public static void setLut(ImagePlus imp, String name) {
        IndexColorModel cm = name.trim().isEmpty() ? null : LutLoader.getLut(name.trim());
        if (cm != null) {
            imp.setLut(new LUT(cm, imp.getDisplayRangeMin(), imp.getDisplayRangeMax()));
        }
    }
}
