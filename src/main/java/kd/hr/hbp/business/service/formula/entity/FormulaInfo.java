/*
 * Holds the outcome of parsing one formula: three forms of its code, its result item, and the
 * items, functions, data grades, base data and enums it depends on, keyed or identified by unique
 * code. The maps and sets are final and start empty, with no setters, so a parser fills them
 * through the getters, which return the live collections. LinkedHashMap and LinkedHashSet keep
 * codes in the order they were first added; putting an existing code again replaces the item but
 * keeps its position.
 */
package kd.hr.hbp.business.service.formula.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;

/**
 * 公式解析结果：执行代码、唯一编码公式、原始公式，以及公式依赖的计算元素、函数、数据分级等（键为唯一编码）
 *
 */
public class FormulaInfo {

    private String name;

    private String executeCode;

    private String originalCode;

    private String uniqueKeyCode;

    private ResultItem resultItem;

    /** 公式直接引用的计算元素 */
    private final Map<String, CalItem> calUniqueCodeKeyMap = new LinkedHashMap<>(16);

    /** 作为函数参数引用的计算元素 */
    private final Map<String, CalItem> calForFuncUniqueCodeKeyMap = new LinkedHashMap<>(16);

    /** 作为数据分级参数引用的计算元素 */
    private final Map<String, CalItem> calForDataGradeUniqueCodeKeyMap = new LinkedHashMap<>(16);

    /** 公式中声明的自定义变量 */
    private final Map<String, CalItem> calCustomItemMap = new LinkedHashMap<>(16);

    /** 输出（EXPORT）的计算元素 */
    private final Map<String, CalItem> outputCalItemMap = new LinkedHashMap<>(16);

    /** 输出（EXPORT）的自定义变量 */
    private final Map<String, CalItem> outputCustomCalItemMap = new LinkedHashMap<>(16);

    /** 公式中被赋值的计算元素 */
    private final Map<String, CalItem> calItemValueChangeMap = new LinkedHashMap<>(16);

    /**
     * These sets keep only codes; adding a code twice leaves a single entry in its first position.
     */
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);

    private final Set<String> dataGradeUniqueCodeSet = new LinkedHashSet<>(16);

    private final Set<String> baseDataUniqueCodeSet = new LinkedHashSet<>(16);

    private final Set<String> enumUniqueCodeSet = new LinkedHashSet<>(16);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public ResultItem getResultItem() {
        return resultItem;
    }

    public void setResultItem(ResultItem resultItem) {
        this.resultItem = resultItem;
    }

    /**
     * Returns the live map, so callers add entries here rather than through a setter.
     */
    public Map<String, CalItem> getCalUniqueCodeKeyMap() {
        return calUniqueCodeKeyMap;
    }

    public Map<String, CalItem> getCalForFuncUniqueCodeKeyMap() {
        return calForFuncUniqueCodeKeyMap;
    }

    public Map<String, CalItem> getCalForDataGradeUniqueCodeKeyMap() {
        return calForDataGradeUniqueCodeKeyMap;
    }

    public Map<String, CalItem> getCalCustomItemMap() {
        return calCustomItemMap;
    }

    /**
     * Key view of calCustomItemMap: it changes with that map, and removing a code from it also
     * removes the item.
     */
    public Set<String> getCalCustomUniqueCodeSet() {
        return calCustomItemMap.keySet();
    }

    public Map<String, CalItem> getOutputCalItemMap() {
        return outputCalItemMap;
    }

    public Map<String, CalItem> getOutputCustomCalItemMap() {
        return outputCustomCalItemMap;
    }

    public Map<String, CalItem> getCalItemValueChangeMap() {
        return calItemValueChangeMap;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getDataGradeUniqueCodeSet() {
        return dataGradeUniqueCodeSet;
    }

    public Set<String> getBaseDataUniqueCodeSet() {
        return baseDataUniqueCodeSet;
    }

    public Set<String> getEnumUniqueCodeSet() {
        return enumUniqueCodeSet;
    }
}
