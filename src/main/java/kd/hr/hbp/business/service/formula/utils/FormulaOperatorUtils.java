/*
 * Maps formula editor toolbar button keys to the text each button inserts into the expression.
 * Operators, the paired quotes and parentheses, and the comment markers are literal strings.
 * Several condition and loop keywords and all type keywords come from FormulaKeyEnum and
 * DataTypeEnum aliases, so changing an alias changes what its button inserts. The map is built
 * once at class load and never changes, and Guava's builder throws on a duplicate key, which would
 * fail class initialization.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;

/**
 * 公式编辑器工具栏按钮插入的文本
 *
 */
public final class FormulaOperatorUtils {

    /** 按钮标识与插入文本 */
    private static final Map<String, String> OPERATOR_MAP = ImmutableMap.<String, String>builder()
            // 运算符
            .put("oper_plus", "+")
            .put("oper_subtract", "-")
            .put("oper_multiply", "*")
            .put("oper_divide", "/")
            .put("oper_quot", "\"\"")
            .put("oper_point", ".")
            .put("oper_//", "//")
            .put("oper_long_annotation", "/**/")
            .put("oper_equal", "==")
            .put("oper_unequal", "!=")
            .put("oper_lt", "<")
            .put("oper_gt", ">")
            .put("oper_ltorequal", "<=")
            .put("oper_gtorequal", ">=")
            .put("oper_parentheses", "()")
            .put("oper_assign", "=")
            // 条件与循环
            .put("condition_if", FormulaKeyEnum.IF.getAlias())
            .put("condition_then", FormulaKeyEnum.THEN.getAlias())
            .put("condition_elseif", "ELSEIF")
            .put("condition_else", FormulaKeyEnum.ELSE.getAlias())
            .put("condition_endif", FormulaKeyEnum.ENDIF.getAlias())
            .put("condition_and", "AND")
            .put("condition_or", "OR")
            .put("condition_like", "LIKE")
            .put("condition_result", "RESULT")
            .put("condition_null", "NULL")
            .put("condition_exit", "EXIT")
            .put("condition_for", FormulaKeyEnum.FOR.getAlias())
            .put("condition_endfor", FormulaKeyEnum.ENDFOR.getAlias())
            .put("complex_while", "WHILE")
            .put("complex_while_end", "ENDWHILE")
            // 变量类型
            .put("type_text", DataTypeEnum.TEXT.getAlias())
            .put("type_int", DataTypeEnum.INT.getAlias())
            .put("type_num", DataTypeEnum.NUM.getAlias())
            .put("type_boolean", DataTypeEnum.BOOLEAN.getAlias())
            .put("type_date", DataTypeEnum.DATE.getAlias())
            .put("type_datetime", DataTypeEnum.DATETIME.getAlias())
            .put("type_object", DataTypeEnum.OBJECT.getAlias())
            .put("type_arr_number", DataTypeEnum.ARRAY_NUM.getAlias())
            .put("type_arr_text", DataTypeEnum.ARRAY_STRING.getAlias())
            .put("type_arr_boolean", DataTypeEnum.ARRAY_BOOLEAN.getAlias())
            .put("type_arr_int", DataTypeEnum.ARRAY_INT.getAlias())
            .put("type_arr_date", DataTypeEnum.ARRAY_DATE.getAlias())
            .put("type_arr_obj", DataTypeEnum.ARRAY_OBJECT.getAlias())
            // 调用与输出
            .put("invoke_length", ".length()")
            .put("op_export", "EXPORT")
            .build();

    private FormulaOperatorUtils() {
    }

    /**
     * 按钮插入的文本
     *
     * @param key 按钮标识
     * @return 文本，未知按钮为空串
     */
    public static String getOperatorValue(String key) {
        // An unknown key gives an empty string instead of null.
        return OPERATOR_MAP.getOrDefault(key, "");
    }
}
