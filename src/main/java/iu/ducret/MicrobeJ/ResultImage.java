package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * An image rendered from a result with its own copy of the parameters, which the edit model
 * shows as rows of name and text.
 */
public abstract class ResultImage implements Serializable {

    private static final long serialVersionUID = 1L;
    protected Result result;
    protected Property parameters;
    private String name;

    public ResultImage(Result result, Property parameters) {
        this.result = result;
        this.parameters = (Property) parameters.clone();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Result getResult() {
        return result;
    }

    public Property getParameters() {
        return parameters;
    }

    public abstract ResultImage duplicate();

    public abstract ListOfImage getImages();

    public abstract String getType();

    public abstract String[][] getEditModel();

    public abstract void setEditModel(String[] values);

    protected static String toString(int value) {
        return Integer.toString(value);
    }

    protected static String toString(boolean value) {
        return Boolean.toString(value);
    }

    protected static boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }
}
