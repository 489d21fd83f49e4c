/*
 * Plain JUnit checks of the rules the table uses, with no Android runtime. CalcUtils turns a size
 * string into variables A, B, C and evaluates formulas. CalcUtils also picks a formula rule or
 * falls back to a plain size rule. ProjectItem and Group compute subtotals, with an optional floor
 * and a manual fallback. PriceUtils matches price rules by keyword. formula() builds the map shape
 * a size-formula rule takes.
 */
package com.bribetec.quotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;
import com.bribetec.quotation.util.CalcUtils;
import com.bribetec.quotation.util.PriceUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that the table jobs rest on: formulas, sizes, subtotals, price matching. */
public class RulesTest {

    private static Map<String, Object> formula(boolean enabled, String mode, String keyword, String f) {
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", enabled);
        m.put("mode", mode);
        m.put("keyword", keyword);
        m.put("style", "");
        m.put("formula", f);
        return m;
    }

    @Test
    public void formulaEvaluation() {
        // Numbers are bound to letters in order: A=2, B=3.5, C=4.
        Map<String, Double> v = CalcUtils.parseSizeToVars("2x3.5*4");
        assertEquals(Arrays.asList("A", "B", "C"), new ArrayList<>(v.keySet()));
        assertEquals(3.5, v.get("B"), 0);
        // Six numbers yield only five variables.
        assertEquals(5, CalcUtils.parseSizeToVars("1 2 3 4 5 6").size());
        // A size with no number gives null, not an empty map.
        assertNull(CalcUtils.parseSizeToVars("无"));
        // Results are rounded to two decimals: (2+3.5)×2 = 11, 2+3.5×2 = 9 by precedence, 8−3−2 =
        // 3 left to right, and 2/3.5 = 0.571… becomes 0.57.
        assertEquals(11.0, CalcUtils.evalFormula("(A+B)*2", v), 0);
        assertEquals(9.0, CalcUtils.evalFormula("A+B*2", v), 0);
        assertEquals(3.0, CalcUtils.evalFormula("8-3-2", v), 0);
        assertEquals(0.57, CalcUtils.evalFormula("A/B", v), 0);
        // A double minus cancels: 2 − 2 − 2 = −2.
        assertEquals(-2.0, CalcUtils.evalFormula("--2-A-A", v), 0);
        // Division by zero, an unbound letter such as D, a lowercase letter and a dangling
        // operator each give null instead of throwing.
        assertNull(CalcUtils.evalFormula("A/0", v));
        assertNull(CalcUtils.evalFormula("A*D", v));
        assertNull(CalcUtils.evalFormula("A*x", v));
        assertNull(CalcUtils.evalFormula("5*)", v));
        // text left after a whole expression makes it invalid instead of being dropped
        assertNull(CalcUtils.evalFormula("2(A+B)", v));
        assertNull(CalcUtils.evalFormula("(A+B))*2", v));
        // One number fits the style A*A; three numbers do not fit A*B.
        assertTrue(CalcUtils.matchStyle(1, "A*A"));
        assertFalse(CalcUtils.matchStyle(3, "A*B"));
    }

    @Test
    public void formulaMatchingKeywordsFirstThenStyles() {
        List<Map<String, Object>> fs = new ArrayList<>();
        fs.add(formula(true, "尺寸样式", "", "A*B"));
        fs.add(formula(false, "关键词", "柜", "A*B*10"));
        fs.add(formula(true, "关键词", "柜", "A*B*C"));
        fs.add(formula(true, "关键词", "柜", "A+B"));
        // the disabled rule is skipped, the one needing C gives nothing, the next keyword rule wins
        assertEquals(5.0, CalcUtils.calcNumFromSize("2x3", fs, "厨房 吊柜").value, 0);
        // 客厅 matches no keyword, so the enabled style rule A*B gives 2×3 = 6.
        assertEquals(6.0, CalcUtils.calcNumFromSize("2x3", fs, "客厅").value, 0);
        // no style rule takes three numbers
        assertNull(CalcUtils.calcNumFromSize("2x3x4", fs, "客厅").value);
        // A blank size gives a null value even when a keyword matches.
        assertNull(CalcUtils.calcNumFromSize(" ", fs, "柜").value);
    }

    @Test
    public void plainSizeRule() {
        // Without a rule list, ×, X, *, a full-width comma and spaces all separate numbers. 2×3 =
        // 6, and three numbers give 14 here rather than the product 6.
        assertEquals(6.0, CalcUtils.calcNumFromSize("2×3").value, 0);
        assertEquals(14.0, CalcUtils.calcNumFromSize("1.5，2 X2").value, 0);
        // 0.3×0.45 = 0.135 is rounded to 0.14.
        assertEquals(0.14, CalcUtils.calcNumFromSize("0.3*0.45").value, 0);
        // A single number, four numbers, a leading separator and a non-digit part each give null.
        assertNull(CalcUtils.calcNumFromSize("5").value);
        assertNull(CalcUtils.calcNumFromSize("1x2x3x4").value);
        assertNull(CalcUtils.calcNumFromSize("x2x3").value);
        assertNull(CalcUtils.calcNumFromSize("2x三").value);
    }

    @Test
    public void subtotalFloorAndManualFallback() {
        ProjectItem p = new ProjectItem();
        // An item with nothing typed has no subtotal.
        assertNull(p.getSubtotal(false));
        p.num = "3";
        p.price = "4.125";
        // 3 × 4.125 = 12.375 is rounded to 12.38, and with floor on it is cut to 12.
        assertEquals(12.38, p.getSubtotal(false), 0);
        assertEquals(12.0, p.getSubtotal(true), 0);
        p.num = "-1";
        p.price = "2.7";
        // −1 × 2.7 = −2.7 floors to −2, so flooring truncates toward zero.
        assertEquals(-2.0, p.getSubtotal(true), 0);
        p.manualE = "8.5";
        p.price = "abc";
        // When num × price cannot be computed, manualE supplies the subtotal: 8.5, or 8 with floor
        // on.
        assertEquals(8.5, p.getSubtotal(false), 0);
        p.num = "0";
        p.price = "";
        assertEquals(8.0, p.getSubtotal(true), 0);
        p.manualE = "x";
        // An unparsable manualE leaves the item with no subtotal.
        assertNull(p.getSubtotal(false));

        Group g = new Group(1);
        g.projects.add(p);
        ProjectItem q = new ProjectItem();
        q.num = "1.5";
        q.price = "1.5";
        g.projects.add(q);
        // p contributes nothing, so the group total is q's 1.5 × 1.5 = 2.25.
        assertEquals(2.25, g.getGroupTotal(false), 0);
        Group h = new Group(2);
        h.projects.add(q);
        assertEquals(4.5, Group.grandTotal(Arrays.asList(g, h), false), 0);
        // Flooring applies per subtotal before summing: 2.25 becomes 2 in each group, so 2 + 2 = 4
        // instead of 4.5.
        assertEquals(4.0, Group.grandTotal(Arrays.asList(g, h), true), 0);
    }

    @Test
    public void priceMatching() {
        List<PriceUtils.PriceRule> rules = new ArrayList<>();
        rules.add(new PriceUtils.PriceRule("", Arrays.asList("1")));
        rules.add(new PriceUtils.PriceRule("Door", Arrays.asList(" ", "")));
        rules.add(new PriceUtils.PriceRule("door", Arrays.asList("", " 30 ", "40")));
        rules.add(new PriceUtils.PriceRule("柜", Arrays.asList("99")));
        // The blank-keyword rule and "Door", whose prices are all blank, are passed over. "door"
        // matches "Sliding DOOR" regardless of case, and its returned prices are trimmed with
        // blanks removed.
        PriceUtils.PriceRule m = PriceUtils.findMatch(rules, "卧室", "Sliding DOOR");
        assertEquals("door", m.keyword);
        assertEquals(Arrays.asList("30", "40"), m.prices);
        // The rule in the list keeps all three of its price entries.
        assertEquals(3, rules.get(2).prices.size());
        // Either text can carry the keyword: here the first argument matches and the second is
        // null.
        assertEquals("柜", PriceUtils.findMatch(rules, "吊柜", null).keyword);
        assertNull(PriceUtils.findMatch(rules, null, "窗"));
        // The default rules price 柜体 at 680.
        assertEquals("680", PriceUtils.findMatch(PriceUtils.getDefaultRules(), "", "柜体").prices.get(0));
    }
}
