/*
 * Describes either a single function or a function group in the formula tree.
 * FormulaDataServiceHelper builds both kinds: groups have hasChild true and only id, number, name
 * and funcType filled. Functions also get parameters, a description and an example, and their
 * inherited dataType is the return type. funcFullName is the call text built from the name and the
 * comma-joined parameter names.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 函数：分类为FC，唯一编码为函数的标识；有下级的为函数分组
 * <p>
 * 数据类型（dataType）为函数的返回值类型。
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    /** 编码 */
    private String number;

    /** 函数分类编码 */
    private String funcType;

    /** 参数 */
    private List<ParamItem> params;

    /** 下级函数（分组的函数） */
    private List<FunctionItem> children;

    /** 示例 */
    private String example;

    /** 函数说明（展示在描述区域） */
    private String funcDescription;

    /** 函数全称：插入公式的调用文本 */
    private String funcFullName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFuncType() {
        return funcType;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }

    public List<FunctionItem> getChildren() {
        return children;
    }

    /**
     * FormulaDataServiceHelper.getFuncList never fills this; it returns groups and functions as
     * one flat list linked by parentId.
     */
    public void setChildren(List<FunctionItem> children) {
        this.children = children;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getFuncDescription() {
        return funcDescription;
    }

    public void setFuncDescription(String funcDescription) {
        this.funcDescription = funcDescription;
    }

    public String getFuncFullName() {
        return funcFullName;
    }

    public void setFuncFullName(String funcFullName) {
        this.funcFullName = funcFullName;
    }
}
