/*
 * Describes one result item: calc reads the value under uniqueCode from the group's value map and
 * converts it by dataType and scale, and name appears in the not-a-number message.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 结果计算元素：计算结果按其数据类型、长度和精度取值
 *
 */
public class CalItemVO {

    private String id;

    private String name;

    private String uniqueCode;

    /**
     * When null, the value is returned unconverted.
     */
    private DataTypeEnum dataType;

    private Integer dataLength;

    /**
     * Used for NUM and MONEY only; null keeps full precision, otherwise HALF_UP, so 1.005 with
     * scale 2 gives 1.01.
     */
    private Integer scale;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Integer getDataLength() {
        return dataLength;
    }

    public void setDataLength(Integer dataLength) {
        this.dataLength = dataLength;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
