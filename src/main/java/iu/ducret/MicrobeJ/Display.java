package iu.ducret.MicrobeJ;

import ij.plugin.Colors;

import java.awt.Color;

/**
 * Which parts of the cell outline are drawn, and in which colour, read from a morphology
 * Property: each part's key turns it on or off and the key with "_COLOR" gives its colour.
 */
public class Display {

    public final Part longAxis, transAxis, boundary, side1, side2, pole1, pole2;

    public Display(Property morphology) {
        longAxis  = new Part(morphology, "LONG_AXIS", false);
        transAxis = new Part(morphology, "TRANS_AXIS", false);
        boundary  = new Part(morphology, "BOUNDARY", true);
        side1     = new Part(morphology, "SIDE1", false);
        side2     = new Part(morphology, "SIDE2", false);
        pole1     = new Part(morphology, "POLE1", false);
        pole2     = new Part(morphology, "POLE2", false);
    }

    public static class Part {
        public boolean active;
        public Color color;

        Part(Property morphology, String key, boolean active) {
            this.active = morphology.getB(key, active);
            this.color = Colors.decode(morphology.getS(key + "_COLOR", ""), Color.white);
        }

        public boolean isActive() {
            return active;
        }
    }
}
