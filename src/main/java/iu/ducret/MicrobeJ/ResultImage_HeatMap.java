/*
 * Builds a density heat map of points on a rod-shaped template made of a straight body and two
 * elliptic caps. Each point's cylindrical coordinates (theta, p, r, relative to its parent) become
 * a pixel position, and a blurred spot is added there, so overlapping points sum. set copies
 * parameters into fields, and getImages passes those fields to the static getHeatMap. That method
 * groups points by series, draws one map per series with the coordinate overload, then stacks or
 * tiles the maps. getEmptyHeatMap sizes the blank canvas and draws the outline overlay, and
 * getHeatMapSpot supplies the stamp.
 */
package iu.ducret.MicrobeJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.plugin.filter.GaussianBlur;
import ij.process.Blitter;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;
import ij.process.StackStatistics;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

public class ResultImage_HeatMap extends ResultImage implements Serializable {
    /**
     * Marked transient, so it is skipped when the object is serialized.
     */
    public transient ImPlus heatmap;
    private String filter;
    private String series;
    /**
     * A montage value of 0 stacks one slice per series, 1 tiles the series top to bottom, and any
     * other value tiles them left to right.
     */
    private int    cellWidth, cellHeight, spotSize, surroundingDistance, montage;
    /**
     * Vertical scale of the caps relative to the half width: 1.0 gives semicircular caps and 0.5
     * gives caps half as tall.
     */
    private double cellPole;
    /**
     * absX folds p to its absolute value, overlaying both halves along the long axis; absY folds
     * theta and r, overlaying both sides.
     */
    private boolean absX, absY;
    private String lut;
    private boolean displayCount, displayLabel, displayTitle, displayContour;

    private static final long serialVersionUID = 1L;
    
    /**
     * Font size of every label; count labels also sit LABEL_SIZE+2 = 8 px above the bottom edge of
     * their slice or tile.
     */
    public static final int LABEL_SIZE = 6;
    /**
     * Entries are indexed by the montage value.
     */
    public static final String[] MONTAGE_NAME = new String[] {"*none*", "Vertical", "Horizontal"}; 
    
    public ResultImage_HeatMap(Property parameters) {
        this(null, parameters);
    }
    
    public ResultImage_HeatMap(Result r, Property parameters) {
        super(r, parameters);
        set(this.parameters);
    }
    
    /**
     * Loads each field from its key with the given default, then renames the result, because the
     * title depends on series and filter.
     */
    public final void set(Property parameters) {
        filter             = parameters.getS("FILTER", "");
        series             = parameters.getS("SERIE", "");
        cellWidth          = parameters.getI("CELL_WIDTH", 50);
        cellHeight         = parameters.getI("CELL_HEIGHT", 100);
        cellPole           = parameters.getD("CELL_POLE", 1.0);
        spotSize           = parameters.getI("SPOT_SIZE", 5);
        surroundingDistance= parameters.getI("DIST_FROM_CELL", 20);
        montage            = parameters.getI("MONTAGE_MODE", 0);
        absX               = parameters.getB("ABSOLUTE_X", false);
        absY               = parameters.getB("ABSOLUTE_Y", false);
        lut                = parameters.getS("LUT", "");
        displayCount       = parameters.getB("COUNT", false);
        displayLabel       = parameters.getB("LABEL", true);
        displayTitle       = parameters.getB("LABEL_TITLE", true);
        displayContour     = parameters.getB("CONTOUR", true);
        setName(getTitle());
    }  
    
    /**
     * Series "*none*" with filter "x>1" gives "Heatmap[none;x>1]", series "A" with no filter gives
     * "Heatmap[A]", and both empty give "Heatmap".
     */
    public final String getTitle() {
        StringBuilder sb = new StringBuilder();
        sb.append("Heatmap");
        String serie = series.replace("*none*", "");
        if (!serie.isEmpty() || !filter.isEmpty()) {
            sb.append("[");
            sb.append(serie.isEmpty()?"none":serie);
            if (!filter.isEmpty()) {
                sb.append(";");
                sb.append(filter);
            }
            sb.append("]");
        }
        return sb.toString();
    }

    @Override
    public ResultImage_HeatMap duplicate() {
        // Built from the same result and parameters, so the copy's set reads the same values.
        return new ResultImage_HeatMap(getResult(), getParameters());
    }

    @Override
    public ListOfImage getImages() {
        ListOfImage images = new ListOfImage();
        images.add(
            getHeatMap(
                result, series, filter, 
                cellWidth, cellHeight, cellPole, spotSize, surroundingDistance, 
                montage, absX, absY, lut,
                displayCount, displayLabel, displayTitle, displayContour
            )
        );
        return images;
    }
    
    /**
     * Fetches the points, draws one map per series, adds labels and outlines to one overlay, and
     * gives every series a single shared display range and the chosen LUT.
     */
    public static ImagePlus getHeatMap(
        Result result, String serie, String filter, 
        int cellWidth, int cellHeight, double cellPole,int spotSize, int surroundingDistance, 
        int montage, boolean absX, boolean absY, String lut,
        boolean count, boolean displayLabel, boolean displayTitle, boolean displayContour
    ) {
        String prefix = "PARENT.location.cylindrical";
        String[] in   = {prefix + ".theta", prefix + ".p", prefix + ".r"};
        // Each series yields three rows in the order of in (theta, p, r) with one column per
        // point; the coordinate overload reads rows in that order.
        ResultData data = result.getModel().getResultData(in, serie, "", filter);
        Property param = result.getSettings();
        // Outline styles come from the morphology entry of the result settings, or from an empty
        // Property when there are no settings.
        Property morph = param != null ? param.getP("particle_0.morphology_0") : new Property();
        // This template supplies only the canvas size and the outline overlay, because each series
        // map is drawn separately.
        ImagePlus heatmap = getEmptyHeatMap(cellWidth, cellHeight, surroundingDistance, cellPole, new Display(morph));
        String prefixLabel = displayTitle ? serie + ": " : "";
        int s = 1;
        Overlay overlay;
        ImagePlus output;
        if (montage == 0) {
            // With contours on, count labels go into the template's own overlay, whose outline
            // shapes keep position 0 and so show on every slice.
            overlay = displayContour ? heatmap.getOverlay() : new Overlay();
            ImageStack stack = new ImageStack(heatmap.getWidth(), heatmap.getHeight());
            int serieCount = data.seriesCount();
            for (Object key : data.series()) {
                // A slice label is given only when there are several series; displayLabel is not
                // read in this branch.
                String serieLabel = (serieCount > 1 ? (prefixLabel + key) : "");
                double[][] xy = data.getD(key);
                ImageProcessor ip = getHeatMap(xy, cellWidth, cellHeight, cellPole, spotSize, surroundingDistance, absX, absY).getProcessor();
                stack.addSlice(serieLabel, ip);
                if (count) {
                    int np = xy.length > 0 ? xy[0].length : 0;
                    TextRoi title = new TextRoi(0, ip.getHeight()-(LABEL_SIZE+2),  "(n="+Integer.toString(np)+")", new Font("SansSerif", Font.PLAIN, LABEL_SIZE));
                    title.setStrokeColor(Color.white);
                    // Ties each count label to its slice; s starts at 1, matching ImageJ slice
                    // numbering.
                    title.setPosition(s++);
                    overlay.addElement(title);
                }
            }
            output = new ImagePlus(serie, stack);
        } else {
            int w = heatmap.getWidth();
            int h = heatmap.getHeight();
            overlay = new Overlay();
            Overlay outline = displayContour ? heatmap.getOverlay() : new Overlay();
            // For example, a 90x190 tile with 3 series gives a 90x570 canvas in mode 1 and 270x190
            // otherwise.
            int cw = montage==1 ? w : (w*data.series().length);
            int ch = montage==1 ? (h*data.series().length) : h;
            // A new ShortProcessor is zero-filled, so adding each tile with ADD amounts to copying
            // it.
            ShortProcessor montageIp = new ShortProcessor(cw, ch);
            for (Object key : data.series()) {
                double[][] xy = data.getD(key);
                ImageProcessor ip = getHeatMap(xy, cellWidth, cellHeight, cellPole, spotSize, surroundingDistance, absX, absY).getProcessor();
                // s counts tiles from 1, so tile k sits (k-1) tile widths or heights from the
                // origin.
                int xm = montage==1 ? 0 : (s-1)*w;
                int ym = montage==1 ? (s-1)*h : 0;
                montageIp.copyBits(ip, xm, ym, Blitter.ADD);
                // In montage mode a series label needs both displayLabel and a non-empty series
                // name.
                if (displayLabel && serie.length()>0) {
                    TextRoi title = new TextRoi(xm, ym, prefixLabel + key,new Font("SansSerif", Font.PLAIN, LABEL_SIZE));
                    title.setStrokeColor(Color.white);
                    title.setPosition(0);
                    overlay.addElement(title);
                }
                if (count) {
                    int np = xy.length > 0 ? xy[0].length : 0;
                    TextRoi title = new TextRoi(xm, ym+h-(LABEL_SIZE+2), "(n="+Integer.toString(np)+")", new Font("SansSerif", Font.PLAIN, LABEL_SIZE));
                    title.setStrokeColor(Color.white);
                    title.setPosition(0);
                    overlay.addElement(title);
                }
                // The template outline is copied for each tile, so translate moves only that
                // tile's copy.
                Overlay tileOutline = outline.duplicate();
                tileOutline.translate(xm, ym);
                for (Roi r : tileOutline.toArray()) {
                    overlay.add(r);
                }
                s++;
            }
            output = new ImagePlus(serie, montageIp);
        }
        output.setOverlay(overlay);
        output.updateAndDraw();
        // Statistics over all slices give one display range for every series so their intensities
        // can be compared; this replaces the per-map ranges set in the overload.
        ImageStatistics stats = new StackStatistics(output);
        output.setDisplayRange(stats.min, stats.max);
        ImPlus.setLut(output, lut);
        return output;
    }
    
    /**
     * Stamps one spot for each point whose theta is not NaN onto a blank template. An empty xy
     * returns the black 16-bit canvas with its range untouched.
     */
    public static ImagePlus getHeatMap(
        double[][] xy,
        int cellWidth, int cellHeight, double cellPole, int spotSize, int surroundingDistance, boolean absX, boolean absY
    ) {
        ImagePlus heatmap = getEmptyHeatMap(cellWidth, cellHeight, surroundingDistance, cellPole, new Display(new Property()));
        if (xy.length>0) {
            ImageProcessor spot = getHeatMapSpot(spotSize);
            ImageProcessor ip = heatmap.getProcessor();
            // Uses integer halves: the default 90x190 canvas gives centre (45, 95).
            double xc = ip.getWidth()/2;
            double yc = ip.getHeight()/2;
            for (int i=0;i<xy[0].length;i++) {
                if (!Double.isNaN(xy[0][i])) {
                    double theta = absY?Math.abs(xy[0][i]):xy[0][i];
                    double p     = absX?Math.abs(xy[1][i]):xy[1][i];
                    double r     = absY?Math.abs(xy[2][i]):xy[2][i];
                    double x = xc;
                    // p moves along the long axis in units of half the cell height, so p = 1
                    // reaches the end of the straight body.
                    double y = yc + (p*cellHeight/2d);
                    // When |theta| is below pi/2 the point lies in a cap: the sideways offset is
                    // r·sin|theta| and the offset along the axis is |r|·cos|theta|·cellPole, both
                    // in half widths, signed by theta and p. Otherwise the point is offset
                    // sideways by r half widths. With the defaults, theta=pi/6, p=1, r=1 gives
                    // y=145, rx=12.5 and ry≈21.65, so the point lands at (57.5, 166.65).
                    if (Math.abs(theta) < Math.PI/2) {
                        double rx = r*(cellWidth/2)*Math.cos((Math.PI/2)-Math.abs(theta)); 
                        double ry = Math.abs(r)*(cellWidth/2)*Math.sin((Math.PI/2)-Math.abs(theta))*cellPole;
                        x += (theta<0)?(-rx):rx;
                        y += (p<0)?(-ry):ry;
                    } else {
                        x += (theta<0)?(-r*(cellWidth/2)):(r*(cellWidth/2));
                    }
                    // Subtracts half the spot side (20 for size 5) to centre the stamp;
                    // overlapping spots add, and any part outside the canvas is dropped.
                    ip.copyBits(spot, (int)Math.round(x - spot.getWidth() / 2), (int)Math.round(y - spot.getHeight() / 2), Blitter.ADD);
                }
            }
            // The flip maps row y to height-1-y, so positive p ends up toward the top: row 166.65
            // becomes 22.35 of 190.
            ip.flipVertical();
            heatmap.setProcessor(ip);
            ImageStatistics stats = heatmap.getStatistics();
            heatmap.setDisplayRange(stats.min, stats.max);
        }
        return heatmap;
    }
    
    /**
     * Returns a black 16-bit canvas that fits the cell plus a margin on every side. Outline pieces
     * are drawn only where disp enables them.
     */
    public static ImagePlus getEmptyHeatMap(int cellWidth, int cellHeight, int surroundingDistance, double cellPole, Display disp) {
        int nsegments = 10;
        double dTheta = Math.PI/(nsegments*2);
        final int width = cellWidth+(2*surroundingDistance);
        // Integer division happens before widening, so a width of 51 gives radius 25; polesPx
        // truncates the same way.
        final float cellRadius = cellWidth/2;
        // The half-pixel shift puts outline vertices on pixel centres.
        final float pxShift = 0.5f;
        Overlay overlay = new Overlay();
        float polesPx = (float)(cellWidth/2*cellPole);
        float cellHeightPx = cellHeight/2+polesPx;
        // Adds both cap heights. With 50x100, pole 1.0 and distance 20, the canvas is 190 px tall
        // and the cell tips fall at y 20.5 and 170.5.
        final int height = Math.round(cellHeight+(2*polesPx)+(2*surroundingDistance));
        float x = width/2 + pxShift;
        // y0 and y1 are the cap tips; y2 and y3 below are the ends of the straight body.
        float y0 = (height/2 - cellHeightPx) + pxShift;
        float y1 = (height/2+cellHeightPx) + pxShift ;
        ImagePlus heatmap = NewImage.createImage("HeatMap", width, height, 1, 16, NewImage.FILL_BLACK);
        if (disp.longAxis.active) {
            FloatPolygon p = new FloatPolygon();
            p.addPoint(x, y0);
            p.addPoint(x, y1);
            PolygonRoi longAxis = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            longAxis.setStrokeColor(disp.longAxis.color);
            longAxis.setPosition(0);
            overlay.add(longAxis);
        }
        float x0 = ( width/2 - cellRadius ) + pxShift;
        float x2 = ( width/2 + cellRadius ) + pxShift;
        if (disp.transAxis.isActive()) {
            FloatPolygon p = new FloatPolygon();
            p.addPoint(x0, height/2+pxShift);
            p.addPoint(x2, height/2+pxShift);
            PolygonRoi tAxis = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            tAxis.setStrokeColor(disp.transAxis.color);
            tAxis.setPosition(0);
            overlay.add(tAxis);
        }
        float y2 = ( height/2 - cellHeight/2 ) + pxShift;
        float y3 = ( height/2 + cellHeight/2 ) + pxShift;
        // Each side is drawn when boundary or that side is enabled, and the side's own colour
        // takes precedence over the boundary colour.
        if (disp.boundary.isActive() || disp.side1.isActive()) {
            FloatPolygon p = new FloatPolygon();
            p.addPoint(x2, y2);
            p.addPoint(x2, y3);
            PolygonRoi side1 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.side1.isActive()) {
                side1.setStrokeColor(disp.side1.color);
            } else {
                side1.setStrokeColor(disp.boundary.color);
            }
            side1.removeSplineFit();
            overlay.add(side1);
        }
        if (disp.boundary.isActive() || disp.side2.isActive()) {
            FloatPolygon p = new FloatPolygon();
            p.addPoint(x0, y2);
            p.addPoint(x0, y3);
            PolygonRoi side2 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.side2.isActive()) {
                side2.setStrokeColor(disp.side2.color);
            } else {
                side2.setStrokeColor(disp.boundary.color);
            }
            side2.removeSplineFit();
            overlay.add(side2);
        }
        // Draws four quarter arcs of 11 vertices each, since 10 steps of pi/20 span 90 degrees.
        // Arcs 1 and 2 are the right and left halves of the upper cap around y2, and arcs 3 and 4
        // the lower cap around y3; each cap is cellRadius*cellPole tall. Colour comes from the
        // pole first, then the side, then the boundary.
        double theta1 = 0;
        if (disp.boundary.isActive() || disp.side1.isActive() || disp.pole1.isActive()) {
            FloatPolygon p = new FloatPolygon();
            for (int i = 0; i <= nsegments; i++) {
                p.addPoint((float)(x + cellRadius * Math.cos(theta1)), (float)(y2 - cellRadius * Math.sin(theta1) * cellPole));
                theta1 += dTheta;
            }
            PolygonRoi polar1 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.pole1.isActive()) {
                polar1.setStrokeColor(disp.pole1.color);
            } else if (disp.side1.isActive()) {
                polar1.setStrokeColor(disp.side1.color);
            } else {
                polar1.setStrokeColor(disp.boundary.color);
            }
            overlay.add(polar1);
        }
        double theta2 = Math.PI/2;
        if (disp.boundary.isActive() || disp.side2.isActive() || disp.pole1.isActive()) {
            FloatPolygon p = new FloatPolygon();
            for (int i = 0; i <= nsegments; i++) {
                p.addPoint((float)(x + cellRadius * Math.cos(theta2)), (float)(y2 - cellRadius * Math.sin(theta2) * cellPole));
                theta2 += dTheta;
            }
            PolygonRoi polar2 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.pole1.isActive()) {
                polar2.setStrokeColor(disp.pole1.color);
            } else if (disp.side2.isActive()) {
                polar2.setStrokeColor(disp.side2.color);
            } else {
                polar2.setStrokeColor(disp.boundary.color);
            }
            overlay.add(polar2);
        }
        double theta3 = 0;
        if (disp.boundary.isActive() || disp.side1.isActive() || disp.pole2.isActive()) {
            FloatPolygon p = new FloatPolygon();
            for (int i = 0; i <= nsegments; i++) {
                p.addPoint((float)(x + cellRadius * Math.cos(theta3)), (float)(y3 + cellRadius * Math.sin(theta3) * cellPole));
                theta3 += dTheta;
            }
            PolygonRoi polar3 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.pole2.isActive()) {
                polar3.setStrokeColor(disp.pole2.color);
            } else if (disp.side1.isActive()) {
                polar3.setStrokeColor(disp.side1.color);
            } else {
                polar3.setStrokeColor(disp.boundary.color);
            }
            overlay.add(polar3);
        }
        double theta4 = Math.PI/2;
        if (disp.boundary.isActive() || disp.side2.isActive() || disp.pole2.isActive()) {
            FloatPolygon p = new FloatPolygon();
            for (int i = 0; i <= nsegments; i++) {
                p.addPoint((float)(x + cellRadius * Math.cos(theta4)), (float)(y3 + cellRadius * Math.sin(theta4) * cellPole));
                theta4 += dTheta;
            }
            PolygonRoi polar4 = new PolygonRoi(p.duplicate(), PolygonRoi.POLYLINE);
            if (disp.pole2.isActive()) {
                polar4.setStrokeColor(disp.pole2.color);
            } else if (disp.side2.isActive()) {
                polar4.setStrokeColor(disp.side2.color);
            } else {
                polar4.setStrokeColor(disp.boundary.color);
            }
            overlay.add(polar4);
        }
        heatmap.setOverlay(overlay);
        return heatmap;
    }
    
    /**
     * Fills a disk of radius size with value 100 at the centre of an odd square of side 8*size+1
     * (41 for size 5), so the disk has an exact middle pixel and room to blur. The Gaussian sigma
     * equals size, with accuracy 0.01.
     */
    public static ImageProcessor getHeatMapSpot(int size) {
        GaussianBlur gb = new GaussianBlur();
        ShortProcessor ip = new ShortProcessor(size*8+1, size*8+1);
        ip.setColor(100);
        ip.fillOval(((ip.getWidth()-1)/2)-size, ((ip.getWidth()-1)/2)-size, size*2+1, size*2+1);
        gb.blurGaussian(ip, size, size, 0.01);
        return ip;
    }
    
    @Override
    public String getType() {
        return "result_heatmap";
    }
    
    @Override
    public String[][] getEditModel() {
        // Each row pairs a label with the current value, and setEditModel reads values in this
        // same row order, so both methods must change together. Pole and display flags are not
        // included.
        String[][] data = new String[10][2];
        data[0][0] = "Serie";
        data[1][0] = "Lut";
        data[2][0] = "Filter";
        data[3][0] = "Width";
        data[4][0] = "Height";
        data[5][0] = "Size";
        data[6][0] = "Distance";
        data[7][0] = "Montage";
        data[8][0] = "AbsX";
        data[9][0] = "AbsY";
        
        data[0][1] = series;
        data[1][1] = lut;
        data[2][1] = filter;
        data[3][1] = toString(cellWidth);
        data[4][1] = toString(cellHeight);
        data[5][1] = toString(spotSize);
        data[6][1] = toString(surroundingDistance);
        data[7][1] = toString(montage);
        data[8][1] = toString(absX);
        data[9][1] = toString(absY);
        return data;
    }
    
    @Override
    public void setEditModel(String[] values) {
        parameters.set("SERIE",         values[0]);
        parameters.set("LUT",           values[1]);
        parameters.set("FILTER",        values[2]);
        parameters.set("CELL_WIDTH",    values[3]);
        parameters.set("CELL_HEIGHT",   values[4]);
        parameters.set("SPOT_SIZE",     values[5]);
        parameters.set("DIST_FROM_CELL",values[6]);
        parameters.set("MONTAGE_MODE",  values[7]);
        // Booleans are stored as Boolean objects; every other value is stored as the edited string
        // and read back by set.
        parameters.set("ABSOLUTE_X",Boolean.valueOf(toBoolean(values[8])));
        parameters.set("ABSOLUTE_Y",Boolean.valueOf(toBoolean(values[9])));
        set(parameters);
    }


}
