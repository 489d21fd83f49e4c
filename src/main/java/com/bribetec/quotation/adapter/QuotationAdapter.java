/*
 * Builds a spreadsheet-like quotation table inside a RecyclerView from a list of Group objects:
 * one fixed header row, one item per group, and a closing info row with six editable fields and
 * the grand total. Every row is assembled in code from LinearLayouts that share the same column
 * weights, so cells line up across header, group and info rows. Typing into a cell writes straight
 * into the shared Group and ProjectItem objects, may auto-fill price or quantity, refreshes the
 * subtotal and the visible totals, and then notifies the Callback. Adding or deleting groups and
 * projects is only forwarded to the Callback. Each holder raises a suppress flag around its own
 * setText calls so that filling a field in code is not treated as a user edit.
 */
package com.bribetec.quotation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;
import com.bribetec.quotation.util.CalcUtils;
import com.bribetec.quotation.util.PriceUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuotationAdapter extends RecyclerView.Adapter<QuotationAdapter.BaseViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_INFO = 2;
    private static final int ROW_HEIGHT_DP = 44;
    /**
     * Relative widths of the ten table columns, indexed the same as the header titles. They add up
     * to 98, which is why COL_TOTAL is 98: each column's weight is its ratio over 98, so column 6
     * gets 15/98 ≈ 0.153 of the row width.
     */
    private static final int[] COL_RATIOS = {8, 9, 13, 13, 8, 8, 15, 8, 8, 8};
    private static final float COL_TOTAL = 98f;
    private static final int COLOR_BORDER = 0xFFB0BEC5;
    private static final int COLOR_HEADER_BG = 0xFF1E88E5;
    private static final int COLOR_ADD_BTN = 0xFF2080D0;
    private static final int COLOR_DEL_BTN = 0xFFE53935;

    /**
     * The adapter never adds or removes groups or projects itself; it only reports requests here.
     * Rows for a new or removed group or project appear only after the receiver changes the list
     * and the adapter is rebound, for example through setGroups.
     */
    public interface Callback {
        void onAddGroup();
        void onDeleteGroup(int groupIndex);
        void onAddProject(int groupIndex);
        void onDeleteProject(int groupIndex, int projectIndex);
        void onInsertProject(int groupIndex, int afterProjectIndex);
        void onDataChanged();
        /**
         * Always receives all six info values, not only the one that was edited, taken from the
         * adapter's cached fields.
         */
        void onInfoChanged(String p, String h1, String h2, String d, String a1, String a2);
    }
    private final Callback callback;
    /**
     * Held by reference; cell edits mutate the Group and ProjectItem objects inside this list in
     * place, so the caller sees them without any copy step.
     */
    private List<Group> groups;
    /**
     * floor switches totals and subtotals to whole-number formatting and is passed to every total
     * calculation; autoPrice enables price lookup when a project name is typed.
     */
    private boolean floor, autoPrice;
    private List<PriceUtils.PriceRule> priceRules;
    /**
     * Cached info-field text. The info row's holder can be recycled or rebound at any time, so
     * bind restores the edits from here rather than from the views.
     */
    private String pVal = "", h1Val = "", h2Val = "", dVal = "", a1Val = "", a2Val = "";
    private List<Map<String, Object>> sizeFormulas;
    /**
     * Weak reference to the attached RecyclerView, used by refreshTotals to reach the holders
     * currently on screen without keeping the view alive.
     */
    private WeakReference<RecyclerView> recyclerViewRef;

    public QuotationAdapter(List<Group> groups, Callback callback) {
        this.groups = groups; this.callback = callback;
    }

    /**
     * Replacing the list rebinds every row, which rebuilds all project rows for the new data.
     */
    public void setGroups(List<Group> g) { groups = g; notifyDataSetChanged(); }
    public void setFloor(boolean f) { floor = f; notifyDataSetChanged(); }
    public void setAutoPrice(boolean a) { autoPrice = a; notifyDataSetChanged(); }
    /**
     * Does not rebind; the rules are read only at the moment a project name is edited while
     * autoPrice is on.
     */
    public void setPriceRules(List<PriceUtils.PriceRule> r) { priceRules = r; }
    public void setInfoFields(String p, String h1, String h2, String d, String a1, String a2) {
        pVal = p; h1Val = h1; h2Val = h2; dVal = d; a1Val = a1; a2Val = a2;
        notifyDataSetChanged();
    }
    public void setSizeFormulas(List<Map<String, Object>> f) { sizeFormulas = f; notifyDataSetChanged(); }

    @Override public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerViewRef = new WeakReference<>(rv);
    }

    @Override public int getItemViewType(int pos) { return resolvePosition(pos)[0]; }

    // 返回 {视图类型, 分组下标, -1}
    private int[] resolvePosition(int pos) {
        // Position 0 is the header, positions 1..groups.size() map to group indices 0..size-1, and
        // the last position is the info row. With 3 groups: 0 → header, 1..3 → groups 0..2, 4 →
        // info.
        if (pos == 0) return new int[]{TYPE_HEADER, -1, -1};
        if (pos <= groups.size()) return new int[]{TYPE_GROUP, pos - 1, -1};
        return new int[]{TYPE_INFO, -1, -1};
    }

    /**
     * One header row plus one item per group plus the info row, so an empty group list still shows
     * 2 rows.
     */
    @Override public int getItemCount() { return 1 + groups.size() + 1; }

    @Override public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(createFixedRow(ctx, ROW_HEIGHT_DP));
            case TYPE_GROUP:
                // The group item starts with wrap-content height; GroupHolder.bind sets its real
                // height from the project count.
                return new GroupHolder(createGroupItem(ctx));
            case TYPE_INFO: default:
                return new InfoHolder(createFixedRow(ctx, ROW_HEIGHT_DP));
        }
    }

    @Override public void onBindViewHolder(@NonNull BaseViewHolder h, int pos) {
        // The holder receives the resolved {type, group index, -1} array, so GroupHolder can read
        // its group index from element 1.
        h.bind(resolvePosition(pos));
    }

    private LinearLayout createFixedRow(Context ctx, int h) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Header and info rows have a fixed height of h dp converted to pixels, matching the
        // height of each project row.
        row.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, dp2px(ctx, h)));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        return row;
    }

    private LinearLayout createGroupItem(Context ctx) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setBackgroundColor(Color.WHITE);
        return item;
    }

    private LinearLayout.LayoutParams colParams(int col) {
        // A width of 0 with a weight lets the parent LinearLayout divide its width purely by
        // weight, e.g. column 0 gets 8/98 ≈ 0.082.
        float w = COL_RATIOS[col] / COL_TOTAL;
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, w);
    }

    private LinearLayout.LayoutParams contentColParams() {
        float w = 0f;
        // Columns 2 through 9 sum to 13+13+8+8+15+8+8+8 = 81, so the content column takes 81/98 ≈
        // 0.827 of the width and its inner rows split that space with the same per-column weights.
        for (int c = 2; c <= 9; c++) w += COL_RATIOS[c];
        w /= COL_TOTAL;
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, w);
    }

    // ==================== 工具方法 ====================
    private static int dp2px(Context ctx, int dp) {
        // Converts density-independent pixels to pixels with rounding; for example 44 dp at
        // density 2.75 gives 121 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable createCellBorder() {
        // Each cell draws its own 1-pixel border, so adjacent cells together form the visible
        // table grid.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setStroke(1, COLOR_BORDER);
        return gd;
    }

    private GradientDrawable createHeaderBg() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(COLOR_HEADER_BG);
        gd.setStroke(1, COLOR_BORDER);
        return gd;
    }

    // ==================== ViewHolder 基类 ====================
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Every holder is bound only through bind, which receives the array from resolvePosition
         * instead of a raw adapter position.
         */
        public BaseViewHolder(@NonNull View itemView) { super(itemView); }
        abstract void bind(int[] position);
    }

    // ==================== InfoHolder ====================
    class InfoHolder extends BaseViewHolder {
        /**
         * Index order matches the cached fields: 0 → pVal, 1 → h1Val, 2 → h2Val, 3 → dVal, 4 →
         * a1Val, 5 → a2Val.
         */
        private final EditText[] infoEdits = new EditText[6];
        private final TextView totalText;
        /** Raised around bind's setText calls so the watchers do not write back. */
        private boolean suppress;

        InfoHolder(LinearLayout row) {
            super(row);
            // Empty strings mean the cell gets no label, so only cells 0 and 3 show a caption
            // before their edit field.
            String[] labels = {"户主", "", "", "地址", "", ""};
            for (int i = 0; i < 6; i++) {
                LinearLayout cell = new LinearLayout(row.getContext());
                cell.setOrientation(LinearLayout.HORIZONTAL);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setBackground(createCellBorder());
                cell.setPadding(2, 0, 2, 0);

                if (!labels[i].isEmpty()) {
                    TextView label = new TextView(row.getContext());
                    label.setText(labels[i]);
                    label.setTextSize(13);
                    label.setTypeface(null, android.graphics.Typeface.BOLD);
                    label.setTextColor(Color.rgb(80, 80, 80));
                    cell.addView(label);
                }

                infoEdits[i] = new EditText(row.getContext());
                infoEdits[i].setTextSize(13);
                infoEdits[i].setSingleLine();
                infoEdits[i].setBackground(null);
                infoEdits[i].setPadding(2, 0, 2, 0);
                cell.addView(infoEdits[i], new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                // A final copy of the loop index so each watcher knows which cached field it
                // updates.
                final int idx = i;
                infoEdits[i].addTextChangedListener(new SimpleTextWatcher() {
                    @Override public void afterTextChanged(Editable s) {
                        // Skips text changes made by bind, so restoring the cached values neither
                        // overwrites them nor fires onInfoChanged.
                        if (suppress) return;
                        String v = s.toString();
                        switch (idx) {
                            case 0: pVal = v; break;
                            case 1: h1Val = v; break;
                            case 2: h2Val = v; break;
                            case 3: dVal = v; break;
                            case 4: a1Val = v; break;
                            default: a2Val = v; break;
                        }
                        // The cache is updated first, so the callback sees the new value together
                        // with the other five current values.
                        callback.onInfoChanged(pVal, h1Val, h2Val, dVal, a1Val, a2Val);
                    }
                });
                // The six info cells reuse the weights of columns 0 through 5, keeping them
                // aligned with the header above.
                row.addView(cell, colParams(i));
            }

            totalText = createTextView(row.getContext());
            totalText.setBackground(createCellBorder());
            totalText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            totalText.setPadding(4, 0, 8, 0);
            totalText.setTypeface(null, android.graphics.Typeface.BOLD);
            // The total cell spans columns 6 and 7, and the two blanks after it fill columns 8 and
            // 9, so the row uses the same 98 units of width.
            row.addView(totalText, colInfoParams());

            View blank8 = createBlank(row.getContext());
            blank8.setBackground(createCellBorder());
            row.addView(blank8, colParams(8));

            View blank9 = createBlank(row.getContext());
            blank9.setBackground(createCellBorder());
            row.addView(blank9, colParams(9));
        }

        @Override void bind(int[] pos) {
            // setText fires afterTextChanged synchronously, so the flag must stay raised until all
            // six fields are filled.
            suppress = true;
            infoEdits[0].setText(pVal);
            infoEdits[1].setText(h1Val);
            infoEdits[2].setText(h2Val);
            infoEdits[3].setText(dVal);
            infoEdits[4].setText(a1Val);
            infoEdits[5].setText(a2Val);
            suppress = false;
            refreshTotal();
        }

        void refreshTotal() {
            // The grand total is recomputed from the live group list at each bind or refresh;
            // nothing is stored in the holder.
            double gt = Group.grandTotal(groups, floor);
            totalText.setText(String.format(Locale.US, floor ? "总计：%.0f" : "总计：%.2f", gt));
        }
    }

    private LinearLayout.LayoutParams colInfoParams() {
        // Columns 6 and 7 together: (15 + 8) / 98 ≈ 0.235 of the row width.
        float w = (COL_RATIOS[6] + COL_RATIOS[7]) / COL_TOTAL;
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, w);
    }

    // ==================== HeaderHolder ====================
    class HeaderHolder extends BaseViewHolder {
        HeaderHolder(LinearLayout row) {
            super(row);
            // Ten titles, one per entry in COL_RATIOS, so colParams(i) gives each title its
            // column's weight.
            String[] headers = {"序号", "名称", "项目", "尺寸", "数量", "单价", "小计", "合计", "项目±", "名称±"};
            for (int i = 0; i < headers.length; i++) {
                TextView tv = new TextView(row.getContext());
                tv.setText(headers[i]);
                tv.setTextSize(13);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(2, 0, 2, 0);
                tv.setTextColor(Color.WHITE);
                tv.setTypeface(null, android.graphics.Typeface.BOLD);
                tv.setBackground(createHeaderBg());
                row.addView(tv, colParams(i));
            }
        }
        /**
         * The header has no data, so binding leaves it unchanged.
         */
        @Override void bind(int[] pos) { /* static */ }
    }

    // ==================== GroupHolder ====================
    class GroupHolder extends BaseViewHolder {
        private final LinearLayout item;
        private final TextView seqText;
        private final EditText nameEdit;
        private final TextView totalText;
        private final LinearLayout projectContainer;
        /**
         * Index of the currently bound group. The button lambdas read it when clicked, so a
         * recycled holder acts on the group it shows now, not on the one it was created for.
         */
        private int gi;
        /**
         * One flag shared by the name field and every project row of this holder, so any
         * code-driven setText in the holder silences all of its watchers.
         */
        private boolean suppress;

        GroupHolder(LinearLayout item) {
            super(item);
            this.item = item;
            Context ctx = item.getContext();

            LinearLayout seqCell = new LinearLayout(ctx);
            seqCell.setOrientation(LinearLayout.VERTICAL);
            seqCell.setGravity(Gravity.CENTER);
            seqCell.setBackground(createCellBorder());
            seqText = createTextView(ctx);
            seqText.setTextColor(Color.BLACK);
            seqText.setTypeface(null, android.graphics.Typeface.BOLD);
            seqCell.addView(seqText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.addView(seqCell, colParams(0));

            LinearLayout nameCell = new LinearLayout(ctx);
            nameCell.setOrientation(LinearLayout.VERTICAL);
            nameCell.setGravity(Gravity.CENTER_VERTICAL);
            nameCell.setBackground(createCellBorder());
            nameEdit = createEditText(ctx);
            nameEdit.setBackground(null);
            nameCell.addView(nameEdit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.addView(nameCell, colParams(1));

            // Vertical column covering columns 2 to 9: the group's header row on top, with the
            // project rows stacked beneath it.
            LinearLayout contentCol = new LinearLayout(ctx);
            contentCol.setOrientation(LinearLayout.VERTICAL);
            item.addView(contentCol, contentColParams());

            LinearLayout ghRow = new LinearLayout(ctx);
            ghRow.setOrientation(LinearLayout.HORIZONTAL);
            ghRow.setGravity(Gravity.CENTER_VERTICAL);
            ghRow.setBackgroundColor(Color.WHITE);
            ghRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp2px(ctx, ROW_HEIGHT_DP)));

            // Columns 2 to 6 stay blank on the group header row; only the group total and the two
            // button columns carry content.
            for (int c = 2; c < 7; c++) {
                View blank = createBlank(ctx);
                blank.setBackground(createCellBorder());
                ghRow.addView(blank, colParams(c));
            }

            totalText = createTextView(ctx);
            totalText.setBackground(createCellBorder());
            totalText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            totalText.setPadding(4, 0, 4, 0);
            totalText.setTypeface(null, android.graphics.Typeface.BOLD);
            ghRow.addView(totalText, colParams(7));

            // Add asks the callback for a new project in this group; delete asks to remove the
            // last project only, and does nothing when the group has none.
            LinearLayout opProj = createOpCol(ctx,
                    () -> callback.onAddProject(gi),
                    () -> {
                        Group g = groups.get(gi);
                        if (!g.projects.isEmpty()) callback.onDeleteProject(gi, g.projects.size() - 1);
                    });
            ghRow.addView(opProj, colParams(8));

            // The second button pair works at group level: add asks for a new group, delete asks
            // to remove this group.
            LinearLayout opName = createOpCol(ctx,
                    () -> callback.onAddGroup(),
                    () -> callback.onDeleteGroup(gi));
            ghRow.addView(opName, colParams(9));

            contentCol.addView(ghRow);

            projectContainer = new LinearLayout(ctx);
            projectContainer.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 1 lets the project container take the height left below the
            // group header row.
            contentCol.addView(projectContainer, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            nameEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void afterTextChanged(Editable s) {
                    if (suppress) return;
                    // The name is written into the group directly; project watchers read it later
                    // for price-rule matching and the size formula context.
                    groups.get(gi).name = s.toString();
                    callback.onDataChanged();
                }
            });
        }

        @Override void bind(int[] pos) {
            gi = pos[1];
            Group g = groups.get(gi);
            // One header row plus one row per project, each ROW_HEIGHT_DP tall; with 3 projects
            // that is 4 × 44 = 176 dp, or 352 px at density 2.
            int h = dp2px(item.getContext(), (g.projects.size() + 1) * ROW_HEIGHT_DP);

            // The layout params are only written back when the height really changes, which avoids
            // an extra layout pass on rebinding.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) item.getLayoutParams();
            if (lp == null) item.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, h));
            else if (lp.height != h) { lp.height = h; item.setLayoutParams(lp); }

            suppress = true;
            seqText.setText(String.valueOf(g.seq));
            nameEdit.setText(g.name);
            suppress = false;

            // Project rows are rebuilt on each bind, so every row's watchers capture the current
            // group and project index and never carry stale indices from an earlier binding.
            projectContainer.removeAllViews();
            for (int pi = 0; pi < g.projects.size(); pi++) {
                projectContainer.addView(createProjectRow(gi, pi));
            }

            refreshTotal();
        }

        void refreshTotal() {
            Group g = groups.get(gi);
            double gt = g.getGroupTotal(floor);
            // A total of zero or below shows an empty cell instead of 0 or 0.00.
            totalText.setText(gt > 0 ? String.format(Locale.US, floor ? "%.0f" : "%.2f", gt) : "");
        }

        /**
         * The gi and pi parameters hide the field gi; the watchers below capture these values,
         * which stay correct only until the next bind rebuilds the rows.
         */
        LinearLayout createProjectRow(int gi, int pi) {
            Context ctx = item.getContext();
            Group g = groups.get(gi);
            ProjectItem p = g.projects.get(pi);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(Color.WHITE);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp2px(ctx, ROW_HEIGHT_DP)));

            EditText projectEdit = createEditText(ctx);
            projectEdit.setBackground(createCellBorder());
            row.addView(projectEdit, colParams(2));
            EditText sizeEdit = createEditText(ctx);
            sizeEdit.setBackground(createCellBorder());
            row.addView(sizeEdit, colParams(3));
            EditText numEdit = createEditText(ctx);
            numEdit.setBackground(createCellBorder());
            numEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            row.addView(numEdit, colParams(4));
            EditText priceEdit = createEditText(ctx);
            priceEdit.setBackground(createCellBorder());
            priceEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            row.addView(priceEdit, colParams(5));

            TextView subtotalText = createTextView(ctx);
            subtotalText.setBackground(createCellBorder());
            subtotalText.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(subtotalText, colParams(6));

            View blank7 = createBlank(ctx);
            blank7.setBackground(createCellBorder());
            row.addView(blank7, colParams(7));

            View blank8 = createBlank(ctx);
            blank8.setBackground(createCellBorder());
            row.addView(blank8, colParams(8));

            View blank9 = createBlank(ctx);
            blank9.setBackground(createCellBorder());
            row.addView(blank9, colParams(9));

            // Filling the four fields in code would otherwise trigger all four watchers and report
            // changes the user did not make.
            suppress = true;
            projectEdit.setText(p.project);
            sizeEdit.setText(p.size);
            numEdit.setText(p.num);
            priceEdit.setText(p.price);
            suppress = false;

            refreshSubtotal(gi, pi, subtotalText);

            projectEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void afterTextChanged(Editable s) {
                    if (suppress) return;
                    ProjectItem pp = groups.get(gi).projects.get(pi);
                    pp.project = s.toString();
                    // Auto-pricing applies only when a rule matches the group name and project,
                    // has at least one price, and the price is still blank; it takes the rule's
                    // first price and sets the quantity to 1 if that is blank. The early return
                    // avoids running the shared refresh a second time.
                    if (autoPrice) {
                        PriceUtils.PriceRule match = PriceUtils.findMatch(priceRules, groups.get(gi).name, pp.project);
                        if (match != null && !match.prices.isEmpty()
                                && (pp.price == null || pp.price.trim().isEmpty())) {
                            pp.price = match.prices.get(0);
                            if (pp.num == null || pp.num.trim().isEmpty()) pp.num = "1";
                            suppress = true;
                            priceEdit.setText(pp.price);
                            numEdit.setText(pp.num);
                            suppress = false;
                            refreshSubtotal(gi, pi, subtotalText);
                            refreshTotals();
                            callback.onDataChanged();
                            return;
                        }
                    }
                    refreshSubtotal(gi, pi, subtotalText);
                    refreshTotals();
                    callback.onDataChanged();
                }
            });

            sizeEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void afterTextChanged(Editable s) {
                    if (suppress) return;
                    ProjectItem pp = groups.get(gi).projects.get(pi);
                    pp.size = s.toString();
                    String sizeStr = s.toString();
                    // The formula path runs only when formulas exist and the size is not blank,
                    // passing group name and project as context. If it yields no value, control
                    // falls through to the plain size calculation below.
                    if (sizeFormulas != null && !sizeFormulas.isEmpty() && !sizeStr.trim().isEmpty()) {
                        Group g = groups.get(gi);
                        String ctx = g.name + " " + pp.project;
                        CalcUtils.CalcResult r = CalcUtils.calcNumFromSize(sizeStr, sizeFormulas, ctx);
                        if (r != null && r.value != null) {
                            pp.num = String.valueOf(r.value);
                            suppress = true; numEdit.setText(pp.num); suppress = false;
                            refreshSubtotal(gi, pi, subtotalText);
                            refreshTotals();
                            callback.onDataChanged();
                            return;
                        }
                    }
                    // With no value from the size text, the quantity is left as it was and only
                    // the subtotal and totals are refreshed.
                    CalcUtils.CalcResult r = CalcUtils.calcNumFromSize(sizeStr);
                    if (r.value != null) {
                        pp.num = String.valueOf(r.value);
                        suppress = true; numEdit.setText(pp.num); suppress = false;
                    }
                    refreshSubtotal(gi, pi, subtotalText);
                    refreshTotals();
                    callback.onDataChanged();
                }
            });

            numEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void afterTextChanged(Editable s) {
                    if (suppress) return;
                    // Stores the raw text; parsing and the subtotal are left to getSubtotal.
                    groups.get(gi).projects.get(pi).num = s.toString();
                    refreshSubtotal(gi, pi, subtotalText);
                    refreshTotals();
                    callback.onDataChanged();
                }
            });

            priceEdit.addTextChangedListener(new SimpleTextWatcher() {
                @Override public void afterTextChanged(Editable s) {
                    if (suppress) return;
                    ProjectItem pp = groups.get(gi).projects.get(pi);
                    pp.price = s.toString();
                    // Entering a price while the quantity is blank defaults the quantity to 1,
                    // e.g. price "12" with empty quantity becomes quantity "1" and the subtotal
                    // uses that.
                    if (!s.toString().trim().isEmpty() && (pp.num == null || pp.num.trim().isEmpty())) {
                        pp.num = "1";
                        suppress = true; numEdit.setText("1"); suppress = false;
                    }
                    refreshSubtotal(gi, pi, subtotalText);
                    refreshTotals();
                    callback.onDataChanged();
                }
            });

            return row;
        }

        void refreshSubtotal(int gi, int pi, TextView subtotalText) {
            ProjectItem p = groups.get(gi).projects.get(pi);
            // A null subtotal, as getSubtotal may return, leaves the cell empty.
            Double subtotal = p.getSubtotal(floor);
            subtotalText.setText(subtotal != null
                    ? (floor ? String.format(Locale.US, "%.0f", subtotal) : String.format(Locale.US, "%.2f", subtotal))
                    : "");
        }
    }

    // ==================== 组件创建方法 ====================
    private TextView createTextView(Context ctx) {
        // Shared defaults for display cells: 13sp text, centred, small side padding.
        TextView tv = new TextView(ctx);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(2, 0, 2, 0);
        return tv;
    }

    private EditText createEditText(Context ctx) {
        EditText et = new EditText(ctx);
        et.setTextSize(13);
        et.setGravity(Gravity.CENTER);
        et.setSingleLine();
        // Clearing the minimum sizes lets the field shrink to fit the fixed-height rows and narrow
        // columns.
        et.setMinHeight(0);
        et.setMinWidth(0);
        et.setBackground(null);
        et.setPadding(4, 0, 4, 0);
        return et;
    }

    private Button createOpButton(Context ctx, String text, int bgColor) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(bgColor);
        b.setTextSize(12);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setMinWidth(0);
        b.setMinHeight(0);
        // No padding and no minimum size, so the "+" and "-" text fits inside the half-height
        // button slots.
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    private LinearLayout createOpCol(Context ctx, Runnable onAdd, Runnable onDelete) {
        LinearLayout opCol = new LinearLayout(ctx);
        opCol.setOrientation(LinearLayout.VERTICAL);
        opCol.setBackground(createCellBorder());

        Button addBtn = createOpButton(ctx, "+", COLOR_ADD_BTN);
        Button delBtn = createOpButton(ctx, "-", COLOR_DEL_BTN);
        // Both buttons get height 0 and weight 1, so they split the column's height equally, add
        // on top and delete below.
        opCol.addView(addBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        opCol.addView(delBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addBtn.setOnClickListener(v -> onAdd.run());
        delBtn.setOnClickListener(v -> onDelete.run());
        return opCol;
    }

    private View createBlank(Context ctx) {
        // A white placeholder that only fills a column so the grid keeps its shape.
        View v = new View(ctx);
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    /**
     * Leaves only afterTextChanged to implement, which is the only hook every watcher in this
     * adapter uses.
     */
    abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private void refreshTotals() {
        // Without an attached RecyclerView there are no visible holders to update, so the call
        // does nothing.
        RecyclerView rv = recyclerViewRef != null ? recyclerViewRef.get() : null;
        if (rv == null) return;
        // Only holders currently shown are refreshed; a group or info row off screen recomputes
        // its total on its next bind, and the header row is skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder vh = rv.getChildViewHolder(rv.getChildAt(i));
            if (vh instanceof GroupHolder)
                ((GroupHolder) vh).refreshTotal();
            else if (vh instanceof InfoHolder)
                ((InfoHolder) vh).refreshTotal();
        }
    }
}
