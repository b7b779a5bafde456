/*
 * Stand-in for the host platform's API (not the platform): the filter expression of a data set, e.g.
 * (a = p0 or b is null) and c like "%x\"y%" and d in p1. Operators: and, or, not, parentheses,
 * = <> != > < >= <=, [not] like (% any text, _ one character), [not] in (a collection or array),
 * is [not] null. An operand is a "text" (backslash escapes the next character), a number, a name of
 * params (its value) or else a column. A null value meets no comparison.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataSetExpression {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:\\\\.|[^\"\\\\])*\"|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|<=|>=|!=|[=<>(),])");

    private final String expression;
    private final Map<String, Object> params;
    private final List<String> tokens = new ArrayList<>();
    private int at;

    DataSetExpression(String expression, Map<String, Object> params) {
        this.expression = expression;
        this.params = params;
    }

    Predicate<Row> parse() {
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!expression.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot read the expression at: " + expression.substring(end));
        }
        Predicate<Row> test = or();
        if (at < tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + tokens.get(at) + " in " + expression);
        }
        return test;
    }

    private Predicate<Row> or() {
        Predicate<Row> test = and();
        while (accept("or")) {
            test = test.or(and());
        }
        return test;
    }

    private Predicate<Row> and() {
        Predicate<Row> test = not();
        while (accept("and")) {
            test = test.and(not());
        }
        return test;
    }

    private Predicate<Row> not() {
        if (accept("not")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<Row> test = or();
            expect(")");
            return test;
        }
        return comparison();
    }

    private Predicate<Row> comparison() {
        Function<Row, Object> left = operand();
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return row -> (left.apply(row) == null) != not;
        }
        boolean not = accept("not");
        if (accept("like")) {
            Function<Row, Object> right = operand();
            return row -> {
                Object value = left.apply(row);
                Object pattern = right.apply(row);
                return value != null && pattern != null && like(value.toString(), pattern.toString()) != not;
            };
        }
        if (accept("in")) {
            Function<Row, Object> right = operand();
            return row -> {
                Object value = left.apply(row);
                Object values = right.apply(row);
                return value != null && values(values).stream().anyMatch(v -> compare(value, v) == 0) != not;
            };
        }
        if (not) {
            throw new IllegalArgumentException("Expected like or in after not in " + expression);
        }
        String cp = take();
        Function<Row, Object> right = operand();
        return row -> {
            Object a = left.apply(row);
            Object b = right.apply(row);
            return a != null && b != null && meets(cp, compare(a, b));
        };
    }

    private Function<Row, Object> operand() {
        String token = take();
        if (token.startsWith("\"")) {
            String text = token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            return row -> text;
        }
        if (Character.isDigit(token.charAt(0)) || token.startsWith("-")) {
            BigDecimal number = new BigDecimal(token);
            return row -> number;
        }
        if (params != null && params.containsKey(token)) {
            Object value = params.get(token);
            return row -> value;
        }
        if ("null".equalsIgnoreCase(token)) {
            return row -> null;
        }
        return row -> row.get(token);
    }

    private static boolean meets(String cp, int compared) {
        switch (cp) {
            case "=":
                return compared == 0;
            case "<>":
            case "!=":
                return compared != 0;
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            default:
                throw new IllegalArgumentException("Unknown operator " + cp);
        }
    }

    /** Numbers compare as numbers (a text that is a number too, against a number); else as text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException notANumber) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private static Collection<?> values(Object values) {
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        return values instanceof Object[] ? Arrays.asList((Object[]) values) : Arrays.asList(values);
    }

    private boolean accept(String word) {
        if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected " + word + " in " + expression);
        }
    }

    private String take() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of " + expression);
        }
        return tokens.get(at++);
    }
}
