/*
 * One token of a split formula, holding its kind and its exact source text; reference tokens also
 * keep the category before the bracket and the trimmed bracket content. FormulaSplitHelper creates
 * these and FormulaReplaceHelper joins their texts back, so text must stay exactly as in the
 * source.
 */
package kd.hr.hbp.business.service.formula.entity.node;

/**
 * 公式原文拆分后的节点：一段原文及其种类；计算元素引用（分类[名称]）另记分类和方括号内的内容
 *
 */
public class OriginalNode {

    /**
     * 节点种类
     */
    public enum NodeType {
        /** 计算元素、函数或数据分级的引用，如 FC[名称] */
        ITEM,
        /** 关键字，如 IF、THEN */
        KEYWORD,
        /** 自定义变量名 */
        IDENTIFIER,
        NUMBER,
        STRING,
        OPERATOR,
        COMMENT,
        /** 换行以外的空白 */
        BLANK,
        NEWLINE
    }

    private final NodeType type;

    private final String text;

    private String category;

    private String content;

    public OriginalNode(NodeType type, String text) {
        this.type = type;
        this.text = text;
    }

    /**
     * 引用节点
     *
     * @param text 原文
     * @param category 分类
     * @param content 方括号内的名称或唯一编码
     * @return 节点
     */
    public static OriginalNode item(String text, String category, String content) {
        // category and content are set only through this factory; nodes made with the constructor
        // keep both null.
        OriginalNode node = new OriginalNode(NodeType.ITEM, text);
        node.category = category;
        node.content = content;
        return node;
    }

    public NodeType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    /**
     * 是否为给定的关键字或运算符
     *
     * @param value 关键字（大写）或运算符
     * @return 是否
     */
    public boolean is(String value) {
        // Only keyword and operator nodes can match, compared case-insensitively, so a string or
        // comment node whose text happens to equal the value never matches.
        return (type == NodeType.KEYWORD || type == NodeType.OPERATOR) && text.equalsIgnoreCase(value);
    }

    @Override
    public String toString() {
        return text;
    }
}
