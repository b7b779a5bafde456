/*
 * A function that formulas call through the fc namespace: Functions.call finds it by name,
 * compiles funcExp once per execution, and loads each import code as a class. The simple name of
 * each loaded class serves as a namespace inside the expression.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 公式可调用的函数：名称、函数表达式（带参数的 JEXL 函数，如 function(a, b) { a &gt; b ? a : b }）
 * 和引入的类（函数表达式中以类的简单名称作命名空间调用其静态方法，如 Math:abs(a)）
 *
 */
public class FunctionVO {

    private String name;

    private String funcExp;

    private List<String> importCodes;

    /**
     * 由函数数据（hrcs_function：name、funcexp、分录 importentry 的 importcode）生成
     *
     * @param function 函数数据
     * @return 函数
     */
    public static FunctionVO getFunctionVO(DynamicObject function) {
        // Copies name and funcexp as read; an empty importentry gives an empty list.
        FunctionVO functionVO = new FunctionVO();
        functionVO.name = function.getString("name");
        functionVO.funcExp = function.getString("funcexp");
        DynamicObjectCollection imports = function.getDynamicObjectCollection("importentry");
        // Each code is loaded later with Class.forName and exposed under the text after its last
        // dot.
        functionVO.importCodes = imports.stream().map(row -> row.getString("importcode")).collect(Collectors.toList());
        return functionVO;
    }

    public String getName() {
        return name;
    }

    public String getFuncExp() {
        return funcExp;
    }

    public List<String> getImportCodes() {
        return importCodes;
    }
}
