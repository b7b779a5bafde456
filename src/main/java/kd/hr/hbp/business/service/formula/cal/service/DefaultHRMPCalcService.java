/*
 * Runs a list of formulas against each parameter group and returns typed results keyed by group
 * id. For each group, calc copies the group's values and runs every formula in list order through
 * FormulaScriptEngine.execute on that one map, so a later formula sees values an earlier one
 * assigned. It then converts the value under each result item's unique code with convert. A
 * runtime failure ends only that group: its record is marked failed with the formula name, and the
 * next group still runs.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 公式计算服务：对每组参数依次执行各公式，按结果计算元素的数据类型取出结果；出错的参数组记下原因
 *
 */
public final class DefaultHRMPCalcService {

    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    private DefaultHRMPCalcService() {
    }

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    /**
     * 计算
     *
     * @param calAllParamVO 公式、函数、结果计算元素和各组参数
     * @param paramIds 要计算的参数组id
     * @return 参数组id -> 计算结果
     */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO calAllParamVO, List<String> paramIds) {
        // Insertion order follows paramIds; a repeated id is computed again and its later result
        // replaces the earlier one.
        Map<String, CalResultDetailVO> results = new LinkedHashMap<>(paramIds.size());
        for (String paramId : paramIds) {
            // Copying keeps script assignments out of the caller's group map; an unknown group id
            // runs the formulas on an empty map.
            Map<String, Object> values = new HashMap<>(calAllParamVO.getParamIdToParamMap().getOrDefault(paramId, new HashMap<>(0)));
            Map<String, CalResultVO> sumResultMap = new HashMap<>(16);
            // Names the formula being run for the error message; it is cleared before conversion,
            // so a conversion error reports an empty formula name.
            FormulaVO current = null;
            try {
                for (FormulaVO formula : calAllParamVO.getFormulaVOList()) {
                    current = formula;
                    FormulaScriptEngine.execute(formula.getExecuteCode(), values, calAllParamVO.getFunctionVOList());
                }
                current = null;
                // A unique code the formulas never set reads as null, which convert returns
                // unchanged.
                for (CalItemVO item : calAllParamVO.getUniqueCodeCalItemMap().values()) {
                    sumResultMap.put(item.getUniqueCode(), new CalResultVO(item.getUniqueCode(), convert(values.get(item.getUniqueCode()), item)));
                }
                results.put(paramId, new CalResultDetailVO(new CalRecordVO(true, null), sumResultMap));
            } catch (RuntimeException exception) {
                String name = current == null ? "" : current.getName();
                String msg = String.format(ResManager.loadKDString("公式%1$s计算失败：%2$s", "DefaultHRMPCalcService_0",
                        "hrmp-hbp-business"), name, exception.getMessage());
                results.put(paramId, new CalResultDetailVO(new CalRecordVO(false, msg), sumResultMap));
            }
        }
        return results;
    }

    /**
     * 按结果计算元素的数据类型取值：数值、金额按精度四舍五入，整数取整，文本取字符串
     */
    private static Object convert(Object value, CalItemVO item) {
        if (value == null || item.getDataType() == null) {
            return value;
        }
        // Numeric types need a Number; a String such as "12" is rejected, not parsed.
        if ((item.getDataType() == DataTypeEnum.NUM || item.getDataType() == DataTypeEnum.MONEY || item.getDataType() == DataTypeEnum.INT)
                && !(value instanceof Number)) {
            throw new KDBizException(String.format(ResManager.loadKDString("结果%1$s的值“%2$s”不是数值。",
                    "DefaultHRMPCalcService_1", "hrmp-hbp-business"), item.getName(), value));
        }
        switch (item.getDataType()) {
            case NUM:
            case MONEY:
                // Going through toString turns a Double 0.1 into 0.1, not its binary expansion;
                // with scale 2, 2.345 rounds HALF_UP to 2.35.
                BigDecimal decimal = new BigDecimal(value.toString());
                return item.getScale() == null ? decimal : decimal.setScale(item.getScale(), RoundingMode.HALF_UP);
            case INT:
                // Rounds HALF_UP, so 2.5 gives 3 and -2.5 gives -3; a value outside int range
                // makes intValueExact throw.
                return new BigDecimal(value.toString()).setScale(0, RoundingMode.HALF_UP).intValueExact();
            case TEXT:
                // A BigDecimal 10.500 becomes "10.5" and 100.00 becomes "100", since toPlainString
                // writes out the exponent that stripTrailingZeros can leave.
                return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
            default:
                return value;
        }
    }
}
