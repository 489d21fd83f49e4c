/*
 * Holds one quotation group and its ordered item list, and derives totals from the items'
 * subtotals. getGroupTotal sums ProjectItem.getSubtotal over one group, and grandTotal sums those
 * group totals, passing the same floor flag down so rounding matches at each level.
 */
package com.bribetec.quotation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组模型
 */
public class Group {
    public int seq = 1;                         // 分组序号
    public String name = "";                    // 分组名称
    public String owner = "";                   // 户主
    public String address = "";                 // 地址
    public String h1Val = "";
    public String h2Val = "";
    public String a1Val = "";
    public String a2Val = "";
    public List<ProjectItem> projects = new ArrayList<>();

    public Group() {}

    public Group(int seq) {
        this.seq = seq;
    }

    /** 本组小计 */
    public double getGroupTotal(boolean floor) {
        double total = 0;
        for (ProjectItem p : projects) {
            Double e = p.getSubtotal(floor);
            if (e != null) {
                total += e;
            }
        }
        // Items without a subtotal are skipped, and the sum is rounded to two decimals to clear
        // floating-point residue, e.g. 0.1+0.2 becomes 0.3.
        return Math.round(total * 100.0) / 100.0;
    }

    /** 所有分组合计 */
    public static double grandTotal(List<Group> groups, boolean floor) {
        double total = 0;
        for (Group g : groups) {
            total += g.getGroupTotal(floor);
        }
        // With floor, the int cast truncates toward zero; each group total is already whole in
        // that mode because every subtotal was cast to int.
        return floor ? (int) total : Math.round(total * 100.0) / 100.0;
    }
}
