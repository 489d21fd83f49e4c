package com.bribetec.quotation.model;

/**
 * 投料项模型 —— 所有显示值均为字符串类型
 */
public class ProjectItem {
    public String project = "";         // 项目
    public String size = "";            // 尺寸
    public String num = "";             // 数量（原始文本）
    public String price = "";           // 单价（原始文本）
    public String manualE = "";         // 手动填写的小计

    /**
     * 计算小计，返回 Double 数值，公式为 数量 × 单价
     * 若 num 和 price 均为空或0，或无法解析，则使用 manualE
     * 若 manualE 也不可用，返回 null
     */
    public Double getSubtotal(boolean floor) {
        double n = 0, unitPrice = 0;
        try {
            // If price fails to parse after num succeeds, the code falls through to manualE.
            n = parseDoubleOrZero(num);
            unitPrice = parseDoubleOrZero(price);

            // num 或 price 不为0 时，使用公式计算
            if (n != 0 || unitPrice != 0) {
                double v = n * unitPrice;
                // Example: 3 × 4.125 = 12.375 rounds to 12.38. Floor mode truncates toward zero,
                // so -2.7 becomes -2.0.
                return floor ? (int) v : Math.round(v * 100.0) / 100.0;
            }
        } catch (NumberFormatException ignored) {
        }

        // 如果 num 或 price 无法计算，尝试使用 manualE
        if (manualE != null && !manualE.trim().isEmpty()) {
            try {
                double v = Double.parseDouble(manualE.trim());
                return floor ? (int) v : Math.round(v * 100.0) / 100.0;
            } catch (NumberFormatException ignored) {
            }
        }

        return null;
    }

    private double parseDoubleOrZero(String s) {
        if (s == null || s.trim().isEmpty()) return 0;
        return Double.parseDouble(s.trim());
    }
}
