/*
 * Converts function expressions between their display form, with fields written as [field name],
 * and their parsed form, with fields written as $field number$. parseFunctionExpr maps names to
 * numbers, checks enum comparisons and then JEXL syntax, and returns the parsed expression with
 * the fields it uses. replaceFieldName turns a parsed expression back into its display form.
 * preExecuteExpr runs a parsed expression through an execution service class loaded by name.
 * Errors are appended to the caller's StringBuilder, and null is returned.
 */
package kd.hr.hbp.business.service.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 函数表达式子页面服务。
 * 显示表达式中字段写作[字段名称]，解析后的表达式中写作$字段编码$，其余部分（运算符、函数、常量）按JEXL表达式语法书写
 *
 */
public class FunctionSubPageService {

    /** 显示表达式中的字段：[字段名称] */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("\\[([^\\[\\]]+)]");
    /** 解析表达式中的字段：$字段编码$ */
    private static final Pattern FIELD_NUMBER_PATTERN = Pattern.compile("\\$([^$]+)\\$");
    /** 字段与字符串常量的比较：[字段名称] == "值" */
    private static final Pattern FIELD_COMPARE_PATTERN = Pattern.compile("\\[([^\\[\\]]+)]\\s*[=!]=\\s*\"([^\"]*)\"");
    /**
     * The shared engine is used only to check syntax; expressions are never evaluated here.
     */
    private static final JexlEngine JEXL = new JexlBuilder().create();

    /**
     * 将显示表达式中的字段名称转换为字段编码并校验
     * @param errorMsg 错误信息，校验不通过时追加
     * @param expr 显示表达式
     * @param fieldsJson 字段名称与字段编码的映射（JSON）
     * @param baseDataMap key: $字段编码$, value: 基础资料编码
     * @param enumEntityNumMap key: $字段编码$, value: 枚举实体编码
     * @param enumItemMap key: 字段编码, value: 可选枚举值
     * @return 解析结果（expr: 解析后的表达式, fieldNumbers: 用到的字段编码, baseDataMap/enumEntityNumMap: 用到的字段的映射），校验不通过时为null
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldsJson,
            Map<String, String> baseDataMap, Map<String, String> enumEntityNumMap, Map<String, List<String>> enumItemMap) {
        // A null or blank expression is rejected before any parsing.
        if (HRStringUtils.isBlank(expr)) {
            errorMsg.append(ResManager.loadKDString("函数表达式不能为空。", "FunctionSubPageService_0", "hrmp-hbp-business"));
            return null;
        }
        // errorMsg may already hold text from the caller, so only text appended after this length
        // counts as an error from this call.
        int errorLength = errorMsg.length();
        // An empty fieldsJson gives an empty map, so every bracketed name is then reported as
        // missing.
        Map<String, String> nameToNumber = HRStringUtils.isEmpty(fieldsJson) ? Collections.emptyMap()
                : SerializationUtils.fromJsonString(fieldsJson, Map.class);
        Set<String> numbers = new LinkedHashSet<>();
        StringBuffer parsed = new StringBuffer();
        Matcher matcher = FIELD_NAME_PATTERN.matcher(expr);
        // Each [name] becomes $number$; for example "[Age] > 18" with {"Age":"age"} becomes "$age$
        // > 18". An unknown name is left as it is and reported, and the call then returns null.
        while (matcher.find()) {
            String number = nameToNumber.get(matcher.group(1));
            if (number == null) {
                errorMsg.append(String.format(ResManager.loadKDString("字段[%s]不存在。", "FunctionSubPageService_1",
                        "hrmp-hbp-business"), matcher.group(1)));
                continue;
            }
            numbers.add(number);
            // quoteReplacement is needed because '$' is special in replacement strings.
            matcher.appendReplacement(parsed, Matcher.quoteReplacement("$" + number + "$"));
        }
        matcher.appendTail(parsed);

        // 枚举字段只能与其可选枚举值比较
        Matcher compare = FIELD_COMPARE_PATTERN.matcher(expr);
        // Only a field on the left compared by == or != with a double-quoted literal is checked.
        // For example, [Status] == "X" is reported when the enum list for Status's number lacks
        // "X". Fields with no enum list, and every comparison when enumItemMap is null, are
        // skipped.
        while (compare.find() && enumItemMap != null) {
            List<String> items = enumItemMap.get(nameToNumber.get(compare.group(1)));
            if (items != null && !items.contains(compare.group(2))) {
                errorMsg.append(String.format(ResManager.loadKDString("字段[%1$s]没有枚举值“%2$s”。", "FunctionSubPageService_2",
                        "hrmp-hbp-business"), compare.group(1), compare.group(2)));
            }
        }
        // 字段与枚举值无误时再校验语法
        if (errorMsg.length() == errorLength) {
            try {
                // Each $number$ is replaced with the plain identifier "field" so that JEXL can
                // parse the text; this check runs only when no earlier errors were found.
                JEXL.createExpression(FIELD_NUMBER_PATTERN.matcher(parsed).replaceAll("field"));
            } catch (JexlException e) {
                errorMsg.append(ResManager.loadKDString("函数表达式语法错误。", "FunctionSubPageService_3", "hrmp-hbp-business"));
            }
        }
        // Any error appended by this call gives null instead of a partial result.
        if (errorMsg.length() > errorLength) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("expr", parsed.toString());
        // Field numbers are listed once each, in order of first appearance.
        result.put("fieldNumbers", new ArrayList<>(numbers));
        result.put("baseDataMap", usedFields(baseDataMap, numbers));
        result.put("enumEntityNumMap", usedFields(enumEntityNumMap, numbers));
        return result;
    }

    /**
     * 用类名指定的执行服务预执行表达式
     * @param expr 解析后的表达式
     * @param params 参数，key为字段编码
     * @param errorMsg 错误信息，无法执行时追加
     * @param serviceClassName 执行服务类名，须实现IFunctionExecuteService
     * @return 执行结果，无法执行时为null
     */
    public Object preExecuteExpr(String expr, Map<String, Object> params, StringBuilder errorMsg, String serviceClassName) {
        // An empty class name is reported before any class loading is tried.
        if (HRStringUtils.isEmpty(serviceClassName)) {
            errorMsg.append(ResManager.loadKDString("未设置函数执行服务。", "FunctionSubPageService_4", "hrmp-hbp-business"));
            return null;
        }
        IFunctionExecuteService service;
        try {
            // A new instance is created on each call through the no-arg constructor. A missing
            // class, a missing or inaccessible constructor, or a class that does not implement
            // IFunctionExecuteService is reported as an unavailable service.
            Object instance = Class.forName(serviceClassName).getDeclaredConstructor().newInstance();
            service = (IFunctionExecuteService) instance;
        } catch (ReflectiveOperationException | ClassCastException e) {
            errorMsg.append(String.format(ResManager.loadKDString("函数执行服务%s不可用。", "FunctionSubPageService_5",
                    "hrmp-hbp-business"), serviceClassName));
            return null;
        }
        try {
            // Runtime exceptions from the service become an error message carrying the exception's
            // message, and the result is null.
            return service.execute(expr, params);
        } catch (RuntimeException e) {
            errorMsg.append(String.format(ResManager.loadKDString("函数执行失败：%s", "FunctionSubPageService_6",
                    "hrmp-hbp-business"), e.getMessage()));
            return null;
        }
    }

    /**
     * 将表达式中的字段编码替换为字段名称，编码重复时采用先出现的字段，未知编码保持原样
     * @param expr 解析后的表达式
     * @param fields 字段（fieldName, fieldNumber）
     * @return 显示表达式
     */
    public String replaceFieldName(String expr, List<Map<String, Object>> fields) {
        // Null or empty expressions are returned unchanged, so fields is read only when there is
        // text to convert.
        if (HRStringUtils.isEmpty(expr)) {
            return expr;
        }
        Map<String, Object> numberToName = new HashMap<>(fields.size());
        // putIfAbsent keeps the first field for a repeated number.
        fields.forEach(field -> numberToName.putIfAbsent((String) field.get("fieldNumber"), field.get("fieldName")));
        StringBuffer display = new StringBuffer();
        Matcher matcher = FIELD_NUMBER_PATTERN.matcher(expr);
        while (matcher.find()) {
            Object name = numberToName.get(matcher.group(1));
            // Numbers with no known field keep their $number$ form; for example, with age mapped
            // to Age, "$age$ + $x$" becomes "[Age] + $x$".
            matcher.appendReplacement(display, Matcher.quoteReplacement(name == null ? matcher.group() : "[" + name + "]"));
        }
        matcher.appendTail(display);
        return display.toString();
    }

    /**
     * The keys of fieldMap are in the $number$ form, so each number is wrapped before lookup. Only
     * fields used in the expression and present in the map are kept; for example, numbers {age}
     * with a map holding $age$ and $dept$ keep only $age$.
     */
    private static Map<String, String> usedFields(Map<String, String> fieldMap, Set<String> numbers) {
        Map<String, String> used = new HashMap<>(numbers.size());
        for (String number : numbers) {
            String value = fieldMap.get("$" + number + "$");
            if (value != null) {
                used.put("$" + number + "$", value);
            }
        }
        return used;
    }
}
