package iu.ducret.MicrobeJ;

import java.util.List;
import java.util.Map;

/**
 * Rows of a result grouped into series, read as numbers column by column.
 */
public class ResultData {

    private final String[] columns;
    private final Map<Object, List<Map<String, Object>>> series;

    public ResultData(String[] columns, Map<Object, List<Map<String, Object>>> series) {
        this.columns = columns;
        this.series = series;
    }

    public int seriesCount() {
        return series.size();
    }

    public Object[] series() {
        return series.keySet().toArray();
    }

    /**
     * One array per column, in the order asked for, one entry per row of the series; a missing
     * or non-numeric value is NaN.
     */
    public double[][] getD(Object key) {
        List<Map<String, Object>> rows = series.get(key);
        double[][] values = new double[columns.length][rows.size()];
        for (int c = 0; c < columns.length; c++) {
            for (int i = 0; i < rows.size(); i++) {
                Object value = ResultModel.toNumber(rows.get(i).get(columns[c]));
                values[c][i] = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            }
        }
        return values;
    }
}
