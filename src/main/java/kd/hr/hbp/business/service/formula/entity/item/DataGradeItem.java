/*
 * Holds a data-grade node for the formula tree: on top of the inherited tree position and data
 * type it keeps a parameter list and a description, and Jackson skips unknown JSON properties when
 * reading it.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 数据取值项：按参数取值的项目，其下级为取值结果（DataGradeResultItem）
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataGradeItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    /** 取值参数 */
    private List<ParamItem> dataGradeParams;

    /** 说明 */
    private String description;

    public List<ParamItem> getDataGradeParams() {
        return dataGradeParams;
    }

    /**
     * The list reference is stored as given, so a null list stays null.
     */
    public void setDataGradeParams(List<ParamItem> dataGradeParams) {
        this.dataGradeParams = dataGradeParams;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
