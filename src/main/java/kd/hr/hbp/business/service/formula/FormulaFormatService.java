/*
 * Reformats formula text by splitting it into nodes and rebuilding the lines. Blank nodes are
 * dropped and spacing is recomputed between neighbours, block keywords force line breaks, and a
 * nesting counter indents each line by four spaces per level. Finished lines are collected and
 * joined with "\n".
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode.NodeType;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;

/**
 * 公式格式化：每句一行，THEN、ELSE 之后的语句缩进四格，ELSEIF、ELSE、ENDIF、ENDFOR、ENDWHILE 各起一行，
 * 运算符两侧各一个空格，括号内侧、逗号之前和函数名与括号之间不留空格；注释和原有换行保留
 *
 */
public final class FormulaFormatService {

    private static final String INDENT = "    ";

    private FormulaFormatService() {
    }

    /**
     * 格式化公式
     *
     * @param exp 公式
     * @param view 公式页面
     * @return 格式化后的公式
     */
    public static String formatFormulaExp(String exp, IFormView view) {
        List<String> lines = new ArrayList<>(16);
        StringBuilder line = new StringBuilder();
        // depth is the current block nesting; lineDepth is the depth at which the pending line
        // started, and it sets that line's indent when the line is flushed.
        int depth = 0;
        int lineDepth = 0;
        OriginalNode previous = null;
        OriginalNode beforePrevious = null;
        for (OriginalNode node : new FormulaSplitHelper().getOriginalNodes(exp, null)) {
            if (node.getType() == NodeType.BLANK) {
                continue;
            }
            boolean closes = node.is("ELSEIF") || node.is("ELSE") || node.is("ENDIF") || node.is("ENDFOR") || node.is("ENDWHILE");
            // Flushing before these nodes starts each one on a fresh line; previous is reset so
            // that spacing treats the next node as a line start.
            if (node.getType() == NodeType.NEWLINE || closes || node.is("IF") || node.is("FOR") || node.is("WHILE")) {
                endLine(lines, line, lineDepth);
                previous = null;
            }
            // Closers lower the depth before they are written, so ELSE and ENDIF line up with
            // their IF, and a closer with no open block fails. ELSEIF lowers the depth here and
            // its THEN raises it again.
            if (closes && --depth < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式格式化失败：%s没有对应的开始。",
                        "FormulaFormatService_0", "hrmp-hbp-business"), node.getText()));
            }
            // A newline only flushes, and endLine skips empty lines, so repeated line breaks leave
            // no blank line.
            if (node.getType() == NodeType.NEWLINE) {
                continue;
            }
            if (line.length() == 0) {
                lineDepth = depth;
            } else if (spaced(beforePrevious, previous, node)) {
                line.append(' ');
            }
            // Keywords are uppercased; all other text is kept as written.
            line.append(node.getType() == NodeType.KEYWORD ? node.getText().toUpperCase(Locale.ROOT) : node.getText());
            beforePrevious = previous;
            previous = node;
            boolean opens = node.is("THEN") || node.is("ELSE");
            // The line ends after THEN, ELSE, the END keywords and // comments, and THEN and ELSE
            // then indent what follows. E.g. "if a then b=1 else b=2 endif" gives "IF a THEN", "
            // b = 1", "ELSE", "    b = 2", "ENDIF".
            if (opens || node.is("ENDIF") || node.is("ENDFOR") || node.is("ENDWHILE")
                    || node.getType() == NodeType.COMMENT && node.getText().startsWith("//")) {
                endLine(lines, line, lineDepth);
                previous = null;
            }
            if (opens) {
                depth++;
            }
        }
        // Flushes the last line, which need not end with a breaking keyword.
        endLine(lines, line, lineDepth);
        return String.join("\n", lines);
    }

    private static void endLine(List<String> lines, StringBuilder line, int depth) {
        if (line.length() > 0) {
            StringBuilder indent = new StringBuilder();
            for (int index = 0; index < depth; index++) {
                indent.append(INDENT);
            }
            lines.add(indent.append(line).toString());
            line.setLength(0);
        }
    }

    /**
     * 两个相邻节点之间是否留空格
     */
    private static boolean spaced(OriginalNode beforePrevious, OriginalNode previous, OriginalNode node) {
        // No space goes before ), a comma or a dot, and none goes after ( or a dot.
        if (previous == null || node.is(")") || node.is(",") || node.is(".") || previous.is("(") || previous.is(".")) {
            return false;
        }
        // An item or identifier directly before ( is a call, so it stays joined, as in "FC[Max](".
        if (node.is("(") && (previous.getType() == NodeType.ITEM || previous.getType() == NodeType.IDENTIFIER)) {
            return false;
        }
        // 一元正负号（行首、运算符或关键字之后）与其后的操作数之间不留空格
        boolean unary = (previous.is("-") || previous.is("+")) && (beforePrevious == null
                || beforePrevious.getType() == NodeType.KEYWORD || beforePrevious.getType() == NodeType.OPERATOR && !beforePrevious.is(")"));
        // A sign that follows a line start, a keyword or an operator other than ) joins its
        // operand. So "x = -1" keeps "-1", while "(a) - b" keeps its spaces.
        return !unary;
    }
}
