/*
 * Stand-in for the host platform's API (not the platform): how a form is shown.
 */
package kd.bos.form;

import java.util.Map;

/**
 * Holds how a form is shown; every field, including showType, stays null until a caller sets it.
 */
public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private FloatingDirection floatingDirection;
    private StyleCss inlineStyleCss;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public FloatingDirection getFloatingDirection() {
        return floatingDirection;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
