/*
 * Pairs one group's record with its results keyed by unique code. The map is stored as given. On
 * failure it holds whatever had been converted before the error, and it is empty when a formula
 * failed.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.Map;

/**
 * 一组参数的计算结果：计算记录与各结果计算元素的结果（唯一编码 -> 结果）
 *
 */
public class CalResultDetailVO {

    private final CalRecordVO calRecord;

    private final Map<String, CalResultVO> sumResultMap;

    public CalResultDetailVO(CalRecordVO calRecord, Map<String, CalResultVO> sumResultMap) {
        this.calRecord = calRecord;
        this.sumResultMap = sumResultMap;
    }

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }
}
