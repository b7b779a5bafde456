/*
 * Immutable data for the FormulaEditDesc template, built from either a function or a data grade
 * result item. Both constructors copy the parameter list into a new list, so later changes to the
 * source list do not show. The return type is the data type's alias, null when the type is null.
 */
package kd.hr.hbp.business.service.formula.entity.freemarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 描述模板FormulaEditDesc的数据：名称、用法、参数、返回值、说明、示例
 *
 */
public class FormulaDescFreemarkerVO {

    private final String name;

    private final String fullName;

    private final List<ParamItem> params;

    private final String returnType;

    private final String description;

    private final String example;

    /**
     * 函数的描述
     *
     * @param functionItem 函数
     */
    public FormulaDescFreemarkerVO(FunctionItem functionItem) {
        this.name = functionItem.getName();
        this.fullName = functionItem.getFuncFullName();
        // A null parameter list becomes an empty list, so the template can iterate it without a
        // check.
        this.params = paramsOf(functionItem.getParams());
        this.returnType = aliasOf(functionItem.getDataType());
        this.description = functionItem.getFuncDescription();
        this.example = functionItem.getExample();
    }

    /**
     * 数据取值项取值结果的描述：参数、说明取所属数据取值项，用法为“分类[数据取值项]( , 取值结果)”
     *
     * @param dataGradeResultItem 取值结果，所属数据取值项不为空
     */
    public FormulaDescFreemarkerVO(DataGradeResultItem dataGradeResultItem) {
        DataGradeItem parentItem = dataGradeResultItem.getParentItem();
        this.name = dataGradeResultItem.getName();
        this.params = paramsOf(parentItem.getDataGradeParams());
        StringBuilder usage = new StringBuilder(dataGradeResultItem.getItemCategory()).append('[').append(parentItem.getName())
                .append("](");
        // One slot per parameter: category "X", parent "P", two parameters and name "R" give
        // "X[P]( , , R)"; no parameters give "X[P](, R)".
        for (int i = 0; i < params.size(); i++) {
            usage.append(i == 0 ? " " : ", ");
        }
        this.fullName = usage.append(", ").append(dataGradeResultItem.getName()).append(')').toString();
        // The result item's own type wins; the parent's type is used only when it has none.
        this.returnType = aliasOf(dataGradeResultItem.getDataType() != null ? dataGradeResultItem.getDataType()
                : parentItem.getDataType());
        this.description = parentItem.getDescription();
        // Data grade result items have no example.
        this.example = null;
    }

    private static List<ParamItem> paramsOf(List<ParamItem> params) {
        return params == null ? Collections.emptyList() : new ArrayList<>(params);
    }

    private static String aliasOf(DataTypeEnum dataType) {
        return dataType == null ? null : dataType.getAlias();
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public String getReturnType() {
        return returnType;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return example;
    }
}
