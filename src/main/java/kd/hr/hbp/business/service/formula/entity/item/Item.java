/*
 * Common base bean for every formula element, keeping its id, uniqueCode, itemCategory and name.
 * FormulaReplaceHelper maps uniqueCode to the display text category[name], and
 * FormulaDataServiceHelper groups names by category for the editor, so category and name are what
 * the editor sees. Jackson ignores unknown properties, and the class is Serializable with a fixed
 * serialVersionUID.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 公式元素：函数、计算元素、数据取值项、结果项的公共信息
 * <p>
 * 公式中以“分类[名称]”引用元素，保存时换为唯一编码。
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 标识 */
    private String id;

    /** 唯一编码 */
    private String uniqueCode;

    /** 分类 */
    private String itemCategory;

    /** 名称 */
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
