/*
 * Carries all input for one calc call: the formulas, the functions they may call, the result items
 * to read out, and the values of each parameter group. Every field starts as an empty collection,
 * so an unset field means nothing to run or read. Setters store the given reference without
 * copying.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 计算入参：要执行的公式、公式调用的函数、结果计算元素（唯一编码 -> 计算元素）与各组参数（参数组id -> 唯一编码 -> 值）
 *
 */
public class CalAllParamVO {

    /**
     * Run in list order for each group, each formula seeing values assigned by the ones before it.
     */
    private List<FormulaVO> formulaVOList = new ArrayList<>(0);

    private List<FunctionVO> functionVOList = new ArrayList<>(0);

    /**
     * calc iterates only the values and reads each item's own unique code.
     */
    private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(0);

    /**
     * calc copies each inner map before running, so these maps are not written to.
     */
    private Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>(0);

    public List<FormulaVO> getFormulaVOList() {
        return formulaVOList;
    }

    public void setFormulaVOList(List<FormulaVO> formulaVOList) {
        this.formulaVOList = formulaVOList;
    }

    public List<FunctionVO> getFunctionVOList() {
        return functionVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
        this.functionVOList = functionVOList;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }
}
