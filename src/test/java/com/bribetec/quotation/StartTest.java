/*
 * Starts MainActivity with a controller and checks the initial table: header, two default groups,
 * info row, a zero total and the login button. It then types a group name, destroys the activity
 * and starts a new one to show the name was saved and restored.
 */
package com.bribetec.quotation;

import static com.bribetec.quotation.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTableAndRestoresSavedState() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        // header, the two default groups, info row
        assertEquals(4, itemCount(a));
        assertEquals("序号", ((TextView) child(row(a, 0), 0)).getText().toString());
        assertEquals("1", ((TextView) child(row(a, 1), 0, 0)).getText().toString());
        assertEquals("2", ((TextView) child(row(a, 2), 0, 0)).getText().toString());
        // With floor off the grand total shows two decimals.
        assertEquals("总计：0.00", grandTotal(a));
        assertEquals("登录", ((TextView) a.findViewById(R.id.btn_login)).getText().toString());

        type(groupName(a, 0), "厨房");
        // The activity is fully torn down, so the new one can only get the name back from storage.
        c.pause().stop().destroy();

        MainActivity b = start();
        assertEquals("厨房", groupName(b, 0).getText().toString());
    }
}
