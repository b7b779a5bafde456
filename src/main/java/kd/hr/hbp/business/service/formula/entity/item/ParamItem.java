/*
 * One parameter of a function or a data-grade item, holding a name, a data type and a description.
 * FormulaDataServiceHelper fills it from a function's parameter row, leaving dataType null when
 * the stored type text matches no DataTypeEnum alias, and joins the names into the function's call
 * text.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 参数：函数或数据取值项的一个参数
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 参数名 */
    private String name;

    /** 数据类型 */
    private DataTypeEnum dataType;

    /** 说明 */
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
