/*
 * Round trips through StorageUtils against the Robolectric application context for groups, price
 * rules, recent files and size formulas. Each test also writes empty, broken or blank data and
 * checks the fallback that loading then gives.
 */
package com.bribetec.quotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.model.ProjectItem;
import com.bribetec.quotation.util.PriceUtils;
import com.bribetec.quotation.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Storage round trips and their fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void groupsRoundTripAndFallBackToDefaults() {
        Group g = new Group(7);
        g.name = "主卧";
        ProjectItem p = new ProjectItem();
        p.project = "衣柜";
        p.size = "2x3";
        p.num = "6";
        p.price = "10";
        p.manualE = "5";
        g.projects.add(p);
        // The second group is saved with no items at all.
        StorageUtils.saveGroups(ctx, Arrays.asList(g, new Group(8)));
        List<Group> back = StorageUtils.loadGroups(ctx);
        assertEquals(7, back.get(0).seq);
        assertEquals("主卧", back.get(0).name);
        ProjectItem q = back.get(0).projects.get(0);
        assertEquals(Arrays.asList("衣柜", "2x3", "6", "10", "5"), Arrays.asList(q.project, q.size, q.num, q.price, q.manualE));
        // a group stored without items gets one blank item
        assertEquals(1, back.get(1).projects.size());

        // Groups stored without seq are numbered by position, so the second one gets 2.
        StorageUtils.setString(ctx, "groups", "[{\"name\":\"a\"},{\"name\":\"b\"}]");
        assertEquals(2, StorageUtils.loadGroups(ctx).get(1).seq);
        // An empty array, malformed JSON and an array of non-objects each load as the two default
        // groups with blank names.
        for (String bad : new String[]{"[]", "{broken", "[1]"}) {
            StorageUtils.setString(ctx, "groups", bad);
            List<Group> d = StorageUtils.loadGroups(ctx);
            assertEquals(2, d.size());
            assertEquals("", d.get(0).name);
        }
    }

    @Test
    public void priceRulesDropBlankKeywordsAndFallBack() {
        List<PriceUtils.PriceRule> rules = new ArrayList<>();
        // A null price is stored and loaded back as "".
        rules.add(new PriceUtils.PriceRule("窗", Arrays.asList("1", null)));
        // A rule whose keyword is only blank is not kept.
        rules.add(new PriceUtils.PriceRule(" ", Arrays.asList("2")));
        StorageUtils.savePriceRules(ctx, rules);
        List<PriceUtils.PriceRule> back = StorageUtils.loadPriceRules(ctx);
        assertEquals(1, back.size());
        assertEquals(Arrays.asList("1", ""), back.get(0).prices);
        // Saving only the blank-keyword rule leaves nothing valid, so loading returns the default
        // rules.
        StorageUtils.savePriceRules(ctx, rules.subList(1, 2));
        assertEquals(PriceUtils.getDefaultRules().size(), StorageUtils.loadPriceRules(ctx).size());
    }

    @Test
    public void recentFilesMoveToFrontAndKeepTwenty() {
        List<String> recent = new ArrayList<>();
        // 21 adds of /f0 to /f20 overflow the cap of 20, which pushes out /f0. Re-adding /f5 moves
        // it to the front without a duplicate, leaving /f20 second.
        for (int i = 0; i < 21; i++) StorageUtils.addRecent(ctx, "/f" + i, recent);
        StorageUtils.addRecent(ctx, "/f5", recent);
        List<String> back = StorageUtils.loadRecentFiles(ctx);
        assertEquals(20, back.size());
        assertEquals("/f5", back.get(0));
        assertEquals("/f20", back.get(1));
        assertTrue(!back.contains("/f0"));
    }

    @Test
    public void sizeFormulasRoundTripAndDefaults() {
        List<Map<String, Object>> def = StorageUtils.loadSizeFormulas(ctx);
        // With nothing saved, one default rule with formula A*B is returned.
        assertEquals(1, def.size());
        assertEquals("A*B", def.get(0).get("formula"));
        def.get(0).put("enabled", false);
        def.get(0).put("mode", "关键词");
        def.get(0).put("keyword", "柜");
        // A null style is saved and comes back as "".
        def.get(0).put("style", null);
        StorageUtils.saveSizeFormulas(ctx, def);
        Map<String, Object> back = StorageUtils.loadSizeFormulas(ctx).get(0);
        assertEquals(false, back.get("enabled"));
        assertEquals("关键词", back.get("mode"));
        assertEquals("柜", back.get("keyword"));
        assertEquals("", back.get("style"));
        // A stored empty list falls back to the default rule.
        StorageUtils.setString(ctx, "size_formulas", "[]");
        assertEquals("A*B", StorageUtils.loadSizeFormulas(ctx).get(0).get("formula"));
        assertEquals("ws://localhost:3099", StorageUtils.loadRelayUrl(ctx));
    }
}
