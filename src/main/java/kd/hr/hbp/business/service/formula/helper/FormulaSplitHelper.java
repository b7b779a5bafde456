/*
 * Tokenizes formula text in one left-to-right pass, choosing each token's kind by its first
 * character: newline, other whitespace, line or block comment, quoted string, number, word or
 * operator. A word directly followed by a bracket and allowed by the category set becomes a
 * reference node; other words are keywords or identifiers. The node texts joined in order
 * reproduce the input, which FormulaReplaceHelper depends on when it rebuilds text. An unclosed
 * comment, string or bracket, or an unknown character, raises a localized business exception.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode.NodeType;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;

/**
 * 公式原文拆分：把公式文本按原样拆成节点（引用、关键字、变量、数字、字符串、运算符、注释、空白、换行），
 * 各节点原文依次相连即为原公式
 *
 */
public class FormulaSplitHelper {

    /**
     * 公式关键字（大写）：条件、循环、逻辑、常量和语句关键字，以及声明自定义变量用的数据类型名
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.THEN.getAlias(), FormulaKeyEnum.ELSE.getAlias(),
            FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.FOR.getAlias(), FormulaKeyEnum.ENDFOR.getAlias(),
            "ELSEIF", "WHILE", "ENDWHILE", "AND", "OR", "NOT", "LIKE", "NULL", "TRUE", "FALSE", "EXIT", "EXPORT",
            "RESULT"));

    static {
        // Every DataTypeEnum constant name also counts as a keyword, so a word like TEXT or INT is
        // never an identifier; this block must stay after the KEYWORDS declaration, since static
        // initializers run in source order.
        for (DataTypeEnum dataType : DataTypeEnum.values()) {
            KEYWORDS.add(dataType.name());
        }
    }

    /**
     * Order matters: two-character operators come first so <= is matched before < and == before =,
     * because findFirst takes the first match.
     */
    private static final String[] OPERATORS = {"==", "!=", "<>", "<=", ">=", "+", "-", "*", "/", "%", "(", ")", ",",
        "=", "<", ">", ";", "."};

    /**
     * 拆分公式
     *
     * @param exp 公式文本（显示名称或唯一编码形式）
     * @param categories 可引用的分类；为 null 时任何“名称[”都按引用处理
     * @return 节点列表；文本为空时为空列表
     */
    public List<OriginalNode> getOriginalNodes(String exp, Set<String> categories) {
        List<OriginalNode> nodes = new ArrayList<>(16);
        // null yields an empty list, and so does an empty string, since the loop never runs.
        if (exp == null) {
            return nodes;
        }
        int pos = 0;
        int length = exp.length();
        while (pos < length) {
            char ch = exp.charAt(pos);
            int end;
            // Each newline is its own node and is kept out of BLANK runs, so the line structure
            // survives.
            if (ch == '\n') {
                nodes.add(new OriginalNode(NodeType.NEWLINE, "\n"));
                pos++;
                continue;
            }
            if (Character.isWhitespace(ch)) {
                end = pos;
                while (end < length && exp.charAt(end) != '\n' && Character.isWhitespace(exp.charAt(end))) {
                    end++;
                }
                nodes.add(new OriginalNode(NodeType.BLANK, exp.substring(pos, end)));
            } else if (exp.startsWith("//", pos)) {
                end = exp.indexOf('\n', pos);
                end = end < 0 ? length : end;
                nodes.add(new OriginalNode(NodeType.COMMENT, exp.substring(pos, end)));
            } else if (exp.startsWith("/*", pos)) {
                end = exp.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw error("公式中的注释没有结束。", "FormulaSplitHelper_0");
                }
                end += 2;
                nodes.add(new OriginalNode(NodeType.COMMENT, exp.substring(pos, end)));
            } else if (ch == '"' || ch == '\'') {
                end = pos + 1;
                while (end < length && exp.charAt(end) != ch) {
                    // A backslash skips the next character, so an escaped quote does not close the
                    // string; for example 'a\'b' gives one STRING node, and a trailing backslash
                    // pushes end past length, reported as unterminated below.
                    end += exp.charAt(end) == '\\' ? 2 : 1;
                }
                if (end >= length) {
                    throw error("公式中的字符串没有结束。", "FormulaSplitHelper_1");
                }
                end++;
                nodes.add(new OriginalNode(NodeType.STRING, exp.substring(pos, end)));
            } else if (Character.isDigit(ch)) {
                end = pos;
                while (end < length && Character.isDigit(exp.charAt(end))) {
                    end++;
                }
                // A fraction is read only when a digit follows the dot, so 3.5 is one number while
                // 3. leaves the dot as an operator; signs and exponents are not read.
                if (end + 1 < length && exp.charAt(end) == '.' && Character.isDigit(exp.charAt(end + 1))) {
                    end++;
                    while (end < length && Character.isDigit(exp.charAt(end))) {
                        end++;
                    }
                }
                nodes.add(new OriginalNode(NodeType.NUMBER, exp.substring(pos, end)));
            } else if (Character.isLetter(ch) || ch == '_') {
                end = pos;
                while (end < length && (Character.isLetterOrDigit(exp.charAt(end)) || exp.charAt(end) == '_')) {
                    end++;
                }
                String word = exp.substring(pos, end);
                // A word directly followed by [ is a reference when no category set is given or
                // the word is a category; otherwise it is a keyword or identifier, and the [ then
                // fails as an unknown character.
                if (end < length && exp.charAt(end) == '[' && (categories == null || categories.contains(word))) {
                    // The first ] closes the reference, so content cannot contain ]; content is
                    // trimmed, so FC[ Sum ] gives category FC and content Sum, while the node text
                    // keeps the spaces.
                    int close = exp.indexOf(']', end);
                    if (close < 0) {
                        throw error("公式中的“%s[”缺少“]”。", "FormulaSplitHelper_2", word);
                    }
                    end = close + 1;
                    nodes.add(OriginalNode.item(exp.substring(pos, end), word, exp.substring(pos + word.length() + 1, close).trim()));
                } else {
                    // Keyword lookup is case-insensitive through the root locale, but the node
                    // keeps the original spelling.
                    boolean keyword = KEYWORDS.contains(word.toUpperCase(Locale.ROOT));
                    nodes.add(new OriginalNode(keyword ? NodeType.KEYWORD : NodeType.IDENTIFIER, word));
                }
            } else {
                final int start = pos;
                // Any character not handled above must start an operator, otherwise the error
                // names that character.
                String operator = Arrays.stream(OPERATORS).filter(op -> exp.startsWith(op, start)).findFirst()
                        .orElseThrow(() -> error("公式中有无法识别的字符：%s", "FormulaSplitHelper_3", String.valueOf(ch)));
                end = pos + operator.length();
                nodes.add(new OriginalNode(NodeType.OPERATOR, operator));
            }
            // Every branch leaves end past pos, so the loop always advances.
            pos = end;
        }
        return nodes;
    }

    private static KDBizException error(String text, String id, Object... args) {
        // Builds the exception without throwing it; the message is loaded by id from the resource
        // bundle and formatted with the arguments.
        return new KDBizException(String.format(ResManager.loadKDString(text, id, "hrmp-hbp-business"), args));
    }
}
