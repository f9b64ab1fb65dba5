package iu.ducret.MicrobeJ;

import ij.ImagePlus;

import java.util.ArrayList;

/**
 * The images a ResultImage renders.
 */
public class ListOfImage extends ArrayList<ImagePlus> {

    private static final long serialVersionUID = 1L;
}
