/*
 * Checks that ProgressHelper ids stay bound to their own dialogs after other dialogs are removed.
 */
package com.elrora.tuyu.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressHelperTest {

    @Test
    public void removingADialogLeavesTheOthersIds()
    {
        Activity activity = Robolectric.buildActivity(SuccessView.class).setup().get();
        ProgressHelper helper = ProgressHelper.getInstance();
        int first = helper.createStandardProgressDialog(activity, "Please wait", "Loading");
        int second = helper.createStandardProgressDialog(activity, "Please wait", "Loading");
        // The third dialog object is taken before any removal. If ids shifted when the first was
        // removed, removing "second" would close this one and the last assertion would fail.
        ProgressDialog third = helper.getProgressDialog(activity, helper.createStandardProgressDialog(activity, "Please wait", "Loading"));
        ProgressDialog dialog = helper.getProgressDialog(activity, second);

        helper.removeStandardProgressDialog(activity, first);
        helper.removeStandardProgressDialog(activity, second);
        assertFalse(dialog.isShowing());
        assertTrue(third.isShowing());
    }
}
