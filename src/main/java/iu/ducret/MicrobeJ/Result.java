package iu.ducret.MicrobeJ;

import java.io.Serializable;

/**
 * A result: its rows, held by a ResultModel, and the settings it was made with (may be null).
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;
    private final ResultModel model = new ResultModel();
    private final Property settings;

    public Result(Property settings) {
        this.settings = settings;
    }

    public ResultModel getModel() {
        return model;
    }

    public Property getSettings() {
        return settings;
    }
}
