/*
 * Serves a SQLite database of pictures, their categories and a grayscale flag through a content
 * provider, where the first path segment of each URI names the table or view to use. The nested
 * helper creates the Pictures, Category and GrayConfig tables, five views and nine default
 * categories. The provider opens that helper at version 6 in device-protected storage. Before a
 * picture row is written, insert turns the category name passed under "cat" into a cat_data_id,
 * adding the category if it is new. Query, update and delete hand their arguments to the named
 * table.
 */
package com.ralsalia.magiclock.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Provides access to a database of pictures and their categories. Each Pictures entry has
 * an _id, cat_data_id, favorite, pin, my_picture, author, pic_name, icon, times and icon_path.
 */
public class MagiclockProvider extends ContentProvider {

    /**
     * Each CONTENT_URI has a single path segment that is also the table or view name: the helper
     * builds its SQL from getPathSegments().get(0), and every provider method routes on that same
     * segment.
     */
    public final static class Picture {
        public static final Uri CONTENT_URI = Uri.parse("content://com.ralsalia.magiclock/Pictures");
    }

    public final static class Category {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.ralsalia.magiclock/Category");
    }
    public final static class PinView{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ralsalia.magiclock/view_pin");
    }

    public final static class ShownPictureView {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.ralsalia.magiclock/view_shown_picture");
    }

    public final static class FavoriteView {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.ralsalia.magiclock/view_favorites");
    }

    public final static class MypicView {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.ralsalia.magiclock/view_mypicture");
    }

    public final static class GrayConfig {
        public static final Uri CONTENT_URI = Uri.parse("content://com.ralsalia.magiclock/GrayConfig");
    }

    /**
     * Seed row for the Category table; selected starts at 1, so every default category is inserted
     * as selected.
     */
    public static class ConstantItem {
        public long id = 0;
        public String cat = null;
        public int selected = 1;

        public ConstantItem(long id, String cat) {
            this.id = id;
            this.cat = cat;
        }
    }

    /**
     * Builds all schema names from the URI constants and the column constants below, so a renamed
     * URI segment renames its table or view too.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        // columns for table Pictures
        private static final String _ID = "_id";
        private static final String CATDATAID = "cat_data_id";
        private static final String FAVORITE = "favorite";
        private static final String IS_PIN = "pin";
        private static final String MYPICTURE = "my_picture";

        private static final String PICNAME = "pic_name";
        private static final String AUTHOR = "author";
        // mBitmap pic for display
        private static final String ICON = "icon";
        private static final String TIMES = "times";
        private static final String ICON_PATH = "icon_path";
        /**
         * Column of the GrayConfig table, not of Pictures, despite being declared with the
         * Pictures columns.
         */
        private static final String GRAYMODE_KEY = "gray";

        // columns for table Category
        private static final String CAT = "cat";
        private static final String SELECTED = "selected";
        private static final String COVER = "cover";

        /**
         * Upgrade step for the database; currently nothing to migrate.
         */
        private void updateDBto7(SQLiteDatabase db) {
        }

        /**
         * Returns nine default categories with ids 1 to 9 in ascending order. onCreate relies on
         * that order, because it skips an item whose id equals the previous one. The name given to
         * id 1 is the literal the my-picture view filters on.
         */
        private ArrayList<ConstantItem> getConstantsValueList() {
            ArrayList<ConstantItem> constants = new ArrayList<ConstantItem>();

            long id = 1;
            // put cat name to uniquely identify the category
            constants.add(new ConstantItem(id++, "Tct-Mypic"));
            constants.add(new ConstantItem(id++, "Animal"));

            constants.add(new ConstantItem(id++, "blackandwhite"));
            constants.add(new ConstantItem(id++, "Architecture"));
            constants.add(new ConstantItem(id++, "foodanddrink"));
            constants.add(new ConstantItem(id++, "Landscape"));
            constants.add(new ConstantItem(id++, "Minimalism"));
            constants.add(new ConstantItem(id++, "Nature"));
            constants.add(new ConstantItem(id++, "Travel"));

            return constants;
        }

        /**
         * create view when create database
         */
        private void createShownPictureView(SQLiteDatabase db) {
            // Joins Pictures with Category on cat_data_id and keeps a picture when its category is
            // selected, or when the subquery below returns its id. Only _id needs a table prefix:
            // both tables have an _id column, while each other selected column exists in one table
            // only.
            StringBuilder buf = new StringBuilder();
            buf.append(" CREATE VIEW ");
            buf.append(" IF NOT EXISTS ");
            //keep names with the same naming rule
            buf.append(MagiclockProvider.ShownPictureView.CONTENT_URI.getPathSegments().get(0));
            buf.append(" AS ");
            buf.append(" SELECT ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID).append(",");
            buf.append(PICNAME).append(",");
            buf.append(CATDATAID).append(",");
            buf.append(FAVORITE).append(",");
            buf.append(MYPICTURE).append(",");
            buf.append(AUTHOR).append(",");
            buf.append(SELECTED);
            buf.append(" FROM ").append(Picture.CONTENT_URI.getPathSegments().get(0)).append(",");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0));
            buf.append(" WHERE ");
            buf.append(CATDATAID).append("=");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID);
            buf.append(" AND ");
            buf.append("(");
            buf.append(SELECTED).append("=1").append(" OR ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID).append(" IN");
            buf.append("(");
            // The subquery cross-joins Pictures with the selected Category rows whose cat equals
            // the literal below. It yields every favorited picture id when at least one such row
            // exists, and none otherwise.
            buf.append(" SELECT ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID).append(" FROM ").append(Picture.CONTENT_URI.getPathSegments().get(0))
                    .append(",");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0));
            buf.append(" WHERE ");
            buf.append(CAT).append("=");
            buf.append("'Tct-Favorites'").append(" AND ");
            buf.append(SELECTED).append("=1").append(" AND ");
            buf.append(FAVORITE).append("=1");
            buf.append(")");
            buf.append(")");

            db.execSQL(buf.toString());
        }

        /**
         * create view when create database
         */
        private void createFavoritesView(SQLiteDatabase db) {
            // Lists favorited pictures together with their category name, taken from the join
            // cat_data_id = Category._id; a favorited picture whose cat_data_id matches no
            // category is left out.
            StringBuilder buf = new StringBuilder();
            buf.append(" CREATE VIEW ");
            buf.append(" IF NOT EXISTS ");
            //keep names with the same naming rule
            buf.append(MagiclockProvider.FavoriteView.CONTENT_URI.getPathSegments().get(0));
            buf.append(" AS ");
            buf.append(" SELECT ");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(CAT).append(",");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID).append(",");
            buf.append(AUTHOR).append(",");
            buf.append(FAVORITE).append(",");
            buf.append(PICNAME).append(",");
            buf.append(ICON_PATH).append(",");
            buf.append(ICON);
            buf.append(" FROM ").append(Picture.CONTENT_URI.getPathSegments().get(0)).append(",");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0));
            buf.append(" WHERE ");
            buf.append(FAVORITE).append("=1").append(" AND ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(CATDATAID).append("=");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID);

            db.execSQL(buf.toString());
        }

        /**
         * create view when create database
         */
        private void createMypicView(SQLiteDatabase db) {
            // Keeps only pictures whose category name equals the literal below, which is the name
            // getConstantsValueList gives to id 1.
            StringBuilder buf = new StringBuilder();
            buf.append(" CREATE VIEW ");
            buf.append(" IF NOT EXISTS ");
            //keep names with the same naming rule
            buf.append(MagiclockProvider.MypicView.CONTENT_URI.getPathSegments().get(0));
            buf.append(" AS ");
            buf.append(" SELECT ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID).append(",");
            buf.append(AUTHOR).append(",");
            buf.append(PICNAME).append(",");
            buf.append(FAVORITE).append(",");
            buf.append(ICON_PATH).append(",");
            buf.append(ICON);
            buf.append(" FROM ").append(Picture.CONTENT_URI.getPathSegments().get(0)).append(",");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0));
            buf.append(" WHERE ");
            buf.append(CATDATAID).append("=");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0)).append(".");
            buf.append(_ID);
            buf.append(" AND ");
            buf.append(CAT).append("=");
            buf.append("'Tct-Mypic'");

            db.execSQL(buf.toString());
        }

        /**
         * create view when create database
         */
        private void createPinView(SQLiteDatabase db){

            // Reads Pictures alone, so pinned pictures appear with no category check; the view
            // exposes no _id column.
            StringBuilder buf = new StringBuilder();
            buf.append(" CREATE VIEW ");
            buf.append(" IF NOT EXISTS ");
            //keep names with the same naming rule
            buf.append(MagiclockProvider.PinView.CONTENT_URI.getPathSegments().get(0));
            buf.append(" AS ");
            buf.append(" SELECT ");
            buf.append(IS_PIN).append(",");
            buf.append(FAVORITE).append(",");
            buf.append(PICNAME);
            buf.append(" FROM ").append(Picture.CONTENT_URI.getPathSegments().get(0));
            buf.append(" WHERE ");
            buf.append(IS_PIN).append("=1");

            db.execSQL(buf.toString());
        }

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The tables must exist before the views are created, because each view selects from
            // Pictures and Category.
            StringBuilder buf = new StringBuilder();
            buf.append("CREATE TABLE IF NOT EXISTS ");
            buf.append(Picture.CONTENT_URI.getPathSegments().get(0));
            buf.append("(");
            buf.append(_ID).append(" INTEGER PRIMARY KEY,");
            buf.append(CATDATAID).append(" INTEGER,");
            buf.append(FAVORITE).append(" INTEGER NOT NULL DEFAULT 0,");
            buf.append(IS_PIN).append(" INTEGER NOT NULL DEFAULT 0,");
            buf.append(MYPICTURE).append(" INTEGER NOT NULL DEFAULT 0,");
            buf.append(AUTHOR).append(" TEXT,");
            // UNIQUE: a second row with an existing pic_name makes db.insert return -1, and the
            // provider's insert then returns null.
            buf.append(PICNAME).append(" TEXT UNIQUE,");
            buf.append(ICON).append(" BLOB,");
            buf.append(TIMES).append(" TEXT,");
            buf.append(ICON_PATH).append(" TEXT");
            buf.append(");");
            db.execSQL(buf.toString());

            buf = new StringBuilder();
            buf.append("CREATE TABLE IF NOT EXISTS ");
            buf.append(Category.CONTENT_URI.getPathSegments().get(0));
            buf.append("(");
            buf.append(_ID).append(" INTEGER PRIMARY KEY,");
            buf.append(CAT).append(" TEXT,");
            // New categories default to selected, which the shown-picture view treats as visible.
            buf.append(SELECTED).append(" INTEGER NOT NULL DEFAULT 1,");
            buf.append(COVER).append(" BLOB");
            buf.append(");");
            db.execSQL(buf.toString());

            buf = new StringBuilder();
            buf.append("CREATE TABLE IF NOT EXISTS ");
            buf.append(GrayConfig.CONTENT_URI.getPathSegments().get(0));
            buf.append("(");
            // The table has one column and no key, so an update with a null where changes every
            // row, here only the single row seeded below.
            buf.append(GRAYMODE_KEY).append(" INTEGER NOT NULL DEFAULT 0");
            buf.append(")");
            db.execSQL(buf.toString());
            // the one gray row (0), so the Grayscale switch's update always lands
            ContentValues gray = new ContentValues();
            gray.put(GRAYMODE_KEY, 0);
            db.insert(GrayConfig.CONTENT_URI.getPathSegments().get(0), null, gray);

            createShownPictureView(db);
            createFavoritesView(db);
            createMypicView(db);
            createPinView(db);
            // view_cover has no URI constant, but a query URI whose first segment is view_cover
            // reaches it. For each cat_data_id it gives the lowest picture _id and, by SQLite's
            // rule for bare columns beside min(), that row's pic_name. The lowercase table name
            // still resolves, because SQLite table names are case-insensitive.
            db.execSQL("create view if not exists view_cover as "
            + "select pic_name, cat_data_id, min(_id) from pictures group by cat_data_id;");

            // insert the default categories
            try {
                // All default category rows go in one transaction. If any insert throws, the
                // exception is only logged and the transaction ends without being marked
                // successful, so none of these inserts is committed.
                db.beginTransaction();

                String sqlCat = "INSERT INTO Category (_id,cat,selected) values(";
                ArrayList<ConstantItem> constantList = getConstantsValueList();
                long pos = 0;
                for (ConstantItem item : constantList) {
                    // Skips an item whose id repeats the one just inserted. With ascending ids 1
                    // to 9 nothing is skipped, since pos starts at 0.
                    if (pos == item.id) {
                        continue;
                    }
                    pos = item.id;
                    // For the second item this builds INSERT INTO Category (_id,cat,selected)
                    // values("2","Animal","1");
                    String insert = sqlCat + "\"" + item.id + "\",\"" + item.cat + "\",\""
                            + item.selected + "\");";
                    db.execSQL(insert);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.w("ab_bb_Mypic_Provider",
                        "MagiclockProvider==>DatabaseHelper==>[onCreate] exception: " + e, e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("ab_bb_Mypic_Provider", "[onUpgrade] oldVersion=" + oldVersion
                    + " | newVersion=" + newVersion);
            // Because oldVersion is set to newVersion after updateDBto7, the drop-and-recreate
            // branch below runs only when newVersion is not 6. With the version 6 the provider
            // passes, an upgrade keeps the existing rows.
            if (oldVersion < newVersion) {
                updateDBto7(db);
                oldVersion = newVersion;
            }

            if (oldVersion != 6) {
                Log.d("ab_bb_Mypic_Provider", "[onUpgrade] Destroying all old data.");
                // The tables are dropped first because onCreate uses CREATE TABLE IF NOT EXISTS
                // and would otherwise keep the old ones.
                db.execSQL("DROP TABLE IF EXISTS " + Picture.CONTENT_URI.getPathSegments().get(0));
                db.execSQL("DROP TABLE IF EXISTS " + Category.CONTENT_URI.getPathSegments().get(0));
                db.execSQL("DROP TABLE IF EXISTS " + GrayConfig.CONTENT_URI.getPathSegments().get(0));
                onCreate(db);
            }
        }
    }

    /**
     * Set in onCreate on the device-protected context. The database itself is opened on the first
     * getWritableDatabase call from a provider method.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Provider method to delete whole pictures or a single row.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        // Commits only when at least one row was deleted; with zero rows the transaction ends
        // unmarked and nothing is committed. The table comes from the URI's first path segment.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String table = uri.getPathSegments().get(0);
            int count = db.delete(table, where, whereArgs);
            if (count > 0) {
                db.setTransactionSuccessful();
            }
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {

        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    /**
     * Provider method to insert a single picture to the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Uri newUri = null;
        // A Pictures insert must carry the category name under "cat". That key is swapped for the
        // matching Category _id under cat_data_id, because Pictures has no cat column for
        // db.insert to write.
        String table = uri.getPathSegments().get(0);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (Picture.CONTENT_URI.getPathSegments().get(0).equals(table)) {
            String cat = initialValues.getAsString("cat");
            if (TextUtils.isEmpty(cat)) {
                // TextUtils.isEmpty catches both a missing key (null) and an empty name.
                throw new IllegalArgumentException("Should put CAT_DATA into values!");
            } else {
                Cursor cats = query(Category.CONTENT_URI,
                        new String[]{
                                "_id"
                        }, "cat=?", new String[]{
                                cat
                        }, null);

                if (cats != null && cats.getCount() > 0) {
                    final int idIndex = cats.getColumnIndexOrThrow("_id");
                    // If several categories share the name, each pass overwrites cat_data_id, so
                    // the last row returned wins.
                    while (cats.moveToNext()) {
                        int tagId = cats.getInt(idIndex);
                        initialValues.remove("cat");
                        initialValues.put("cat_data_id", tagId);
                    }
                } else {
                    // unknown category: add it with the next free id
                    Cursor cursor = query(Category.CONTENT_URI, null, null, null, null);
                    String insertCat = "INSERT INTO Category (_id,cat,selected) values(?,?,?);";
                    try {
                        db.execSQL(insertCat, new Object[]{
                                cursor.getCount() + 1, cat, 1
                        });
                        final int catId = cursor.getCount() + 1;
                        initialValues.remove("cat");
                        initialValues.put("cat_data_id", catId);
                    } catch (Exception e) {
                        Log.e("ab_bb_Mypic_Provider", "Exception: " + e);
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
                if (cats != null) {
                    cats.close();
                }
            }
        }
        try {
            // db.insert returns -1 on failure, such as a duplicate pic_name, and newUri then stays
            // null. On success the result is the request URI with the row id appended, e.g.
            // .../Pictures/12.
            long rowId = db.insert(table, null, initialValues);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(uri, rowId);
            }
        } catch (Exception e) {
            Log.e("ab_bb_Mypic_Provider", "Exception: " + e);
            e.printStackTrace();
            return newUri;
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {

        Log.d("ab_bb_Mypic_Provider","MagiclockProvider==>[onCreate] create db named " + "magiclock.db");

        //move magiclock database from credential to device encrypted storage
        Context context = getContext();
        // Moves magiclock.db from credential-encrypted to device-protected storage so it can be
        // read before the first unlock. When the move succeeds, a system setting flag is set to 1.
        Context deviceContext = context.createDeviceProtectedStorageContext();
        if(!deviceContext.moveDatabaseFrom(context,"magiclock.db")){
            Log.e("ab_bb_Mypic_Provider","MagiclockProvider==>[moveDatabaseFrom false]");
        }
        else {
            //Moved successfully
            Log.e("ab_bb_Mypic_Provider","MagiclockProvider==>[moveDatabaseFrom true -- checkResumeMediaData]");
            Settings.System.putInt(deviceContext.getContentResolver(),
                    "tct_magic_user_de",1);
        }

        // Repeats the move and ignores the result; the helper below is built on deviceContext
        // whatever either call returned.
        deviceContext.moveDatabaseFrom(context,"magiclock.db");

        // Passes version 6; opening a database stored at a lower version runs onUpgrade.
        mOpenHelper = new DatabaseHelper(deviceContext,
                "magiclock.db", null,
                6);
        return true;
    }

    /**
     * Provider method to select whole pictures from database.
     * A selection of the form "where;groupBy" is split into a where clause and a group by clause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The first path segment is used verbatim as the table, so a view such as view_cover can
        // be queried as well.
        qb.setTables(uri.getPathSegments().get(0));

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = null;

        if (selection != null) {
            // Example: "favorite=1;cat_data_id" becomes where favorite=1 and group by cat_data_id,
            // and any part after a second semicolon is dropped. A selection with no semicolon
            // splits into one part and is used whole.
            String[] sels = selection.split(";");
            if (sels != null && sels.length >= 2) {
                c = qb.query(db, projection, sels[0], selectionArgs, sels[1], null, sortOrder);
            } else {
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            }
        } else {
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        // Registers the URI so the cursor can be refreshed when a change on that URI is notified.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Provider method to update rows of the table named by the uri.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String table = uri.getPathSegments().get(0);
        // Runs without a transaction on the table named by the first path segment; for GrayConfig,
        // a null where updates the single seeded row.
        return db.update(table, values, where, whereArgs);
    }
}
