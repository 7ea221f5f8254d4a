/*
 * Exercises DatabaseHandler's SQLite tables in the Robolectric application's database. One is the
 * sub-category listing table, queried by sub-category, group, uid, name and timestamp; the other
 * is the message-key table. setUp builds a handler for each test. row and rows build models, and
 * names joins the listing names so that a query result can be compared as one string.
 */
package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Models.SubCatListingDataModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    DatabaseHandler db;

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    static SubCatListingDataModel row(String uid, String subcat, String name, String group, String price, String published, String timestamp) {
        // The category column is set to "C" followed by the uid, and the other arguments follow
        // the constructor's order.
        return new SubCatListingDataModel(uid, subcat, "C" + uid, name, group, price, published, timestamp);
    }

    static ArrayList<SubCatListingDataModel> rows(SubCatListingDataModel... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    static String names(ArrayList<SubCatListingDataModel> rows) {
        StringBuilder names = new StringBuilder();
        for (SubCatListingDataModel row : rows) {
            // Commas go only between names: Consultation then Dressing gives
            // "Consultation,Dressing", and an empty list gives "".
            names.append(names.length() == 0 ? "" : ",").append(row.getSubCatListing_name());
        }
        return names.toString();
    }

    @Test
    public void readsReturnOnlyPublishedRowsOfTheSubCategoryAndGroup() {
        // On an empty table the latest timestamp is null and the existence check returns 0.
        assertNull(db.getSubCatListingMaxTimeStamp("77"));
        assertEquals(0, db.checkIfSubcatDataExists("77"));
        db.addSubCatListingData(rows(
                row("1", "77", "Consultation", "Visit", "499", "1", "2026-09-01 10:00:00"),
                row("2", "77", "Dressing", "Procedure", "300", "1", "2026-09-03 10:00:00"),
                row("3", "77", "Hidden", "Procedure", "100", "0", "2026-09-09 10:00:00"),
                row("4", "81", "Tap", "Fitting", "450", "1", "2026-09-02 10:00:00")));

        // Uid 3 is unpublished and uid 4 belongs to sub-category 81, so both are left out. An
        // empty group applies no group filter.
        assertEquals("Consultation,Dressing", names(db.getAllSubCatListingData("77", "")));
        assertEquals("Dressing", names(db.getAllSubCatListingData("77", "Procedure")));
        assertEquals(Arrays.asList("Consultation", "Dressing"), db.getAllSubcatDataName("77"));
        assertEquals(1, db.checkIfSubcatDataExists("81"));
        assertEquals(0, db.checkIfSubcatDataExists("99"));
        assertEquals("450", db.getSubCatListingData("4").getSubCatListing_price());
        // The unpublished uid 3 yields a model whose name is null, not a null model.
        assertNull(db.getSubCatListingData("3").getSubCatListing_name());
        assertEquals("2", db.getSubCatListingDataByName("Dressing").getSubCatListing_uid());
        assertEquals("Tap", names(db.getSubCatListingDataFromArray(new ArrayList<>(Arrays.asList("4", "1")))));
        // The maximum includes the unpublished uid 3, whose timestamp of 09-09 is later than
        // Dressing's 09-03.
        assertEquals("2026-09-09 10:00:00", db.getSubCatListingMaxTimeStamp("77"));
        assertEquals("2026-09-02 10:00:00", db.getSubCatListingMaxTimeStamp("81"));
    }

    @Test
    public void updateReplacesARowByUidAndInsertsNewOnes() {
        db.addSubCatListingData(rows(row("1", "77", "Consultation", "Visit", "499", "1", "2026-09-01 10:00:00")));
        // Uid 1 is replaced in place, its price going from 499 to 549, and uid 5 is inserted.
        db.updateSubCatListingData(rows(
                row("1", "77", "Consultation", "Visit", "549", "1", "2026-10-01 10:00:00"),
                row("5", "77", "Injection", "Procedure", "250.75", "1", "2026-10-02 10:00:00")));
        assertEquals("Consultation,Injection", names(db.getAllSubCatListingData("77", "")));
        assertEquals("549", db.getSubCatListingData("1").getSubCatListing_price());
    }

    @Test
    public void messageKeysAreKeptOnce() {
        db.addMessageKey("12,3001,501");
        db.addMessageKey("12,3001,501");
        db.addMessageKey("12,3002,488");
        // The repeated key is stored once, and keys come back in insertion order.
        assertEquals(Arrays.asList("12,3001,501", "12,3002,488"), db.getMessageListKeys());
    }

    @Test
    public void upgradeRecreatesBothTables() {
        db.addMessageKey("12,3001,501");
        db.addSubCatListingData(rows(row("1", "77", "Consultation", "Visit", "499", "1", "2026-09-01 10:00:00")));
        // Calling onUpgrade directly drops and recreates both tables. They come back empty and
        // still take new rows.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getMessageListKeys().size());
        assertEquals(0, db.checkIfSubcatDataExists("77"));
        db.addMessageKey("12,3001,502");
        assertEquals(Arrays.asList("12,3001,502"), db.getMessageListKeys());
    }
}
