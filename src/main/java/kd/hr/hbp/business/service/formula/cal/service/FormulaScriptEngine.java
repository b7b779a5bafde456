/*
 * Runs formula execute code as JEXL scripts whose one parameter, _v, is the caller's value map, so
 * reads and assignments through _v act on that map. A new FormulaContext per execution resolves
 * three namespaces. fc dispatches to Functions, which compiles each function expression once and
 * runs it in a nested context whose imports map simple class names to classes. dg always fails,
 * and fn offers like. One static engine serves all calls: its arithmetic turns numeric division
 * into decimal division and rejects zero divisors, and JEXL errors leave execute as
 * KDBizException.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

/**
 * 执行公式的执行代码（JEXL 脚本）：参数表 _v 既是取值来源也接收赋值；命名空间 fc 调用函数，dg 调用数据分级，fn 提供 LIKE；
 * 除法按十进制计算，除数为零报错；脚本只能使用 JEXL 受限权限允许的类
 *
 */
public final class FormulaScriptEngine {

    /**
     * Permissions start from JEXL's restricted set and add this package, so scripts may call the
     * public nested classes here. strict makes unknown variables and methods errors, silent(false)
     * makes errors throw, and safe(false) turns off null-safe navigation.
     */
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose(FormulaScriptEngine.class.getPackage().getName() + ".*"))
            .arithmetic(new FormulaArithmetic()).strict(true).silent(false).safe(false).create();

    private FormulaScriptEngine() {
    }

    /**
     * 执行
     *
     * @param executeCode 执行代码
     * @param values 参数表（唯一编码 -> 值），执行中的赋值写回其中
     * @param functions 可调用的函数
     * @throws KDBizException 执行出错，带出错原因
     */
    public static void execute(String executeCode, Map<String, Object> values, List<FunctionVO> functions) {
        try {
            // The script is compiled on every call. A fresh Functions instance per call means its
            // script cache lasts only this execution.
            ENGINE.createScript(executeCode, "_v").execute(new FormulaContext(new Functions(functions), null), values);
        } catch (JexlException exception) {
            // Prefers a cause that has a message, such as the zero-divisor ArithmeticException or
            // a KDBizException from a function call, so the user sees that text instead of JEXL's
            // wrapper message.
            Throwable cause = exception.getCause() != null && exception.getCause().getMessage() != null ? exception.getCause() : exception;
            throw new KDBizException(cause.getMessage());
        }
    }

    /**
     * 执行上下文：解析命名空间 fc、dg、fn 及函数引入的类
     */
    private static final class FormulaContext extends MapContext implements JexlContext.NamespaceResolver {

        private final Functions functions;

        private final Map<String, Object> imports;

        FormulaContext(Functions functions, Map<String, Object> imports) {
            this.functions = functions;
            this.imports = imports;
        }

        @Override
        public Object resolveNamespace(String name) {
            if ("fc".equals(name)) {
                return functions;
            }
            if ("dg".equals(name)) {
                return new DataGrades();
            }
            if ("fn".equals(name)) {
                return new Operators();
            }
            // Otherwise looks up function imports: "java.lang.Math" is registered as "Math", so
            // Math:abs(a) resolves to that class. The top-level context has no imports and gives
            // null.
            return imports == null ? null : imports.get(name);
        }
    }

    /**
     * 函数调用：按名称找到函数，编译其表达式后以实参执行
     */
    public static final class Functions {

        private final List<FunctionVO> functions;

        /**
         * Compiled function expressions by name; nested calls share them because each nested
         * context receives this same instance.
         */
        private final Map<String, JexlScript> scripts = new HashMap<>(16);

        Functions(List<FunctionVO> functions) {
            this.functions = functions;
        }

        /**
         * Takes the first FunctionVO with a matching name, so later duplicates are ignored, and a
         * missing name throws. When the compiled script declares parameters the argument count
         * must match: a two-parameter function called with three arguments fails with a message
         * naming 2.
         */
        public Object call(String name, Object... args) throws ClassNotFoundException {
            FunctionVO function = functions.stream().filter(item -> name.equals(item.getName())).findFirst()
                    .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("函数%s不存在。",
                            "FormulaScriptEngine_0", "hrmp-hbp-business"), name)));
            JexlScript script = scripts.get(name);
            if (script == null) {
                script = ENGINE.createScript(function.getFuncExp());
                scripts.put(name, script);
            }
            if (script.getParameters() != null && script.getParameters().length != args.length) {
                throw new KDBizException(String.format(ResManager.loadKDString("函数%1$s需要%2$s个参数。",
                        "FormulaScriptEngine_1", "hrmp-hbp-business"), name, script.getParameters().length));
            }
            Map<String, Object> imports = new HashMap<>(4);
            for (String importCode : function.getImportCodes()) {
                // Key is the text after the last dot, or the whole code if there is none; two
                // imports with the same simple name leave the later class. Classes are loaded on
                // every call.
                imports.put(importCode.substring(importCode.lastIndexOf('.') + 1), Class.forName(importCode));
            }
            return script.execute(new FormulaContext(this, imports), args);
        }
    }

    /**
     * 数据分级：只在薪酬等业务计算中取值，公式计算中不可调用
     */
    public static final class DataGrades {

        /**
         * Always throws, naming the unique code, whatever arguments are given.
         */
        public Object call(String uniqueCode, Object... args) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据分级%s不支持在此计算。",
                    "FormulaScriptEngine_2", "hrmp-hbp-business"), uniqueCode));
        }
    }

    /**
     * 公式运算符
     */
    public static final class Operators {

        /**
         * LIKE：% 匹配任意个字符，_ 匹配一个字符
         */
        public boolean like(Object value, Object pattern) {
            if (value == null || pattern == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            // % becomes .*, _ becomes ., and every other character is quoted so regex symbols
            // match literally; matches must cover the whole text. Pattern "A_%" matches "AB" and
            // "ABC" but not "A", and "a.c" does not match "abc".
            for (char ch : pattern.toString().toCharArray()) {
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
            return value.toString().matches(regex.toString());
        }
    }

    /**
     * 公式算术：除法按十进制（34位有效数字）计算
     */
    private static final class FormulaArithmetic extends JexlArithmetic {

        FormulaArithmetic() {
            // true selects strict arithmetic, where null operands are errors.
            super(true);
        }

        @Override
        public Object divide(Object left, Object right) {
            // Only Number pairs take this path; others use JEXL's own division. signum also
            // rejects 0.00. DECIMAL128 keeps 34 significant digits rounding HALF_EVEN, so 10/4
            // gives 2.5 instead of integer 2.
            if (left instanceof Number && right instanceof Number) {
                BigDecimal divisor = toBigDecimal(right);
                if (divisor.signum() == 0) {
                    throw new ArithmeticException(ResManager.loadKDString("除数不能为零。", "FormulaScriptEngine_3", "hrmp-hbp-business"));
                }
                return toBigDecimal(left).divide(divisor, MathContext.DECIMAL128);
            }
            return super.divide(left, right);
        }
    }
}
