/*
 * Turns free-form size text into numbers and from them a quantity, either by user-supplied
 * formulas or by a fixed length/width/height rule. For formulas, parseSizeToVars binds up to five
 * numbers to letters, then calcNumFromSize picks a formula, first by keyword in the context text
 * and then by letter count, and evalFormula substitutes the numbers and runs the small
 * recursive-descent parser in SimpleExpr. The one-argument calcNumFromSize uses parseDimensions
 * instead and accepts only two or three numbers. All paths report failure as a CalcResult with a
 * null value and computed false rather than by throwing.
 */
package com.bribetec.quotation.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公式计算工具
 */
public class CalcUtils {

    /**
     * The array order decides which number goes to which letter, and its length caps the variables
     * at five; matchStyle and evalFormula both depend on these being single uppercase letters.
     */
    private static final String[] VAR_NAMES = {"A", "B", "C", "D", "E"};

    // ============================================================
    // 尺寸解析
    // ============================================================

    /**
     * 从文本中提取所有数字，按出现顺序映射到 A, B, C, D, E
     */
    public static Map<String, Double> parseSizeToVars(String text) {
        if (text == null || text.trim().isEmpty()) return null;

        // Only unsigned decimals match, so "-5" yields 5, and "1.5.2" yields 1.5 and then 2.
        Pattern numPat = Pattern.compile("[0-9]+(?:\\.[0-9]+)?");
        Matcher matcher = numPat.matcher(text);

        List<Double> vals = new ArrayList<>();
        while (matcher.find()) {
            try { vals.add(Double.parseDouble(matcher.group())); }
            catch (NumberFormatException e) { /* skip */ }
        }

        if (vals.isEmpty()) return null;

        Map<String, Double> vars = new LinkedHashMap<>();
        // Numbers past the fifth are dropped: "1200x600x18" gives A=1200, B=600, C=18 in insertion
        // order.
        for (int i = 0; i < vals.size() && i < VAR_NAMES.length; i++) {
            vars.put(VAR_NAMES[i], vals.get(i));
        }
        return vars.isEmpty() ? null : vars;
    }

    // ============================================================
    // 样式匹配
    // ============================================================

    /**
     * 判断公式是否适用于指定尺寸（公式中出现的变量名个数等于数字个数）
     */
    public static boolean matchStyle(int numCount, String formula) {
        if (formula == null || formula.trim().isEmpty()) return false;
        // Counts distinct letters present rather than occurrences, so "A*A+B" counts 2 and matches
        // a two-number size.
        int used = 0;
        for (String name : VAR_NAMES) {
            if (formula.contains(name)) used++;
        }
        return used == numCount;
    }

    // ============================================================
    // 公式求值
    // ============================================================

    /**
     * 用变量替换 A,B,C,D,E 后安全求值
     * 只允许数字、运算符和括号
     */
    public static Double evalFormula(String formula, Map<String, Double> vars) {
        if (formula == null || formula.trim().isEmpty()) return null;
        if (vars == null || vars.isEmpty()) return null;

        String expr = formula.trim();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            // Only uppercase A to E are substituted; any other letter stays in the text and is
            // rejected by the character check below.
            if (ch >= 'A' && ch <= 'E') {
                String varName = String.valueOf(ch);
                Double val = vars.get(varName);
                if (val == null) return null;
                sb.append(formatDouble(val));
            } else {
                sb.append(ch);
            }
        }
        String safeExpr = sb.toString().replaceAll("\\s+", "");
        // After substitution only digits, the four operators, parentheses and dots may remain, so
        // the parser never sees names or other symbols.
        if (!safeExpr.matches("[0-9+\\-*/().]+")) return null;

        try {
            // 使用递归下降解析器求值，结果保留两位小数
            double result = evalSimple(safeExpr);
            if (Double.isNaN(result) || Double.isInfinite(result)) return null;
            // Rounds half up to two decimals, e.g. "A*B/1000000" with A=1200 and B=600 gives 0.72.
            return Math.round(result * 100.0) / 100.0;
        } catch (Exception e) {
            // A malformed expression such as "5*)" reaches parseDouble with an empty token, and
            // its exception, like the one for leftover text, ends here as null.
            return null;
        }
    }

    /**
     * 纯 Java 递归下降表达式求值器，支持 + - * / ( )
     */
    private static double evalSimple(final String expr) {
        SimpleExpr parser = new SimpleExpr(expr);
        double val = parser.parse();
        // Text left over, e.g. "2(3)" or "(3))*2", makes the whole formula invalid.
        if (parser.pos < expr.length()) throw new RuntimeException("Unexpected " + expr.charAt(parser.pos));
        return val;
    }

    /**
     * Grammar by precedence: parse handles + and -, parseTerm handles * and /, parseFactor handles
     * parentheses, unary signs and numbers; pos is the shared cursor each level advances.
     */
    private static class SimpleExpr {
        private final String expr;
        private int pos;

        SimpleExpr(String expr) { this.expr = expr; this.pos = 0; }

        /**
         * Loops rather than recursing on the right, so operators associate left: "10-2-3" is
         * (10-2)-3 = 5.
         */
        double parse() {
            double val = parseTerm();
            while (pos < expr.length()) {
                char op = expr.charAt(pos);
                if (op == '+') { pos++; val += parseTerm(); }
                else if (op == '-') { pos++; val -= parseTerm(); }
                else break;
            }
            return val;
        }

        /**
         * Being called from parse, multiplication binds tighter: "2+3*4" evaluates 3*4 first,
         * giving 14.
         */
        double parseTerm() {
            double val = parseFactor();
            while (pos < expr.length()) {
                char op = expr.charAt(pos);
                if (op == '*') { pos++; val *= parseFactor(); }
                else if (op == '/') { pos++; val /= parseFactor(); }
                else break;
            }
            return val;
        }

        double parseFactor() {
            if (pos >= expr.length()) throw new RuntimeException("Unexpected end");
            char ch = expr.charAt(pos);
            if (ch == '(') {
                pos++;
                double val = parse();
                // A missing closing parenthesis is accepted at the end of input, so "(2+3"
                // evaluates to 5.
                if (pos < expr.length() && expr.charAt(pos) == ')') pos++;
                return val;
            } else if (ch == '+') {
                pos++;
                return parseFactor();
            } else if (ch == '-') {
                pos++;
                return -parseFactor();
            } else {
                int start = pos;
                while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                    pos++;
                }
                return Double.parseDouble(expr.substring(start, pos));
            }
        }
    }

    /**
     * Whole values lose the ".0" so 600.0 becomes "600", while 2.5 stays "2.5".
     */
    private static String formatDouble(double v) {
        if (v == (long) v) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    // ============================================================
    // 智能计算入口
    // ============================================================

    /**
     * 完整智能计算入口：先按关键词匹配，再按尺寸样式匹配
     */
    public static CalcResult calcNumFromSize(String size, List<Map<String, Object>> formulas, String context) {
        // Blank size, an empty formula list or a size with no digits ends here before any formula
        // is tried.
        if (size == null || size.trim().isEmpty()) return new CalcResult(null, false);
        if (formulas == null || formulas.isEmpty()) return new CalcResult(null, false);

        Map<String, Double> vars = parseSizeToVars(size);
        if (vars == null) return new CalcResult(null, false);

        int numCount = vars.size();
        String ctx = context != null ? context.trim() : "";

        // 第一遍：关键词匹配
        for (Map<String, Object> r : formulas) {
            // A missing "enabled" entry counts as enabled; a value that is not a Boolean (or a
            // non-String mode, keyword or formula) throws ClassCastException.
            Boolean enabled = (Boolean) r.get("enabled");
            if (enabled != null && !enabled) continue;
            String mode = (String) r.get("mode");
            if (!"关键词".equals(mode)) continue;
            String keyword = (String) r.get("keyword");
            if (keyword == null || keyword.trim().isEmpty()) continue;
            // The keyword must be a substring of the trimmed context, so with an empty or null
            // context no keyword rule can match.
            if (!ctx.contains(keyword.trim())) continue;
            String formula = (String) r.get("formula");
            // No letter-count check in this pass; the rule is skipped only when evaluation fails,
            // e.g. it uses C but the size had two numbers.
            Double val = evalFormula(formula, vars);
            if (val != null) return new CalcResult(val, true);
        }

        // 第二遍：尺寸样式匹配
        for (Map<String, Object> r : formulas) {
            Boolean enabled = (Boolean) r.get("enabled");
            if (enabled != null && !enabled) continue;
            String mode = (String) r.get("mode");
            if (!"尺寸样式".equals(mode)) continue;
            String formula = (String) r.get("formula");
            if (formula == null || formula.trim().isEmpty()) continue;
            // Style rules apply only when they use exactly as many letters as the size had
            // numbers, checked in list order, first success wins.
            if (!matchStyle(numCount, formula)) continue;
            Double val = evalFormula(formula, vars);
            if (val != null) return new CalcResult(val, true);
        }

        return new CalcResult(null, false);
    }

    // ============================================================
    // 传统尺寸计算
    // ============================================================

    /**
     * 解析尺寸字符串：支持 * x × X ， , 及空白分隔
     */
    public static ParseResult parseDimensions(String text) {
        if (text == null || text.trim().isEmpty()) return null;

        // Each separator becomes a space and runs of whitespace split, so "1200 x 600" and
        // "1200*600" both give two parts.
        String[] parts = text.trim()
                .replace('*', ' ')
                .replace('x', ' ')
                .replace('×', ' ')
                .replace('X', ' ')
                .replace('，', ' ')
                .replace(',', ' ')
                .split("\\s+");

        try {
            double[] vals = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // A leading separator leaves an empty first token, e.g. "x600x18", which throws
                // here and makes the result null.
                vals[i] = Double.parseDouble(parts[i]);
            }

            // Any count other than two or three numbers, including a single number, yields null.
            if (vals.length == 2) return new ParseResult(2, vals);
            if (vals.length == 3) return new ParseResult(3, vals);
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * 基于尺寸文本自动计算数量（传统逻辑）
     * 2维(长×宽)：数量=长×宽；3维(长×宽×高)：(长+宽)×2×高
     */
    public static CalcResult calcNumFromSize(String size) {
        ParseResult pr = parseDimensions(size);
        if (pr == null) return new CalcResult(null, false);

        double result;
        if (pr.dim == 2) {
            // Area case: "1.2x0.6" gives 0.72.
            result = pr.values[0] * pr.values[1];
        } else {
            // Perimeter times height: "2x1x3" gives (2+1)*2*3 = 18.
            result = (pr.values[0] + pr.values[1]) * 2 * pr.values[2];
        }
        return new CalcResult(Math.round(result * 100.0) / 100.0, true);
    }

    // ============================================================
    // 数据类
    // ============================================================

    public static class CalcResult {
        /**
         * value is null exactly when computed is false in every result this class builds.
         */
        public final Double value;
        public final boolean computed;

        CalcResult(Double value, boolean computed) {
            this.value = value;
            this.computed = computed;
        }
    }

    public static class ParseResult {
        public final int dim;
        public final double[] values;

        ParseResult(int dim, double[] values) {
            this.dim = dim;
            this.values = values;
        }
    }

    /**
     * Holds a value together with the mode and formula that produced it and how many variables the
     * size had.
     */
    public static class FormulaMatchResult {
        public final Double value;
        public final boolean computed;
        public final String matchedMode;
        public final String matchedFormula;
        public final int variableCount;
        FormulaMatchResult(Double value, boolean computed, String matchedMode, String matchedFormula, int variableCount) {
            this.value = value;
            this.computed = computed;
            this.matchedMode = matchedMode;
            this.matchedFormula = matchedFormula;
            this.variableCount = variableCount;
        }
    }
}
