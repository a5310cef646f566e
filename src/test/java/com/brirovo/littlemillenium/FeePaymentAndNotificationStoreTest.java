/*
 * Two small Robolectric checks. FeePaymentActivity inflates a layout whose R.id.webView is a
 * WebView. DatabaseHelper.saveRecord writes one row into notificationtable of the Notification_db
 * database with its seven values in column order. The class does not extend AppFolderTest, so no
 * app folder is made.
 */
package com.brirovo.littlemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeePaymentAndNotificationStoreTest {

    @Test
    public void feePaymentOpensWithItsWebView() {
        FeePaymentActivity activity = Robolectric.buildActivity(FeePaymentActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
    }

    @Test
    public void saveRecordStoresARow() {
        new DatabaseHelper(getApplication()).saveRecord("n1", "diary", "Homework", "7", "Asha", "Read a story", "2");

        Cursor row = getApplication().openOrCreateDatabase("Notification_db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT not_id, category, title, child_nid, child_name, message, messagecount FROM notificationtable", null);
        assertTrue(row.moveToFirst());
        // The first six columns are read as strings and messagecount as an int, so the stored "2"
        // comes back as 2. Joining them checks values and column order in one assertion.
        assertEquals("n1 diary Homework 7 Asha Read a story 2", row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " "
                + row.getString(3) + " " + row.getString(4) + " " + row.getString(5) + " " + row.getInt(6));
        // Exactly one row shows that one saveRecord call inserts a single row.
        assertEquals(1, row.getCount());
    }
}
