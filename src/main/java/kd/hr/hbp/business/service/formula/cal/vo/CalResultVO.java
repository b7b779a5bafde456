/*
 * Immutable pair of a result item's unique code and its converted value, which is null when the
 * formulas never set that code.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

/**
 * 一个计算元素的计算结果
 *
 */
public class CalResultVO {

    private final String uniqueCode;

    private final Object calResultValue;

    public CalResultVO(String uniqueCode, Object calResultValue) {
        this.uniqueCode = uniqueCode;
        this.calResultValue = calResultValue;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }
}
