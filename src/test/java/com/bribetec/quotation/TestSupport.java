/*
 * Test helpers that start MainActivity under Robolectric, find table cells by walking fixed child
 * indices from RecyclerView row views, and act on them by clicking, typing and pressing dialog
 * buttons. Each action ends with idle(), so work posted to the main looper has run before the test
 * reads views back. row() forces a layout first so the wanted view holder exists.
 */
package com.bribetec.quotation;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Drives MainActivity's real views the way a user does. */
final class TestSupport {
    private TestSupport() {}

    static MainActivity start() {
        // setup() takes the activity through create, start and resume before it is returned.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Runs the main looper past the 400 ms trailing-row check and lets the table lay out. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static View row(MainActivity a, int adapterPos) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // The list is laid out 1080 px wide and 100000 px tall so that rows below a normal screen
        // are still bound; a row past that height would give no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 100000);
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(adapterPos);
        if (vh == null) throw new AssertionError("no row at " + adapterPos);
        return vh.itemView;
    }

    static View child(View v, int... path) {
        // Each index picks a child of the previous view, so any view along the path that is not a
        // ViewGroup fails the cast.
        for (int i : path) v = ((ViewGroup) v).getChildAt(i);
        return v;
    }

    static EditText groupName(MainActivity a, int gi) {
        // Group gi sits at adapter position gi + 1; for example, group 0 is row 1, and its name
        // field is the first child of the row's second child.
        return (EditText) child(row(a, gi + 1), 1, 0);
    }

    /** col: 0 项目, 1 尺寸, 2 数量, 3 单价, 4 小计 */
    static TextView item(MainActivity a, int gi, int pi, int col) {
        return (TextView) child(row(a, gi + 1), 2, 1, pi, col);
    }

    static String groupTotal(MainActivity a, int gi) {
        return ((TextView) child(row(a, gi + 1), 2, 0, 5)).getText().toString();
    }

    /** which: 0 item +, 1 item -, 2 group +, 3 group - */
    static void groupButton(MainActivity a, int gi, int which) {
        // which / 2 picks the button container (child 6 for items, 7 for groups) and which % 2
        // picks the button in it; for example, which 3 gives child 7, index 1, the group minus
        // button.
        child(row(a, gi + 1), 2, 0, 6 + which / 2, which % 2).performClick();
        idle();
    }

    static int itemCount(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        return rv.getAdapter().getItemCount();
    }

    static View infoRow(MainActivity a) {
        // The info row is always the last adapter position.
        return row(a, itemCount(a) - 1);
    }

    /** i: 0 户主, 1, 2, 3 地址, 4, 5 */
    static EditText infoField(MainActivity a, int i) {
        ViewGroup cell = (ViewGroup) child(infoRow(a), i);
        // The editable field is taken as the last child of the cell, whatever label views come
        // before it.
        return (EditText) cell.getChildAt(cell.getChildCount() - 1);
    }

    static String grandTotal(MainActivity a) {
        return ((TextView) child(infoRow(a), 6)).getText().toString();
    }

    static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }

    static AlertDialog dialog() {
        // The cast fails if the most recently shown dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        idle();
    }
}
