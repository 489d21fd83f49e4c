/*
 * Keeps keyword-based price rules and finds one for a group and project name. getDefaultRules
 * builds twelve rules, each with ten price slots where an empty string means unset. findMatch
 * lowercases the joined names, takes the first rule in list order whose keyword occurs in them and
 * has any non-blank price, and returns a new rule holding only those prices, or null.
 */
package com.bribetec.quotation.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能定价工具
 */
public class PriceUtils {

    /**
     * Fields are public and mutable; a null keyword makes findMatch throw when it lowercases it.
     */
    public static class PriceRule {
        public String keyword;
        public List<String> prices;

        public PriceRule() {
            this.keyword = "";
            this.prices = new ArrayList<>();
        }

        public PriceRule(String keyword, List<String> prices) {
            this.keyword = keyword;
            // Copies the list, so later changes to the caller's list do not reach this rule.
            this.prices = new ArrayList<>(prices);
        }
    }

    /**
     * 默认智能定价规则，每条规则 10 个价格位，空串表示未设置
     */
    public static List<PriceRule> getDefaultRules() {
        // Builds new objects on every call, so callers may edit the returned rules freely.
        List<PriceRule> rules = new ArrayList<>();
        rules.add(new PriceRule("大理石", listOf("280","320","380","450","","","","","","")));
        rules.add(new PriceRule("岩板", listOf("350","420","500","","","","","","","")));
        rules.add(new PriceRule("石英石", listOf("180","220","260","","","","","","","")));
        rules.add(new PriceRule("柜体", listOf("680","750","820","900","980","","","","","")));
        rules.add(new PriceRule("门板", listOf("320","380","450","520","","","","","","")));
        rules.add(new PriceRule("台面", listOf("280","350","420","500","","","","","","")));
        rules.add(new PriceRule("吊柜", listOf("420","480","550","620","","","","","","")));
        rules.add(new PriceRule("地柜", listOf("520","600","680","750","","","","","","")));
        rules.add(new PriceRule("高柜", listOf("750","850","950","1100","","","","","","")));
        rules.add(new PriceRule("抽屉", listOf("120","150","180","","","","","","","")));
        rules.add(new PriceRule("拉篮", listOf("280","350","420","","","","","","","")));
        rules.add(new PriceRule("水槽", listOf("380","450","550","680","","","","","","")));
        return rules;
    }

    private static List<String> listOf(String... vals) {
        List<String> list = new ArrayList<>();
        for (String v : vals) list.add(v);
        return list;
    }

    /**
     * 根据分组名和大项名查找匹配的定价规则
     */
    public static PriceRule findMatch(List<PriceRule> rules, String groupName, String projectName) {
        // The space keeps the end of the group name from joining the start of the project name
        // into a false keyword hit.
        String combined = ((groupName != null ? groupName : "") + " " + (projectName != null ? projectName : "")).toLowerCase();
        for (PriceRule rule : rules) {
            String kw = rule.keyword.toLowerCase();
            if (kw.isEmpty()) continue;
            // List order decides ties: "大理石台面" matches "大理石" (280 to 450) before "台面" is reached.
            if (combined.contains(kw)) {
                // 过滤掉空价格
                List<String> validPrices = new ArrayList<>();
                for (String p : rule.prices) {
                    if (p != null && !p.trim().isEmpty()) validPrices.add(p.trim());
                }
                if (!validPrices.isEmpty()) {
                    // Returns a fresh rule with trimmed, non-empty prices, leaving the stored
                    // rule's ten slots untouched.
                    return new PriceRule(rule.keyword, validPrices);
                }
            }
        }
        return null;
    }
}
