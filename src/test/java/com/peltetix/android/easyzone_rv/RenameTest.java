/*
 * Renames the second row of the device list twice through the long-press dialog, checking the list
 * on screen and the account's device list in the cloud. The second name holds double quotes, so
 * the cloud data must still parse as JSON and give that name back unchanged.
 */
package com.peltetix.android.easyzone_rv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A long press on a device renames it, in the list and on the account. */
@RunWith(HostRunner.class)
@Config(application = Phone.Ann.class)
public class RenameTest {
    @Test
    public void longPressRenames() throws Exception {
        ListView list = Phone.start().findViewById(R.id.select_control_act_lv);
        // Child 1 is the second row; the later check expects it to have held Bunk Room.
        list.getChildAt(1).performLongClick();
        Phone.run(100);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editName_device_et)).setText("Galley");
        rename.findViewById(R.id.editName_OK_btn).performClick();
        Phone.run(100);
        assertTrue(Phone.shown(), Phone.shown().contains("Front Room\n  Delete\n  Galley\n  Delete\n  Kitchen"));

        // Matching the name with its quotes means only a name exactly equal to Galley counts.
        assertTrue(Phone.until(() -> Phone.cloudDevices().contains("\"Galley\""), 20000));
        assertTrue(!Phone.cloudDevices().contains("Bunk Room"));

        list.getChildAt(1).performLongClick();
        Phone.run(100);
        rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editName_device_et)).setText("Galley \"B\"");
        rename.findViewById(R.id.editName_OK_btn).performClick();
        // Once the stored name becomes Galley "B", the quoted bare name is no longer in the text,
        // so this wait ends when the second rename is stored.
        assertTrue(Phone.until(() -> !Phone.cloudDevices().contains("\"Galley\""), 20000));
        JSONArray things = new JSONObject(Phone.cloudDevices()).getJSONArray("Things");
        // Parsing succeeds only if the quotes are escaped in the cloud data; index 1 of Things is
        // expected to be the renamed row.
        assertEquals("Galley \"B\"", things.getJSONObject(1).getString("Name"));
    }
}
