package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * The rows of a result, each a map of column name to value (a number or text).
 */
public class ResultModel implements Serializable {

    private static final long serialVersionUID = 1L;
    // Antish names let a filter read columns whose names hold dots.
    private static final JexlEngine JEXL = new JexlBuilder().antish(true).create();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addRow(Map<String, Object> row) {
        rows.add(new HashMap<>(row));
    }

    /**
     * Keeps the rows whose filter is true (a blank filter keeps all) and groups them by their
     * value in column serie, in first-seen order; a blank serie or "*none*" gives one series.
     */
    public ResultData getResultData(String[] columns, String serie, String third, String filter) {
        JexlExpression expression = filter.trim().isEmpty() ? null : JEXL.createExpression(filter);
        boolean grouped = !serie.trim().isEmpty() && !serie.equals("*none*");
        Map<Object, List<Map<String, Object>>> series = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            if (expression != null) {
                MapContext context = new MapContext();
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    context.set(entry.getKey(), toNumber(entry.getValue()));
                }
                if (!Boolean.TRUE.equals(expression.evaluate(context))) {
                    continue;
                }
            }
            series.computeIfAbsent(grouped ? row.get(serie) : "", k -> new ArrayList<>()).add(row);
        }
        return new ResultData(columns, series);
    }

    /**
     * Text that reads as a number becomes that number; other values are returned as they are.
     */
    static Object toNumber(Object value) {
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException ex) {
                return value;
            }
        }
        return value;
    }
}
