/*
 * Types into the table through the TestSupport helpers as a user would, then checks cell text,
 * group and grand totals, and what StorageUtils saved. The tests cover editing and the trailing
 * blank rows, size-to-quantity, auto price, floor mode, the row and group buttons with their
 * confirm dialogs, and the six info fields.
 */
package com.bribetec.quotation;

import static com.bribetec.quotation.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.bribetec.quotation.model.Group;
import com.bribetec.quotation.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 2 to 7: the table, typed into as a user does. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {

    private static String text(TextView v) { return v.getText().toString(); }

    @Test
    public void editingUpdatesTotalsKeepsTrailingRowsAndSaves() {
        MainActivity a = start();
        type(groupName(a, 1), "厨房");
        type(item(a, 1, 0, 0), "台面");
        type(item(a, 1, 0, 2), "2");
        type(item(a, 1, 0, 3), "3.5");
        // The subtotal is 2 × 3.5 = 7, shown with two decimals like the totals.
        assertEquals("7.00", text(item(a, 1, 0, 4)));
        assertEquals("7.00", groupTotal(a, 1));
        assertEquals("总计：7.00", grandTotal(a));
        // a blank item closes the edited group and one blank group closes the table
        List<Group> saved = StorageUtils.loadGroups(a);
        // Editing the last group appends a blank group after it, giving three groups.
        assertEquals(3, saved.size());
        assertEquals(2, saved.get(1).projects.size());
        assertEquals("厨房", saved.get(1).name);
        assertEquals("3.5", saved.get(1).projects.get(0).price);
        // The appended group's row shows seq 3.
        assertEquals("3", text((TextView) child(row(a, 3), 0, 0)));
    }

    @Test
    public void sizeFillsQuantityByFormulaElsePlainRule() {
        MainActivity a = start();
        type(item(a, 0, 0, 1), "2x3");
        // The default A*B formula gives 6, shown as "6.0".
        assertEquals("6.0", text(item(a, 0, 0, 2)));
        type(item(a, 0, 0, 1), "2x3x1");
        // Three numbers fit no style rule, so the plain size rule fills 10.
        assertEquals("10.0", text(item(a, 0, 0, 2)));
    }

    @Test
    public void autoPriceFillsBlankPriceAndQuantity() {
        MainActivity a = start();
        click(a, R.id.btn_auto_price);
        assertEquals("自动单价:开", text(a.findViewById(R.id.btn_auto_price)));
        type(item(a, 0, 0, 0), "柜体");
        // With auto price on, 柜体 takes the default price 680, a blank quantity becomes 1, and the
        // subtotal shows 680.00.
        assertEquals("680", text(item(a, 0, 0, 3)));
        assertEquals("1", text(item(a, 0, 0, 2)));
        assertEquals("680.00", text(item(a, 0, 0, 4)));
        // a typed price is never overwritten
        type(item(a, 1, 0, 3), "5");
        type(item(a, 1, 0, 0), "门板");
        assertEquals("5", text(item(a, 1, 0, 3)));
    }

    @Test
    public void floorTruncatesSubtotalsAndTotals() {
        MainActivity a = start();
        type(item(a, 0, 0, 2), "3");
        type(item(a, 0, 0, 3), "4.125");
        assertEquals("12.38", text(item(a, 0, 0, 4)));
        click(a, R.id.btn_floor);
        assertEquals("小计取整:开", text(a.findViewById(R.id.btn_floor)));
        // Floor mode shows 12.375 as 12, and totals lose their decimals too.
        assertEquals("12", text(item(a, 0, 0, 4)));
        assertEquals("12", groupTotal(a, 0));
        assertEquals("总计：12", grandTotal(a));
        // The floor setting is saved along with the change.
        assertTrue(StorageUtils.getFloorE(a));
    }

    @Test
    public void rowAndGroupButtons() {
        MainActivity a = start();
        // Group button 0 adds an item, 1 removes one, 2 adds a group, and 3 deletes the group
        // after a confirm.
        groupButton(a, 0, 0);
        assertEquals(2, StorageUtils.loadGroups(a).get(0).projects.size());
        groupButton(a, 0, 1);
        assertEquals(1, StorageUtils.loadGroups(a).get(0).projects.size());
        groupButton(a, 0, 2);
        assertEquals(5, itemCount(a));
        groupButton(a, 0, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, itemCount(a));
        // After a group is deleted, the remaining group is renumbered 2 in the second row.
        assertEquals("2", text((TextView) child(row(a, 2), 0, 0)));
        groupButton(a, 0, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, itemCount(a));
        groupButton(a, 0, 3);
        // Deleting the only group is refused with a toast and no dialog.
        assertEquals("至少保留一个分组。", ShadowToast.getTextOfLatestToast());
        assertEquals(3, itemCount(a));
        // after Clear the table still follows the groups
        click(a, R.id.btn_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        groupButton(a, 0, 2);
        assertEquals(4, itemCount(a));
        assertEquals(2, StorageUtils.loadGroups(a).size());
    }

    @Test
    public void infoRowIsKeptSavedAndRestored() {
        MainActivity a = start();
        String[] values = {"张三", "A1", "A2", "幸福路8号", "B1", "B2"};
        // Each of the six info fields is saved to its own key as it is typed.
        for (int i = 0; i < 6; i++) type(infoField(a, i), values[i]);
        assertEquals("张三", StorageUtils.loadPVal(a));
        assertEquals("A1", StorageUtils.loadH1Val(a));
        assertEquals("A2", StorageUtils.loadH2Val(a));
        assertEquals("幸福路8号", StorageUtils.loadDVal(a));
        assertEquals("B1", StorageUtils.loadA1Val(a));
        assertEquals("B2", StorageUtils.loadA2Val(a));
        // a rebind shows the typed values instead of the old ones
        type(item(a, 0, 0, 2), "1");
        assertEquals("幸福路8号", text(infoField(a, 3)));
        // A new activity restores all six values from storage.
        MainActivity b = start();
        for (int i = 0; i < 6; i++) assertEquals(values[i], text(infoField(b, i)));
    }
}
