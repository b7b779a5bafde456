/*
 * Control-flow keywords of the formula language, each with its exact text; FormulaSplitHelper adds
 * these aliases to its keyword set.
 */
package kd.hr.hbp.business.service.formula.enums;

/**
 * 公式关键字
 *
 */
public enum FormulaKeyEnum {

    IF("IF"),
    THEN("THEN"),
    ELSE("ELSE"),
    ENDIF("ENDIF"),
    FOR("FOR"),
    ENDFOR("ENDFOR");

    private final String alias;

    FormulaKeyEnum(String alias) {
        this.alias = alias;
    }

    /**
     * 关键字在公式中的文本
     */
    public String getAlias() {
        return alias;
    }
}
