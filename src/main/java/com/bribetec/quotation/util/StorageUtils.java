/*
 * Persists the quotation app's data in one private SharedPreferences file and reads it back.
 * Structured data (groups with their project rows, price rules, size formulas and recent-file
 * paths) is stored as JSON text under a single key each, while switches, field values, export
 * directories, relay settings and copy count are stored as plain preference entries. The group,
 * price-rule and size-formula loaders fall back to built-in defaults when nothing is stored, the
 * stored list is empty or parsing fails. Save methods write asynchronously with apply() and
 * swallow exceptions, so a failed save leaves the previously stored value in place.
 */
package com.bribetec.quotation.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 存储工具类，封装 SharedPreferences 的读写操作
 * 用于持久化保存用户的偏好设置和数据
 */
public class StorageUtils {

    /**
     * Every key below lives in this one file; renaming the file or any key makes data saved under
     * the old name unreachable, and callers then get the defaults instead.
     */
    private static final String PREFS_NAME = "bribetec_quotation";
    private static final String KEY_GROUPS = "groups";
    private static final String KEY_PRICE_RULES = "price_rules";
    private static final String KEY_FLOOR_E = "floor_e";
    private static final String KEY_AUTO_PRICE = "auto_price";
    private static final String KEY_P_VAL = "p_val";
    private static final String KEY_H1_VAL = "h1_val";
    private static final String KEY_H2_VAL = "h2_val";
    private static final String KEY_D_VAL = "d_val";
    private static final String KEY_A1_VAL = "a1_val";
    private static final String KEY_A2_VAL = "a2_val";
    private static final String KEY_WORD_DIR = "word_export_dir";
    private static final String KEY_IMAGE_DIR = "image_export_dir";
    private static final String KEY_RELAY_ACCOUNT = "relay_account";
    private static final String KEY_RELAY_URL = "relay_server_url";
    private static final String KEY_EXPORT_COPIES = "export_copies";
    private static final String KEY_RECENT_FILES = "recent_files";
    private static final String KEY_SIZE_FORMULAS = "size_formulas";

    /** 获取 SharedPreferences 实例 */
    public static SharedPreferences getPrefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app. Each accessor re-fetches the
        // instance here instead of caching it, so every method needs a Context.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ========== 分组数据 ==========

    /**
     * 从 SharedPreferences 加载分组列表
     * 如果没有保存过数据则返回默认的 2 个分组（每个含 1 条项目）
     */
    public static List<Group> loadGroups(Context ctx) {
        // Any exception while parsing, such as a malformed element, discards the groups already
        // read and returns the full defaults rather than a partial list.
        List<Group> groups = new ArrayList<>();
        try {
            String json = getPrefs(ctx).getString(KEY_GROUPS, "");
            if (json.isEmpty()) return getDefaultGroups();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject gObj = arr.getJSONObject(i);
                Group g = new Group();
                // A group saved without a seq gets its 1-based position, so the third element with
                // no seq becomes 3.
                g.seq = gObj.optInt("seq", i + 1);
                g.name = gObj.optString("name", "");
                g.owner = gObj.optString("owner", "");
                g.h1Val = gObj.optString("h1Val", "");
                g.h2Val = gObj.optString("h2Val", "");
                g.address = gObj.optString("address", "");
                g.a1Val = gObj.optString("a1Val", "");
                g.a2Val = gObj.optString("a2Val", "");
                JSONArray pArr = gObj.optJSONArray("projects");
                if (pArr != null) {
                    for (int j = 0; j < pArr.length(); j++) {
                        JSONObject pObj = pArr.getJSONObject(j);
                        ProjectItem p = new ProjectItem();
                        p.project = pObj.optString("project", "");
                        p.size = pObj.optString("size", "");
                        p.num = pObj.optString("num", "");
                        p.price = pObj.optString("price", "");
                        p.manualE = pObj.optString("manualE", "");
                        g.projects.add(p);
                    }
                }
                // Guarantees each loaded group has at least one project row; a group stored with
                // an empty or absent "projects" array gets one blank ProjectItem.
                if (g.projects.isEmpty()) g.projects.add(new ProjectItem());
                groups.add(g);
            }
        } catch (Exception e) {
            return getDefaultGroups();
        }
        // A stored "[]" parses without error but yields no groups, so it is treated the same as no
        // data and replaced by the defaults.
        return groups.isEmpty() ? getDefaultGroups() : groups;
    }

    /**
     * 将分组列表序列化为 JSON 并存入 SharedPreferences
     */
    public static void saveGroups(Context ctx, List<Group> groups) {
        // Each group and its rows are written with the same field names loadGroups reads. A field
        // left null is dropped from the JSON object by put and comes back as an empty string
        // through optString on load.
        try {
            JSONArray arr = new JSONArray();
            for (Group g : groups) {
                JSONObject gObj = new JSONObject();
                gObj.put("seq", g.seq);
                gObj.put("name", g.name);
                gObj.put("owner", g.owner);
                gObj.put("h1Val", g.h1Val);
                gObj.put("h2Val", g.h2Val);
                gObj.put("address", g.address);
                gObj.put("a1Val", g.a1Val);
                gObj.put("a2Val", g.a2Val);
                JSONArray pArr = new JSONArray();
                for (ProjectItem p : g.projects) {
                    JSONObject pObj = new JSONObject();
                    pObj.put("project", p.project);
                    pObj.put("size", p.size);
                    pObj.put("num", p.num);
                    pObj.put("price", p.price);
                    pObj.put("manualE", p.manualE);
                    pArr.put(pObj);
                }
                gObj.put("projects", pArr);
                arr.put(gObj);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following loadGroups already sees the new JSON.
            getPrefs(ctx).edit().putString(KEY_GROUPS, arr.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * 返回默认的 2 个分组，每个分组预填 1 条空项目
     * 用于首次启动或数据损坏时的初始化
     */
    private static List<Group> getDefaultGroups() {
        // Builds a fresh list on every call, so callers may modify the result without affecting
        // later defaults.
        List<Group> groups = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Group g = new Group(i);
            g.projects.add(new ProjectItem());
            groups.add(g);
        }
        return groups;
    }

    // ========== 定价规则 ==========

    /**
     * 从 SharedPreferences 加载定价规则列表
     */
    public static List<PriceUtils.PriceRule> loadPriceRules(Context ctx) {
        List<PriceUtils.PriceRule> rules = new ArrayList<>();
        try {
            String json = getPrefs(ctx).getString(KEY_PRICE_RULES, "");
            // Missing or empty stored text falls back to the rules supplied by PriceUtils.
            if (json.isEmpty()) return PriceUtils.getDefaultRules();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String kw = obj.optString("keyword", "");
                JSONArray pArr = obj.optJSONArray("prices");
                List<String> prices = new ArrayList<>();
                if (pArr != null) {
                    for (int j = 0; j < pArr.length(); j++) {
                        // Non-string or missing entries in "prices" become empty strings, keeping
                        // each rule's price positions aligned with their indexes.
                        prices.add(pArr.optString(j, ""));
                    }
                }
                rules.add(new PriceUtils.PriceRule(kw, prices));
            }
        } catch (Exception e) {
            return PriceUtils.getDefaultRules();
        }
        // If every stored rule was dropped at save time, the stored array is "[]" and this returns
        // the defaults instead of an empty list.
        return rules.isEmpty() ? PriceUtils.getDefaultRules() : rules;
    }

    /**
     * 将定价规则列表序列化为 JSON 并存入 SharedPreferences
     */
    public static void savePriceRules(Context ctx, List<PriceUtils.PriceRule> rules) {
        try {
            JSONArray arr = new JSONArray();
            for (PriceUtils.PriceRule r : rules) {
                // Rules whose keyword is null or only whitespace are not stored at all; saving a
                // list made only of such rules stores "[]", which the loader answers with the
                // default rules.
                if (r.keyword == null || r.keyword.trim().isEmpty()) continue;
                JSONObject obj = new JSONObject();
                obj.put("keyword", r.keyword);
                JSONArray pArr = new JSONArray();
                // Null prices are stored as empty strings so their slot in the array is kept.
                for (String p : r.prices) pArr.put(p != null ? p : "");
                obj.put("prices", pArr);
                arr.put(obj);
            }
            getPrefs(ctx).edit().putString(KEY_PRICE_RULES, arr.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }

    // ========== 开关状态 ==========

    /** floorE 开关，默认 false（关闭） */
    public static boolean getFloorE(Context ctx) { return getPrefs(ctx).getBoolean(KEY_FLOOR_E, false); }
    /**
     * Boolean switches are stored as native preference booleans rather than JSON; both default to
     * off when never set.
     */
    public static void setFloorE(Context ctx, boolean v) { getPrefs(ctx).edit().putBoolean(KEY_FLOOR_E, v).apply(); }
    /** 自动匹配定价开关，默认 false（关闭） */
    public static boolean getAutoPrice(Context ctx) { return getPrefs(ctx).getBoolean(KEY_AUTO_PRICE, false); }
    public static void setAutoPrice(Context ctx, boolean v) { getPrefs(ctx).edit().putBoolean(KEY_AUTO_PRICE, v).apply(); }

    // ========== 字符串值 ==========

    /** 获取字符串值的通用方法 */
    public static String getString(Context ctx, String key, String def) {
        // Generic accessors over the same file; the typed helpers below are thin wrappers that fix
        // the key and use "" as default.
        return getPrefs(ctx).getString(key, def);
    }
    /** 设置字符串值的通用方法 */
    public static void setString(Context ctx, String key, String val) {
        getPrefs(ctx).edit().putString(key, val).apply();
    }

    // P 值
    public static void savePVal(Context ctx, String v) { setString(ctx, KEY_P_VAL, v); }
    public static String loadPVal(Context ctx) { return getString(ctx, KEY_P_VAL, ""); }
    // H1 值
    public static void saveH1Val(Context ctx, String v) { setString(ctx, KEY_H1_VAL, v); }
    public static String loadH1Val(Context ctx) { return getString(ctx, KEY_H1_VAL, ""); }
    // H2 值
    public static void saveH2Val(Context ctx, String v) { setString(ctx, KEY_H2_VAL, v); }
    public static String loadH2Val(Context ctx) { return getString(ctx, KEY_H2_VAL, ""); }
    // D 值
    public static void saveDVal(Context ctx, String v) { setString(ctx, KEY_D_VAL, v); }
    public static String loadDVal(Context ctx) { return getString(ctx, KEY_D_VAL, ""); }
    // A1 值
    public static void saveA1Val(Context ctx, String v) { setString(ctx, KEY_A1_VAL, v); }
    public static String loadA1Val(Context ctx) { return getString(ctx, KEY_A1_VAL, ""); }
    // A2 值
    public static void saveA2Val(Context ctx, String v) { setString(ctx, KEY_A2_VAL, v); }
    public static String loadA2Val(Context ctx) { return getString(ctx, KEY_A2_VAL, ""); }

    // ========== 导出路径 ==========

    /** Word 导出目录 */
    public static void saveWordDir(Context ctx, String v) { setString(ctx, KEY_WORD_DIR, v); }
    public static String loadWordDir(Context ctx) { return getString(ctx, KEY_WORD_DIR, ""); }
    /** 图片导出目录 */
    public static void saveImageDir(Context ctx, String v) { setString(ctx, KEY_IMAGE_DIR, v); }
    public static String loadImageDir(Context ctx) { return getString(ctx, KEY_IMAGE_DIR, ""); }

    // ========== 中继服务器 ==========

    /** 中继账号 */
    public static void saveRelayAccount(Context ctx, String v) { setString(ctx, KEY_RELAY_ACCOUNT, v); }
    public static String loadRelayAccount(Context ctx) { return getString(ctx, KEY_RELAY_ACCOUNT, ""); }
    /** 中继服务器地址 */
    public static void saveRelayUrl(Context ctx, String v) { setString(ctx, KEY_RELAY_URL, v); }
    /**
     * Unlike the other string settings, the relay address has a non-empty built-in default used
     * until the user saves one.
     */
    public static String loadRelayUrl(Context ctx) { return getString(ctx, KEY_RELAY_URL, "ws://localhost:3099"); }

    // ========== 导出份数 ==========

    /** 每次导出的文档份数，默认 1 */
    public static void saveExportCopies(Context ctx, int v) { getPrefs(ctx).edit().putInt(KEY_EXPORT_COPIES, v).apply(); }
    /**
     * Defaults to 1 copy when never saved; the value is stored as given, with no range check.
     */
    public static int loadExportCopies(Context ctx) { return getPrefs(ctx).getInt(KEY_EXPORT_COPIES, 1); }

    // ========== 历史文件 ==========

    /** 读取最近文件路径列表（新文件在前） */
    public static List<String> loadRecentFiles(Context ctx) {
        // On a parse failure the paths read before the error are kept and returned; an unset key
        // yields an empty list, never null.
        List<String> list = new ArrayList<>();
        try {
            String json = getPrefs(ctx).getString(KEY_RECENT_FILES, "");
            if (json.isEmpty()) return list;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) list.add(arr.getString(i));
        } catch (Exception e) { /* ignore */ }
        return list;
    }
    /** 保存最近文件路径列表 */
    public static void saveRecentFiles(Context ctx, List<String> files) {
        try {
            JSONArray arr = new JSONArray();
            // Order is preserved as given, so the list's first element stays first after reload.
            for (String f : files) arr.put(f);
            getPrefs(ctx).edit().putString(KEY_RECENT_FILES, arr.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }
    /** 将新文件路径添加到列表头部，去重，最多保留 20 条 */
    public static void addRecent(Context ctx, String path, List<String> recentFiles) {
        // Mutates the caller's list in place before saving it. remove(Object) drops the existing
        // equal entry, so re-adding a path moves it to the front rather than duplicating it.
        recentFiles.remove(path);
        recentFiles.add(0, path);
        // Trims to at most 20 entries, dropping the oldest: with 20 stored paths, adding a new one
        // gives 21 and subList(20, 21).clear() removes the last.
        if (recentFiles.size() > 20) recentFiles.subList(20, recentFiles.size()).clear();
        saveRecentFiles(ctx, recentFiles);
    }

    // ========== 尺寸公式 ==========

    /**
     * 加载尺寸公式列表
     * 返回 [{enabled, mode, keyword, style, formula}, ...]
     * 内部使用 HashMap<String, Object> 表示一条公式规则
     */
    public static List<Map<String, Object>> loadSizeFormulas(Context ctx) {
        // Each formula is a map with the keys enabled, mode, keyword, style and formula; missing
        // JSON fields get the same fallbacks as the default rule, with enabled true and keyword,
        // style and formula empty.
        List<Map<String, Object>> formulas = new ArrayList<>();
        try {
            String json = getPrefs(ctx).getString(KEY_SIZE_FORMULAS, "");
            if (json.isEmpty()) return getDefaultSizeFormulas();
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                Map<String, Object> item = new HashMap<>();
                item.put("enabled", obj.optBoolean("enabled", true));
                item.put("mode", obj.optString("mode", "尺寸样式"));
                item.put("keyword", obj.optString("keyword", ""));
                item.put("style", obj.optString("style", ""));
                item.put("formula", obj.optString("formula", ""));
                formulas.add(item);
            }
        } catch (Exception e) {
            return getDefaultSizeFormulas();
        }
        // An empty stored array, like a parse failure, yields the single default formula, so
        // callers always get at least one entry.
        return formulas.isEmpty() ? getDefaultSizeFormulas() : formulas;
    }

    /** 保存尺寸公式列表 */
    public static void saveSizeFormulas(Context ctx, List<Map<String, Object>> formulas) {
        try {
            JSONArray arr = new JSONArray();
            for (Map<String, Object> item : formulas) {
                JSONObject obj = new JSONObject();
                // Values are cast to Boolean or String; a map holding another type throws, the
                // exception is swallowed and the whole save is skipped, leaving the stored list
                // unchanged. Null values are written as the same fallbacks loadSizeFormulas uses.
                obj.put("enabled", item.get("enabled") != null ? (Boolean) item.get("enabled") : true);
                obj.put("mode", item.get("mode") != null ? (String) item.get("mode") : "尺寸样式");
                obj.put("keyword", item.get("keyword") != null ? (String) item.get("keyword") : "");
                obj.put("style", item.get("style") != null ? (String) item.get("style") : "");
                obj.put("formula", item.get("formula") != null ? (String) item.get("formula") : "");
                arr.put(obj);
            }
            getPrefs(ctx).edit().putString(KEY_SIZE_FORMULAS, arr.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * 返回尺寸公式的原始 JSON 字符串，未保存时返回默认公式的 JSON
     */
    public static String loadSizeFormulasRaw(Context ctx) {
        // Returns the stored text exactly as saved, without parsing or validating it; only an
        // unset or empty value is replaced by the serialized default formula.
        try {
            String json = getPrefs(ctx).getString(KEY_SIZE_FORMULAS, "");
            if (json.isEmpty()) {
                List<Map<String, Object>> def = getDefaultSizeFormulas();
                JSONArray arr = new JSONArray();
                for (Map<String, Object> item : def) {
                    JSONObject obj = new JSONObject();
                    obj.put("enabled", item.get("enabled"));
                    obj.put("mode", item.get("mode"));
                    obj.put("keyword", item.get("keyword"));
                    obj.put("style", item.get("style"));
                    obj.put("formula", item.get("formula"));
                    arr.put(obj);
                }
                return arr.toString();
            }
            return json;
        } catch (Exception e) {
            // Serialization failure of the defaults yields an empty JSON array rather than null.
            return "[]";
        }
    }

    /** 默认尺寸公式（一条默认规则） */
    private static List<Map<String, Object>> getDefaultSizeFormulas() {
        // A single enabled rule with no keyword, using style "A×B" and formula "A*B"; a new list
        // and map are built on each call so callers can edit them freely.
        List<Map<String, Object>> formulas = new ArrayList<>();
        Map<String, Object> def = new HashMap<>();
        def.put("enabled", true);
        def.put("mode", "尺寸样式");
        def.put("keyword", "");
        def.put("style", "A×B");
        def.put("formula", "A*B");
        formulas.add(def);
        return formulas;
    }
}
