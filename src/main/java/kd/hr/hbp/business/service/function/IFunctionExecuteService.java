package kd.hr.hbp.business.service.function;

import java.util.Map;

/**
 * 函数表达式执行服务，由使用函数表达式子页面的业务应用实现，按类名实例化
 *
 */
public interface IFunctionExecuteService {

    /**
     * 执行函数表达式
     * @param expr 表达式，字段以$字段编码$表示
     * @param params 参数，key为字段编码
     * @return 执行结果
     */
    Object execute(String expr, Map<String, Object> params);
}
