/*
 * Recursive-descent translator that turns split formula nodes into script text, reading and
 * writing values through the parameter table _v. While parsing, it fills a FormulaInfo with what
 * the formula reads, writes, exports and calls. translate resets the per-formula state, parses the
 * filtered tokens with block, then rebuilds the unique-code formula from all original nodes,
 * swapping each node recorded in itemCodes for its unique code. The cursor, the loop stacks and
 * argumentOf are instance fields shared by every parse method, so an instance handles one formula
 * at a time.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode.NodeType;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;

/**
 * 公式翻译：按公式语法逐句解析拆分后的节点，生成执行代码（JEXL 脚本，取值和赋值都经参数表 _v，
 * 函数经命名空间 fc、数据分级经 dg、LIKE 经 fn）并记下公式依赖的计算元素、函数、数据分级和自定义变量
 *
 * <pre>
 * 语句：IF 条件 THEN … [ELSEIF 条件 THEN …] [ELSE …] ENDIF | FOR 数组元素 THEN … ENDFOR | WHILE 条件 THEN … ENDWHILE
 *      | 类型 变量 [= 表达式] | [EXPORT] 元素或变量 [= 表达式] | RESULT = 表达式 | EXIT | 表达式（作为公式结果）
 * 表达式：OR、AND、NOT、比较（= == != &lt;&gt; &lt; &gt; &lt;= &gt;= LIKE）、+ - * / %、括号、x.length()、数字、字符串、TRUE、FALSE、NULL、
 *        分类[名称]、FC[函数名](参数, …)、DG[数据分级名](参数, …)、函数名(参数, …)、变量
 * </pre>
 */
public final class FormulaTranslator {

    /** 函数分类 */
    public static final String FUNCTION_CATEGORY = "FC";

    /** 数据分级分类 */
    public static final String DATA_GRADE_CATEGORY = "DG";

    /** 自定义变量分类 */
    public static final String CUSTOM_CATEGORY = "CUST";

    /** 没有结果项时公式结果在参数表中的键 */
    public static final String RESULT_KEY = "RESULT";

    /**
     * Keyed as category plus "[name]", e.g. "X[Base]", so equal names in different categories stay
     * apart.
     */
    private final Map<String, CalItem> calItems = new HashMap<>(16);

    /**
     * Functions and data grades are keyed by bare name, because FC[...] and DG[...] tokens carry
     * only the name.
     */
    private final Map<String, Item> functions = new HashMap<>(16);

    private final Map<String, Item> dataGrades = new HashMap<>(16);

    private final ResultItem resultItem;

    /**
     * May be null; when set, bare identifiers in it resolve to _v entries under their own name.
     */
    private final Set<String> paramNames;

    /**
     * Variables declared in the current formula, by name; cleared at each translate, so
     * declarations from an earlier formula are not visible.
     */
    private final Map<String, CalItem> customItems = new HashMap<>(16);

    /**
     * Identity-keyed, so each node object maps to the unique code it resolved to, even when two
     * nodes have the same text. It is read when the unique-code formula is built.
     */
    private final Map<OriginalNode, String> itemCodes = new IdentityHashMap<>(16);

    /**
     * Works in parallel with loopVars: the arrays walked by the enclosing FOR statements and their
     * loop variable names, innermost at the head. The two are pushed and popped together.
     */
    private final Deque<CalItem> loopItems = new ArrayDeque<>(4);

    private final Deque<String> loopVars = new ArrayDeque<>(4);

    /** 当前所在的调用参数：null 公式本身，FC 函数参数，DG 数据分级参数 */
    private String argumentOf;

    /**
     * Tokens without blanks, newlines or comments; pos is the index of the next unread token, and
     * every parse method advances it.
     */
    private List<OriginalNode> tokens;

    private int pos;

    /**
     * Result of the translate call in progress, filled while parsing.
     */
    private FormulaInfo info;

    /**
     * @param calItems 可引用的计算元素
     * @param functionItems 可调用的函数
     * @param dataGradeItems 可引用的数据分级
     * @param resultItem 结果项，可为空
     * @param paramNames 可直接按名称引用的参数（函数表达式用），可为空
     */
    public FormulaTranslator(Collection<CalItem> calItems, Collection<FunctionItem> functionItems,
            Collection<DataGradeItem> dataGradeItems, ResultItem resultItem, Set<String> paramNames) {
        // putIfAbsent keeps the first item when two items share a key.
        calItems.forEach(item -> this.calItems.putIfAbsent(item.getItemCategory() + "[" + item.getName() + "]", item));
        functionItems.forEach(item -> this.functions.putIfAbsent(item.getName(), item));
        dataGradeItems.forEach(item -> this.dataGrades.putIfAbsent(item.getName(), item));
        this.resultItem = resultItem;
        this.paramNames = paramNames;
    }

    /**
     * 翻译公式
     *
     * @param nodes 拆分后的节点
     * @return 解析结果：执行代码、唯一编码公式、原始公式与依赖
     */
    public FormulaInfo translate(List<OriginalNode> nodes) {
        info = new FormulaInfo();
        info.setResultItem(resultItem);
        customItems.clear();
        // Only meaningful tokens are parsed; the full node list is still used below for the
        // original and unique-code texts.
        tokens = nodes.stream().filter(node -> node.getType() != NodeType.BLANK && node.getType() != NodeType.NEWLINE
                && node.getType() != NodeType.COMMENT).collect(Collectors.toList());
        pos = 0;
        // With no terminators, block reads to the end or stops at a stray closing keyword.
        info.setExecuteCode(block());
        // Leftover tokens mean a closer with no opener, e.g. a lone ENDIF, which is reported at
        // that token.
        if (pos < tokens.size()) {
            throw syntaxError();
        }
        info.setOriginalCode(FormulaReplaceHelper.transfer(nodes, new HashMap<>(0)).trim());
        Map<String, String> codes = new HashMap<>(16);
        StringBuilder uniqueKeyCode = new StringBuilder();
        // Walks the unfiltered nodes so spacing and comments survive. A resolved node becomes
        // category[uniqueCode], and a function called by bare name gets the FC category, e.g. a
        // call resolved to unique code U becomes FC[U](…).
        for (OriginalNode node : nodes) {
            String code = itemCodes.get(node);
            uniqueKeyCode.append(code == null ? node.getText()
                    : (node.getType() == NodeType.IDENTIFIER ? FUNCTION_CATEGORY : node.getCategory()) + "[" + code + "]");
        }
        info.setUniqueKeyCode(uniqueKeyCode.toString().trim());
        return info;
    }

    /**
     * Parses statements until the input ends or the next token is a terminator, which is left for
     * the caller to consume; semicolons act only as separators. Running out of input inside a
     * terminated block reports the last terminator, e.g. ENDIF, as missing. Each statement ends
     * with ";\n", and an empty block gives an empty string.
     */
    private String block(String... terminators) {
        List<String> statements = new ArrayList<>(8);
        while (pos < tokens.size() && Arrays.stream(terminators).noneMatch(peek()::is)) {
            if (peek().is(";")) {
                pos++;
            } else {
                statements.add(statement());
            }
        }
        if (pos >= tokens.size() && terminators.length > 0) {
            throw error("公式语法不正确：缺少%s。", "FormulaTranslator_1", terminators[terminators.length - 1]);
        }
        return statements.stream().map(statement -> statement + ";\n").collect(Collectors.joining());
    }

    private String statement() {
        // Dispatches on the first token: control keywords, EXIT, RESULT =, a type keyword for a
        // declaration, then an assignment or a bare expression.
        OriginalNode token = next();
        if (token.is("IF")) {
            StringBuilder code = new StringBuilder("if (").append(condition()).append(") {\n")
                    .append(block("ELSEIF", "ELSE", "ENDIF")).append('}');
            // ELSEIF branches become "else if"; each branch block stops at the next ELSEIF, ELSE
            // or ENDIF.
            while (accept("ELSEIF")) {
                code.append(" else if (").append(condition()).append(") {\n").append(block("ELSEIF", "ELSE", "ENDIF")).append('}');
            }
            if (accept("ELSE")) {
                code.append(" else {\n").append(block("ENDIF")).append('}');
            }
            expect("ENDIF");
            return code.toString();
        }
        if (token.is("WHILE")) {
            String code = "while (" + condition() + ") {\n" + block("ENDWHILE") + "}";
            expect("ENDWHILE");
            return code;
        }
        if (token.is("FOR")) {
            return forLoop();
        }
        if (token.is("EXIT")) {
            return "return null";
        }
        if (token.is("RESULT")) {
            expect("=");
            return resultAssign();
        }
        // A keyword matching a DataTypeEnum name in any case starts a declaration, e.g. "int n =
        // 3".
        if (token.getType() == NodeType.KEYWORD && isDataType(token.getText())) {
            return declare(DataTypeEnum.valueOf(token.getText().toUpperCase(Locale.ROOT)));
        }
        boolean export = token.is("EXPORT");
        OriginalNode target = export ? next() : token;
        // At statement level, "=" after the first token means assignment. Inside expressions it is
        // handled by comparison, so "IF x = 1 THEN" is a test.
        if (export || pos < tokens.size() && peek().is("=")) {
            return assign(target, export);
        }
        // Steps back so the first token is reread as part of an expression whose value becomes the
        // result. Without a result item, "a + b" emits "_v['RESULT'] = (… + …)".
        pos--;
        return resultAssign();
    }

    private String forLoop() {
        OriginalNode token = next();
        CalItem array = token.getType() == NodeType.ITEM ? calItem(token) : null;
        // The token after FOR must resolve to a calc item whose data type name starts with ARRAY_.
        if (array == null || !array.getDataType().name().startsWith("ARRAY_")) {
            throw error("公式语法不正确：FOR 之后应为数组计算元素，而不是“%s”。", "FormulaTranslator_2", token.getText());
        }
        depend(array);
        // Computed before the push, so the array itself resolves against the outer loops only,
        // e.g. as an array field of an outer loop's row.
        String arrayValue = valueOf(array, token);
        // Loop variables are numbered by depth: _r1 is the outermost, _r2 a FOR nested inside it.
        String var = "_r" + (loopVars.size() + 1);
        expect("THEN");
        loopItems.push(array);
        loopVars.push(var);
        // The body is parsed while the array is on the stacks, so valueOf maps references to the
        // array and to its row fields onto the loop variable.
        String body = block("ENDFOR");
        loopItems.pop();
        loopVars.pop();
        expect("ENDFOR");
        return "for (var " + var + " : " + arrayValue + ") {\n" + body + "}";
    }

    private String declare(DataTypeEnum dataType) {
        OriginalNode name = next();
        // The name must be a bare identifier that is not yet declared in this formula.
        if (name.getType() != NodeType.IDENTIFIER || customItems.containsKey(name.getText())) {
            throw error("公式语法不正确：变量“%s”不能声明。", "FormulaTranslator_3", name.getText());
        }
        CalItem custom = new CalItem();
        // Id and unique code are CUST$ plus the name, so "int n = 3" emits "_v['CUST$n'] = 3";
        // without an initializer the variable is set to null.
        custom.setId(CUSTOM_CATEGORY + "$" + name.getText());
        custom.setUniqueCode(custom.getId());
        custom.setItemCategory(CUSTOM_CATEGORY);
        custom.setName(name.getText());
        custom.setDataType(dataType);
        customItems.put(name.getText(), custom);
        info.getCalCustomItemMap().put(custom.getUniqueCode(), custom);
        return "_v['" + custom.getUniqueCode() + "'] = " + (accept("=") ? expression() : "null");
    }

    private String assign(OriginalNode target, boolean export) {
        String targetCode;
        // A target matching the result item's category[name] writes the result's _v entry.
        if (target.getType() == NodeType.ITEM && resultItem != null
                && (resultItem.getItemCategory() + "[" + resultItem.getName() + "]").equals(target.getCategory() + "[" + target.getContent() + "]")) {
            itemCodes.put(target, resultItem.getUniqueCode());
            targetCode = "_v['" + resultItem.getUniqueCode() + "']";
        } else if (target.getType() == NodeType.ITEM) {
            // A calc item target uses the same access code as a read, so inside FOR it writes the
            // loop variable or row field. It is recorded in the output map when exported and in
            // the value-change map otherwise, not as a read dependency.
            CalItem item = requireCalItem(target);
            targetCode = valueOf(item, target);
            (export ? info.getOutputCalItemMap() : info.getCalItemValueChangeMap()).put(item.getUniqueCode(), item);
        } else if (target.getType() == NodeType.IDENTIFIER && customItems.containsKey(target.getText())) {
            CalItem custom = customItems.get(target.getText());
            targetCode = "_v['" + custom.getUniqueCode() + "']";
            // Custom variables are recorded only when exported.
            if (export) {
                info.getOutputCustomCalItemMap().put(custom.getUniqueCode(), custom);
            }
        } else {
            throw target.getType() == NodeType.IDENTIFIER
                    ? error("公式中的变量“%s”没有声明。", "FormulaTranslator_4", target.getText()) : syntaxError(target);
        }
        // EXPORT without "=" only marks the target, and the statement is just the bare access
        // code.
        if (export && (pos >= tokens.size() || !peek().is("="))) {
            return targetCode;
        }
        expect("=");
        return targetCode + " = " + expression();
    }

    private String resultAssign() {
        // Without a result item, the value goes to the RESULT key.
        String key = resultItem == null ? RESULT_KEY : resultItem.getUniqueCode();
        return "_v['" + key + "'] = " + expression();
    }

    private String condition() {
        String condition = expression();
        expect("THEN");
        return condition;
    }

    /**
     * Precedence from lowest: OR, AND, NOT, comparison, + -, * / %, unary, primary. Every binary
     * operation is wrapped in parentheses, so "a - b - c" becomes "((a - b) - c)".
     */
    private String expression() {
        String left = and();
        while (accept("OR")) {
            left = "(" + left + " || " + and() + ")";
        }
        return left;
    }

    private String and() {
        String left = not();
        while (accept("AND")) {
            left = "(" + left + " && " + not() + ")";
        }
        return left;
    }

    private String not() {
        // NOT recurses on itself, so "NOT NOT x" gives "!(!(x))".
        return accept("NOT") ? "!(" + not() + ")" : comparison();
    }

    private String comparison() {
        String left = additive();
        // At most one comparison is consumed here; a following comparison operator is left for the
        // caller.
        if (pos >= tokens.size()) {
            return left;
        }
        OriginalNode token = peek();
        if (token.is("LIKE")) {
            pos++;
            // LIKE becomes a call in the fn namespace with both operands as arguments.
            return "fn:like(" + left + ", " + additive() + ")";
        }
        String operator = COMPARISONS.get(token.getText());
        // The token must be an operator listed in COMPARISONS; anything else ends the expression
        // at this point.
        if (token.getType() != NodeType.OPERATOR || operator == null) {
            return left;
        }
        pos++;
        return "(" + left + " " + operator + " " + additive() + ")";
    }

    /**
     * Maps formula comparison operators to script ones: "=" and "==" give "==", while "!=" and
     * "<>" give "!=".
     */
    private static final Map<String, String> COMPARISONS = new HashMap<>(16);

    static {
        COMPARISONS.put("=", "==");
        COMPARISONS.put("==", "==");
        COMPARISONS.put("!=", "!=");
        COMPARISONS.put("<>", "!=");
        COMPARISONS.put("<", "<");
        COMPARISONS.put(">", ">");
        COMPARISONS.put("<=", "<=");
        COMPARISONS.put(">=", ">=");
    }

    private String additive() {
        String left = multiplicative();
        while (pos < tokens.size() && (peek().is("+") || peek().is("-"))) {
            // The operator text is copied as written; left-to-right grouping comes from the loop.
            left = "(" + left + " " + next().getText() + " " + multiplicative() + ")";
        }
        return left;
    }

    private String multiplicative() {
        String left = unary();
        while (pos < tokens.size() && (peek().is("*") || peek().is("/") || peek().is("%"))) {
            left = "(" + left + " " + next().getText() + " " + unary() + ")";
        }
        return left;
    }

    private String unary() {
        // "-x" becomes "(-x)", and a leading "+" is dropped.
        if (accept("-")) {
            return "(-" + unary() + ")";
        }
        if (accept("+")) {
            return unary();
        }
        String operand = primary();
        // 取长度：x.length()
        while (accept(".")) {
            OriginalNode method = next();
            if (!"length".equalsIgnoreCase(method.getText())) {
                throw syntaxError(method);
            }
            expect("(");
            expect(")");
            operand = "size(" + operand + ")";
        }
        return operand;
    }

    private String primary() {
        OriginalNode token = next();
        switch (token.getType()) {
            case NUMBER:
                // Decimal literals get the JEXL BigDecimal suffix B, e.g. 1.5 becomes 1.5B;
                // integers stay as written.
                return token.getText().contains(".") ? token.getText() + "B" : token.getText();
            case STRING:
                return string(token.getText());
            case ITEM:
                return item(token);
            case IDENTIFIER:
                return identifier(token);
            default:
                break;
        }
        if (token.is("(")) {
            String inner = expression();
            expect(")");
            return "(" + inner + ")";
        }
        // These literals are lowercased for the script.
        if (token.is("TRUE") || token.is("FALSE") || token.is("NULL")) {
            return token.getText().toLowerCase(Locale.ROOT);
        }
        throw syntaxError(token);
    }

    private String item(OriginalNode token) {
        // FC[name] and DG[name] become calls looked up by bare name; any other category is read as
        // a calc item.
        if (FUNCTION_CATEGORY.equals(token.getCategory())) {
            return call("fc", functions.get(token.getContent()), token, info.getFcUniqueCodeSet());
        }
        if (DATA_GRADE_CATEGORY.equals(token.getCategory())) {
            return call("dg", dataGrades.get(token.getContent()), token, info.getDataGradeUniqueCodeSet());
        }
        CalItem item = requireCalItem(token);
        depend(item);
        return valueOf(item, token);
    }

    /**
     * 记下引用的计算元素：按所在位置记入公式、函数参数或数据分级参数的依赖，基础资料和枚举另记
     */
    private void depend(CalItem item) {
        // argumentOf picks the map: formula body, FC arguments or DG arguments, so in
        // "FC[Max](X[a])" X[a] counts as a function argument. Base-data items and enum items are
        // also added to their own sets.
        Map<String, CalItem> dependencies = argumentOf == null ? info.getCalUniqueCodeKeyMap()
                : FUNCTION_CATEGORY.equals(argumentOf) ? info.getCalForFuncUniqueCodeKeyMap() : info.getCalForDataGradeUniqueCodeKeyMap();
        dependencies.put(item.getUniqueCode(), item);
        if (item.getDataType() == DataTypeEnum.BASE) {
            info.getBaseDataUniqueCodeSet().add(item.getUniqueCode());
        }
        if (item.getItemType() == CalItemTypeEnum.ENUM) {
            info.getEnumUniqueCodeSet().add(item.getUniqueCode());
        }
    }

    private String identifier(OriginalNode token) {
        // A name followed by "(" is always a function call, even if a variable has that name.
        // Otherwise declared variables are checked before the allowed parameter names.
        if (pos < tokens.size() && peek().is("(")) {
            return call("fc", functions.get(token.getText()), token, info.getFcUniqueCodeSet());
        }
        if (customItems.containsKey(token.getText())) {
            return "_v['" + customItems.get(token.getText()).getUniqueCode() + "']";
        }
        if (paramNames != null && paramNames.contains(token.getText())) {
            return "_v['" + token.getText() + "']";
        }
        throw error("公式中的变量“%s”没有声明。", "FormulaTranslator_4", token.getText());
    }

    private String call(String namespace, Item callee, OriginalNode token, Set<String> dependencies) {
        if (callee == null) {
            throw error("公式中引用的%s不存在。", "FormulaTranslator_5", token.getText());
        }
        // Records the callee's unique code, both for the unique-code formula and in the caller's
        // dependency set.
        itemCodes.put(token, callee.getUniqueCode());
        dependencies.add(callee.getUniqueCode());
        // argumentOf is saved and restored around the arguments, so nested calls attribute reads
        // to the innermost call, and the outer context applies again afterwards.
        String outer = argumentOf;
        argumentOf = "fc".equals(namespace) ? FUNCTION_CATEGORY : DATA_GRADE_CATEGORY;
        StringBuilder code = new StringBuilder(namespace).append(":call(")
                .append(string("'" + ("fc".equals(namespace) ? callee.getName() : callee.getUniqueCode()) + "'"));
        expect("(");
        if (!accept(")")) {
            do {
                code.append(", ").append(expression());
            } while (accept(","));
            expect(")");
        }
        argumentOf = outer;
        return code.append(')').toString();
    }

    /**
     * 计算元素的取值代码：所在 FOR 正遍历的数组取当前元素，其行字段取当前行的字段，其余取参数表
     */
    private String valueOf(CalItem item, OriginalNode token) {
        itemCodes.put(token, item.getUniqueCode());
        // Copying the deques lists them innermost first, so the nearest enclosing loop wins.
        List<CalItem> loops = new ArrayList<>(loopItems);
        List<String> vars = new ArrayList<>(loopVars);
        for (int index = 0; index < loops.size(); index++) {
            // The array being walked reads as its loop variable, and an item whose parent is that
            // array reads as the current row's field. E.g. array id 7 walked as _r1 with child
            // field "amt" gives "_r1['amt']".
            if (loops.get(index).getUniqueCode().equals(item.getUniqueCode())) {
                return vars.get(index);
            }
            if (Objects.equals(loops.get(index).getId(), item.getParentId())) {
                return vars.get(index) + "['" + item.getFieldNum() + "']";
            }
        }
        // Outside a FOR over their array, fields whose parent is an ARRAY_DYNAMIC are rejected.
        if (item.getParentDataType() == DataTypeEnum.ARRAY_DYNAMIC) {
            throw error("公式中的%s只能在遍历其所在数组的 FOR 中引用。", "FormulaTranslator_6", token.getText());
        }
        return "_v['" + item.getUniqueCode() + "']";
    }

    private CalItem calItem(OriginalNode token) {
        // Uses the same "category[name]" key form as the constructor.
        return calItems.get(token.getCategory() + "[" + token.getContent() + "]");
    }

    private CalItem requireCalItem(OriginalNode token) {
        CalItem item = calItem(token);
        if (item == null) {
            throw error("公式中引用的%s不存在。", "FormulaTranslator_5", token.getText());
        }
        return item;
    }

    private static boolean isDataType(String word) {
        return Arrays.stream(DataTypeEnum.values()).anyMatch(type -> type.name().equalsIgnoreCase(word));
    }

    private static String string(String literal) {
        // Drops the outer quote characters and unescapes every backslash pair, then re-escapes
        // backslashes and single quotes inside single quotes. So "a\"b" becomes 'a"b', and 'a\'b'
        // stays 'a\'b'. The literal must have at least two characters.
        String inner = literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
        return "'" + inner.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private OriginalNode peek() {
        // Has no bounds check; callers test pos against the size first.
        return tokens.get(pos);
    }

    private OriginalNode next() {
        // Reaching the end where a token is required means the formula is incomplete.
        if (pos >= tokens.size()) {
            throw error("公式语法不正确：公式不完整。", "FormulaTranslator_7");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String value) {
        if (pos < tokens.size() && peek().is(value)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String value) {
        // End of input reports the expected token as missing; a different token is a syntax error
        // at that token.
        if (pos >= tokens.size()) {
            throw error("公式语法不正确：缺少%s。", "FormulaTranslator_1", value);
        }
        if (!accept(value)) {
            throw syntaxError(peek());
        }
    }

    private KDBizException syntaxError() {
        // Uses peek, so it is valid only while a token remains, as at the end-of-parse check in
        // translate.
        return syntaxError(peek());
    }

    private static KDBizException syntaxError(OriginalNode token) {
        return error("公式语法不正确：“%s”处有错误。", "FormulaTranslator_0", token.getText());
    }

    private static KDBizException error(String text, String id, Object... args) {
        // Loads the message by resource id and fills its %s placeholders with args.
        return new KDBizException(String.format(ResManager.loadKDString(text, id, "hrmp-hbp-business"), args));
    }
}
