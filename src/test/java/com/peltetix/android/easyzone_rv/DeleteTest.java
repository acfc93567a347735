/*
 * Deletes the Porch row with its trash icon and confirms the prompt. The row must leave the list
 * at once and the account's cloud record soon after, while Bath stays in both.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The trash icon of a row deletes that device, from the list and the account, after the user confirms. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class DeleteTest {
    @Test
    public void trashDeletesTheDeviceOfItsRow() {
        ListView list = Phone.start().findViewById(R.id.select_control_act_lv);
        list.scrollListBy(1000);
        Phone.run(100);
        // After the scroll, getChildAt counts from the first visible row, so subtracting
        // getFirstVisiblePosition reaches list position 7, the Porch row.
        list.getChildAt(7 - list.getFirstVisiblePosition()).findViewById(R.id.listview_delete_imgv_btn).performClick();
        Phone.run(100);
        assertTrue(Phone.shown().contains("Are you sure you want to delete this entry?"));
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        // The list updates at once: Bath and its Delete remain while Porch is gone.
        assertTrue(Phone.shown(), Phone.shown().contains("Bath\n  Delete") && !Phone.shown().contains("Porch"));

        // The cloud copy can lag, so the absence of Porch is waited for; Bath must still be there.
        assertTrue(Phone.until(() -> !Phone.cloudDevices().contains("Porch"), 20000));
        assertTrue(Phone.cloudDevices().contains("Bath"));
    }
}
