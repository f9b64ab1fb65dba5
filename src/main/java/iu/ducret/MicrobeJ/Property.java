package iu.ducret.MicrobeJ;

import java.util.HashMap;

/**
 * Settings by key. Values may be stored as text or as a Number or Boolean; a missing, blank or
 * unreadable value gives the caller's default.
 */
public class Property extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void set(String key, Object value) {
        put(key, value);
    }

    public String getS(String key, String def) {
        Object value = get(key);
        return value == null || value.toString().trim().isEmpty() ? def : value.toString();
    }

    public double getD(String key, double def) {
        Object value = ResultModel.toNumber(get(key));
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public int getI(String key, int def) {
        return (int) getD(key, def);
    }

    public boolean getB(String key, boolean def) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = getS(key, "").trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        return def;
    }

    /**
     * The Property stored under this key, or an empty one when there is none.
     */
    public Property getP(String key) {
        Object value = get(key);
        return value instanceof Property ? (Property) value : new Property();
    }
}
