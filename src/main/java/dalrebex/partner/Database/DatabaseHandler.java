/*
 * Keeps a local SQLite cache of subcategory listings and a set of message keys. Listings arrive as
 * lists of SubCatListingDataModel and are written in one transaction, either appended (add) or
 * merged by uid (update). After the commit, a local broadcast "ListingsDataDownloaded" tells
 * listeners the rows are in place. Most readers return only rows whose publishtype is '1' and map
 * cursor columns 0–8 back onto the model in the table's declared column order. The message key
 * table is a single-column list of strings, filled one key at a time and read back whole.
 */
package dalrebex.partner.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import dalrebex.partner.Models.SubCatListingDataModel;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and recreates both
     * tables.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Partner";
    private static final String KEY_MESSAGE_UID = "keyid";

    /**
     * These column names match the order of the CREATE statement below. That order fixes the
     * SELECT * indices 0–8 used by every reader, so adding or reordering columns means updating
     * those indices too.
     */
    private static final String KEY_SUBCAT_LISTING_UID = "uid";
    private static final String KEY_SUBCAT_LISTING_SUBCAT_ID = "subcatid";
    private static final String KEY_SUBCAT_LISTING_SUBCAT_DESCRIPTION = "subcatdescription";
    private static final String KEY_SUBCAT_LISTING_CODE = "code";
    private static final String KEY_SUBCAT_LISTING_NAME = "name";
    private static final String KEY_SUBCAT_LISTING_GROUP_NAME = "group_name";
    private static final String KEY_SUBCAT_LISTING_PRICE = "price";
    private static final String KEY_SUBCAT_LISTING_PUBLISHTYPE = "publishtype";
    private static final String KEY_SUBCAT_LISTING_TIMESTAMP = "timestamp";
    private static final String TABLE_SUBCAT_LISTING = "subCatListingData";
    //Create Table
    String CREATE_TABLE_SUBCAT_LISTING = "CREATE TABLE " + TABLE_SUBCAT_LISTING + "( "
            + KEY_SUBCAT_LISTING_UID + " TEXT,"
            + KEY_SUBCAT_LISTING_SUBCAT_ID + " TEXT, "
            + KEY_SUBCAT_LISTING_SUBCAT_DESCRIPTION + " TEXT, "
            + KEY_SUBCAT_LISTING_CODE + " TEXT, "
            + KEY_SUBCAT_LISTING_NAME + " TEXT, "
            + KEY_SUBCAT_LISTING_GROUP_NAME + " TEXT, "
            + KEY_SUBCAT_LISTING_PRICE + " TEXT, "
            + KEY_SUBCAT_LISTING_PUBLISHTYPE + " TEXT, "
            + KEY_SUBCAT_LISTING_TIMESTAMP + " TEXT)";
    private static final String TABLE_MESSAGE = "messagekeys";
    /**
     * Holds the database opened in the constructor. The methods fetch their own handle through
     * getWritableDatabase or getReadableDatabase, which the helper caches, so they share one
     * connection.
     */
    SQLiteDatabase db;
    Context mContext;
    String CREATE_TABLE_MESSAGE_KEYS = "CREATE TABLE " + TABLE_MESSAGE + "(" + KEY_MESSAGE_UID + " TEXT)";

    /**
     * Calling getWritableDatabase here opens the file at construction time, so on a fresh install
     * onCreate runs before any other method is used.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table has a primary key or unique constraint, so uniqueness of uid or keyid
        // depends only on how callers insert.
        db.execSQL(CREATE_TABLE_SUBCAT_LISTING);
        db.execSQL(CREATE_TABLE_MESSAGE_KEYS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all cached listings and keys, so after an upgrade both
        // tables stay empty until data is added again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBCAT_LISTING);
        db.execSQL(CREATE_TABLE_SUBCAT_LISTING);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        db.execSQL(CREATE_TABLE_MESSAGE_KEYS);
    }

    //--- Add Subcat Listing  Into DB
    public void addSubCatListingData(ArrayList<SubCatListingDataModel> subcatListingDataArr) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Wrapping the loop in one transaction commits all rows together and avoids a separate
        // commit for each insert.
        db.beginTransaction();
        Log.e("subcatListingDataArr.size()", "" + subcatListingDataArr.size());
        // One ContentValues serves every row. Each iteration puts all nine keys again, overwriting
        // the previous row's values, so nothing carries over between rows.
        ContentValues values = new ContentValues();
        // Rows are appended without checking uid. Calling this twice with the same list stores
        // each listing twice, whereas updateSubCatListingData merges by uid.
        for (int i = 0; i < subcatListingDataArr.size(); i++) {
            values.put(KEY_SUBCAT_LISTING_UID, subcatListingDataArr.get(i).getSubCatListing_uid()); // 0
            values.put(KEY_SUBCAT_LISTING_SUBCAT_ID, subcatListingDataArr.get(i).getSubCatListing_subcat_id()); // 1
            values.put(KEY_SUBCAT_LISTING_SUBCAT_DESCRIPTION, subcatListingDataArr.get(i).getSubCatListing_subcat_description()); // 2
            values.put(KEY_SUBCAT_LISTING_CODE, subcatListingDataArr.get(i).getSubCatListing_code()); // 3
            values.put(KEY_SUBCAT_LISTING_NAME, subcatListingDataArr.get(i).getSubCatListing_name()); // 4
            values.put(KEY_SUBCAT_LISTING_GROUP_NAME, subcatListingDataArr.get(i).getSubCatListing_group_name()); // 5
            values.put(KEY_SUBCAT_LISTING_PRICE, subcatListingDataArr.get(i).getSubCatListing_price()); // 6
            values.put(KEY_SUBCAT_LISTING_PUBLISHTYPE, subcatListingDataArr.get(i).getSubCatListing_publishtype()); // 7
            values.put(KEY_SUBCAT_LISTING_TIMESTAMP, subcatListingDataArr.get(i).getSubCatListing_timestamp()); // 8
            db.insert(TABLE_SUBCAT_LISTING, null, values);
        }
        // The intent is built here but sent only after endTransaction, so receivers that query on
        // it see the committed rows. An empty list still commits nothing and broadcasts.
        Intent messageIntent = new Intent("ListingsDataDownloaded");
        messageIntent.putExtra("message", "ListingsDataDownloaded");
        db.setTransactionSuccessful();
        db.endTransaction();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
    }

    public void updateSubCatListingData(ArrayList<SubCatListingDataModel> subcatListingDataArr) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();

        for (int i = 0; i < subcatListingDataArr.size(); i++) {
            // The uid is parsed with Integer.parseInt, so a null or non-numeric uid throws
            // NumberFormatException out of the method before the commit and broadcast. The check
            // runs on the same connection inside this transaction, so it sees rows inserted
            // earlier in the loop. For example, a list holding uid "42" twice inserts the first
            // entry and then updates that row with the second.
            if (CheckIsSubCatListingDataAlreadyInDBorNot(Integer.parseInt(subcatListingDataArr.get(i).getSubCatListing_uid()))) {
                //if the listing already exists
                values.put(KEY_SUBCAT_LISTING_UID, subcatListingDataArr.get(i).getSubCatListing_uid());
                values.put(KEY_SUBCAT_LISTING_SUBCAT_ID, subcatListingDataArr.get(i).getSubCatListing_subcat_id());
                values.put(KEY_SUBCAT_LISTING_SUBCAT_DESCRIPTION, subcatListingDataArr.get(i).getSubCatListing_subcat_description());
                values.put(KEY_SUBCAT_LISTING_CODE, subcatListingDataArr.get(i).getSubCatListing_code());
                values.put(KEY_SUBCAT_LISTING_NAME, subcatListingDataArr.get(i).getSubCatListing_name());
                values.put(KEY_SUBCAT_LISTING_GROUP_NAME, subcatListingDataArr.get(i).getSubCatListing_group_name());
                values.put(KEY_SUBCAT_LISTING_PRICE, subcatListingDataArr.get(i).getSubCatListing_price());
                values.put(KEY_SUBCAT_LISTING_PUBLISHTYPE, subcatListingDataArr.get(i).getSubCatListing_publishtype());
                values.put(KEY_SUBCAT_LISTING_TIMESTAMP, subcatListingDataArr.get(i).getSubCatListing_timestamp());
                // Every row whose uid equals this string is overwritten, including duplicates left
                // by addSubCatListingData.
                db.update(TABLE_SUBCAT_LISTING, values, "uid = ?", new String[]{String.valueOf(subcatListingDataArr.get(i).getSubCatListing_uid())});
            } else {
                //listing does not exist yet
                values.put(KEY_SUBCAT_LISTING_UID, subcatListingDataArr.get(i).getSubCatListing_uid());
                values.put(KEY_SUBCAT_LISTING_SUBCAT_ID, subcatListingDataArr.get(i).getSubCatListing_subcat_id());
                values.put(KEY_SUBCAT_LISTING_SUBCAT_DESCRIPTION, subcatListingDataArr.get(i).getSubCatListing_subcat_description());
                values.put(KEY_SUBCAT_LISTING_CODE, subcatListingDataArr.get(i).getSubCatListing_code());
                values.put(KEY_SUBCAT_LISTING_NAME, subcatListingDataArr.get(i).getSubCatListing_name());
                values.put(KEY_SUBCAT_LISTING_GROUP_NAME, subcatListingDataArr.get(i).getSubCatListing_group_name());
                values.put(KEY_SUBCAT_LISTING_PRICE, subcatListingDataArr.get(i).getSubCatListing_price());
                values.put(KEY_SUBCAT_LISTING_PUBLISHTYPE, subcatListingDataArr.get(i).getSubCatListing_publishtype());
                values.put(KEY_SUBCAT_LISTING_TIMESTAMP, subcatListingDataArr.get(i).getSubCatListing_timestamp());
                db.insert(TABLE_SUBCAT_LISTING, null, values);
            }
        }
        // As in addSubCatListingData, the broadcast goes out after the transaction ends, so
        // listeners read the merged data.
        Intent messageIntent = new Intent("ListingsDataDownloaded");
        messageIntent.putExtra("message", "ListingsDataDownloaded");

        db.setTransactionSuccessful();
        db.endTransaction();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
    }

    //--- Get SubCat Listing Data From DB table
    public SubCatListingDataModel getSubCatListingData(String id) {
        // The loop fills one model, so when several published rows share the uid, the last row the
        // cursor returns wins. With no match, the model comes back with no setter called.
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_UID + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";
        SubCatListingDataModel model = new SubCatListingDataModel();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});

        if (c.moveToFirst()) {
            do {
                Log.e("getSubCatListingData name", c.getString(4) + " price:" + c.getString(6));
                model.setSubCatListing_uid(c.getString(0));
                model.setSubCatListing_subcat_id(c.getString(1));
                model.setSubCatListing_subcat_description(c.getString(2));
                model.setSubCatListing_code(c.getString(3));
                model.setSubCatListing_name(c.getString(4));
                model.setSubCatListing_group_name(c.getString(5));
                model.setSubCatListing_price(c.getString(6));
                model.setSubCatListing_publishtype(c.getString(7));
                model.setSubCatListing_timestamp(c.getString(8));
            } while (c.moveToNext());
        }
        c.close();
        return model;
    }

    /**
     * Collects column 4 (name) of each published row in the subcategory. One entry is added per
     * row, so duplicate names are kept, and an unknown id gives an empty list.
     */
    public ArrayList<String> getAllSubcatDataName(String SubcatId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_SUBCAT_ID + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";
        Log.e("getAllSubcatDataName query", query);
        ArrayList<String> activitiesList = new ArrayList<String>();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(SubcatId)});

        if (c.moveToFirst()) {
            do {
                activitiesList.add(c.getString(4)); //get Subcat data Name
            } while (c.moveToNext());
        }
        c.close();
        return activitiesList;
    }

    /**
     * An empty id list throws IndexOutOfBoundsException at id.get(0).
     */
    public ArrayList<SubCatListingDataModel> getSubCatListingDataFromArray(ArrayList<String> id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<SubCatListingDataModel> subCatListingDataArr = new ArrayList<SubCatListingDataModel>();
        // only the first id of the list is looked up
        String query = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_UID + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";
        SubCatListingDataModel model = new SubCatListingDataModel();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(id.get(0))});

        if (c.moveToFirst()) {
            do {
                // A new model for each row keeps the list entries distinct. Reusing one object
                // would leave every entry pointing at the last row.
                model = new SubCatListingDataModel();
                model.setSubCatListing_uid(c.getString(0));
                model.setSubCatListing_subcat_id(c.getString(1));
                model.setSubCatListing_subcat_description(c.getString(2));
                model.setSubCatListing_code(c.getString(3));
                model.setSubCatListing_name(c.getString(4));          // name
                model.setSubCatListing_group_name(c.getString(5));    // group_name
                model.setSubCatListing_price(c.getString(6));         // price
                model.setSubCatListing_publishtype(c.getString(7));
                model.setSubCatListing_timestamp(c.getString(8));
                subCatListingDataArr.add(model);
            } while (c.moveToNext());
        }
        c.close();
        return subCatListingDataArr;

    }

    /**
     * The argument is matched against the name column, not uid. As in getSubCatListingData, the
     * last matching published row fills the single model.
     */
    public SubCatListingDataModel getSubCatListingDataByName(String id) {
        Log.e("db.getSubCatListingDataByName called", "true");
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_NAME + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";// name

        SubCatListingDataModel model = new SubCatListingDataModel();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(id)});

        if (c.moveToFirst()) {
            do {
                model.setSubCatListing_uid(c.getString(0));
                model.setSubCatListing_subcat_id(c.getString(1));
                model.setSubCatListing_subcat_description(c.getString(2));
                model.setSubCatListing_code(c.getString(3));
                model.setSubCatListing_name(c.getString(4));          // name
                model.setSubCatListing_group_name(c.getString(5));    // group_name
                model.setSubCatListing_price(c.getString(6));         // price
                model.setSubCatListing_publishtype(c.getString(7));
                model.setSubCatListing_timestamp(c.getString(8));
            } while (c.moveToNext());
        }
        c.close();
        return model;
    }


    public ArrayList<SubCatListingDataModel> getAllSubCatListingData(String SubcatId, String GroupName) {
        ArrayList<SubCatListingDataModel> activitiesList = new ArrayList<SubCatListingDataModel>();
        String selectQuery = "";
        String[] selectionArgs;
        // An empty GroupName drops the group filter and a null one throws NullPointerException
        // here. For example, ("3", "") returns all published rows of subcat 3, while ("3", "Hair")
        // returns only those whose group_name is "Hair".
        if (GroupName.isEmpty()) {
            selectQuery = "SELECT  * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_SUBCAT_ID + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";
            selectionArgs = new String[]{String.valueOf(SubcatId)};
        } else {
            selectQuery = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_SUBCAT_ID + "=? AND " + KEY_SUBCAT_LISTING_GROUP_NAME + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1'";
            selectionArgs = new String[]{String.valueOf(SubcatId), GroupName};
        }
        SQLiteDatabase db = this.getWritableDatabase();

        // Both query shapes bind their values as arguments, so the number of entries in
        // selectionArgs must match the placeholders of the chosen query.
        Cursor c = db.rawQuery(selectQuery, selectionArgs);

        // Looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                // Each row gets its own model, so the list holds one independent entry per
                // published row.
                SubCatListingDataModel model = new SubCatListingDataModel();
                model.setSubCatListing_uid(c.getString(0));
                model.setSubCatListing_subcat_id(c.getString(1));
                model.setSubCatListing_subcat_description(c.getString(2));
                model.setSubCatListing_code(c.getString(3));
                model.setSubCatListing_name(c.getString(4));          // name
                model.setSubCatListing_group_name(c.getString(5));    // group_name
                model.setSubCatListing_price(c.getString(6));         // price
                model.setSubCatListing_publishtype(c.getString(7));
                model.setSubCatListing_timestamp(c.getString(8));
                activitiesList.add(model);
            } while (c.moveToNext());
        }
        c.close();
        return activitiesList;
    }

    public int checkIfSubcatDataExists(String SubcatId) {
        ArrayList<SubCatListingDataModel> activitiesList = new ArrayList<SubCatListingDataModel>();
        // LIMIT 1 caps the result at one row, so the returned count is 0 or 1 and works as a
        // yes/no test for whether the subcategory has any published listing.
        String selectQuery = "SELECT * FROM " + TABLE_SUBCAT_LISTING + " WHERE " + KEY_SUBCAT_LISTING_SUBCAT_ID + "=? AND " + KEY_SUBCAT_LISTING_PUBLISHTYPE + " = '1' LIMIT 1";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(SubcatId)});

        // Looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                SubCatListingDataModel model = new SubCatListingDataModel();
                model.setSubCatListing_uid(c.getString(0));
                model.setSubCatListing_subcat_id(c.getString(1));
                model.setSubCatListing_subcat_description(c.getString(2));
                model.setSubCatListing_code(c.getString(3));
                model.setSubCatListing_name(c.getString(4));          // name
                model.setSubCatListing_group_name(c.getString(5));    // group_name
                model.setSubCatListing_price(c.getString(6));         // price
                model.setSubCatListing_publishtype(c.getString(7));
                model.setSubCatListing_timestamp(c.getString(8));
                activitiesList.add(model);
            } while (c.moveToNext());
        }
        c.close();
        return activitiesList.size();
    }

    public String getSubCatListingMaxTimeStamp(String SubcatId) {
        // The column is TEXT, so MAX compares strings: "9" ranks above "10". Timestamps need equal
        // length for this to give the latest one. With no row of the subcat MAX yields NULL, which
        // comes back as a null String.
        String query = "SELECT MAX(timestamp) FROM subCatListingData WHERE " + KEY_SUBCAT_LISTING_SUBCAT_ID + "=?";
        // Unlike the other readers, this query has no publishtype filter, so unpublished rows also
        // count toward the maximum.
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, SubcatId);
        try {
            // An aggregate without GROUP BY always yields exactly one row, so simpleQueryForString
            // gets a row even when the subcategory has no listings.
            return statement.simpleQueryForString();
        } finally {
            statement.close();
        }
    }

    /**
     * Returns true if any row has this uid, whether or not it is published. The int is written
     * straight into the SQL, and SQLite compares it as text against the TEXT column, so 42 matches
     * a stored "42".
     */
    public boolean CheckIsSubCatListingDataAlreadyInDBorNot(int fieldValue) {
        SQLiteDatabase sqldb = this.getWritableDatabase();
        String Query = "Select * from " + TABLE_SUBCAT_LISTING + " where " + KEY_SUBCAT_LISTING_UID + " = " + fieldValue;
        Cursor cursor = sqldb.rawQuery(Query, null);
        // Only the row count matters, so the cursor is closed on both paths without being read.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Inserts the key only when no row already holds it. For example, calling this twice with
     * "abc" leaves one row. The check and the insert are separate statements outside a
     * transaction.
     */
    public void addMessageKey(String KeyId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + TABLE_MESSAGE + " WHERE " +
                KEY_MESSAGE_UID + " =?";
        ContentValues values = new ContentValues();
        Cursor cursor = db.rawQuery(query, new String[]{KeyId});
        // moveToNext on a fresh cursor moves to the first row, so it returns true exactly when a
        // matching key exists.
        if (cursor.moveToNext()) {
            cursor.close();
            return;
        }
        cursor.close();
        values.put(KEY_MESSAGE_UID, KeyId);
        Log.e("insertKeys", values.toString());

        db.insert(TABLE_MESSAGE, null, values);
    }


    /**
     * Returns column 0 of every row in the key table. Without ORDER BY, SQLite guarantees no
     * particular order.
     */
    public ArrayList<String> getMessageListKeys() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<String> activitiesList = new ArrayList<String>();
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE;
        // Any exception from the query or cursor is printed and swallowed. The method then returns
        // whatever keys were collected before the failure, which may be none.
        try {
            Cursor c = db.rawQuery(selectQuery, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        activitiesList.add(c.getString(0));
                    }
                    while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("printkeys", "test " + activitiesList);

        return activitiesList;
    }

}
