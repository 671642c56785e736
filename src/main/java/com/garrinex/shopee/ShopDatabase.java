/*
 * Owns the app's SQLite file and offers table-agnostic helpers to read, write, check and back it
 * up. The constructor opens the database, which caches the connection in onOpen, and then runs
 * onCreate again. That second pass creates or reconciles every table with its declared columns on
 * each construction, so the version number drives no migrations. All query helpers use the cached
 * connection and only work after construction. Table names, field names and where clauses are
 * pasted into SQL text as given.
 */
package com.garrinex.shopee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SQLite helper for the shop database.
 * All queries use the database cached in {@link #onOpen(SQLiteDatabase)}.
 */
public final class ShopDatabase extends SQLiteOpenHelper {

    /**
     * Database cached when opened, reused by every query
     */
    private SQLiteDatabase database = null;
    String dbPath = "";

    private String tag = "Shopee";

    /**
     * Version 2 has no upgrade steps; createTable keeps the schema current instead.
     */
    public ShopDatabase(Context ctx) {
        super(ctx, "shopee.db", null, 2);
        // getWritableDatabase creates or opens the file and triggers onOpen, which caches the
        // connection; only then can this second onCreate call inspect existing tables through
        // executeRawQuery. On a new file the helper's own onCreate runs before onOpen, so
        // tableExists reports false there and tables are made with "create table if not exists".
        onCreate(this.getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each definition must stay a parenthesized, comma-separated list of simple column
        // definitions, because createTable strips every parenthesis and splits on commas and
        // spaces to learn the column names.
        if (createTable(db, "products", "(id integer primary key, code text collate nocase, name text collate nocase, description text, pic text, color text, cid integer, barcode text,barcodeFormat text, tid integer, incTax integer, pp real default 0, sp real default 0, discount real default 0, isDiscounted integer default 0, allowDiscount integer default 0, isVisible integer default 1, stock real default 0, min_stock real default 0, isStockable integer default 1, isFavorite integer default 0,isEditable integer default 1)")) {
            Log.d(tag, "init_tables: products OK");
        } else {
            Log.d(tag, "init_tables: products KO");
        }

        if (createTable(db, "sales", "(id integer primary key,type integer, code text collate nocase, name text collate nocase, pic text, color text,cid integer default -1, cname text, oname text, oval double default -1, tval double default 0, incTax integer default 0, barcode text,barcodeFormat text, pp real default 0, sp real default 0, fp real default 0,  discount double default 0, fdiscount double default 0, isDiscounted integer default 0, stock real default 0, quantity real default 0, timestamp real default 0, orderNum text)")) {
            Log.d(tag, "init_tables: sales OK");
        } else {
            Log.d(tag, "init_tables: sales KO");
        }

        if (createTable(db, "sales_sub", "(id integer primary key, name text collate nocase, value real default 0, type real default 0, isTax integer default 0, isTaxable integer default 0, total real default 0, timestamp real default 0, orderNum text)")) {
            Log.d(tag, "init_tables: sales_sub OK");
        } else {
            Log.d(tag, "init_tables: sales_sub KO");
        }

        if (createTable(db, "sales_info", "(id integer primary key, orderNum text collate nocase, timestamp real default 0, subTotal real default 0, grandTotal real default 0, clientId text collate nocase, clientName text collate nocase, clientPhone text collate nocase,clientAdr text collate nocase,clientType integer,infos text,userId text, userName text,isPaid integer default 0,state integer default 0,payMethod integer default 0,payInfos text collate nocase,paid real default 0,type integer default 0)")) {
            Log.d(tag, "init_tables: sales_info OK");
        } else {
            Log.d(tag, "init_tables: sales_info KO");
        }

        // The services table is only attempted when subs was created or reconciled successfully.
        if (createTable(db, "subs", "(id integer primary key, name text collate nocase, value real default 0, type real default 0, isTax integer default 0, isTaxable integer default 0," +
                "isIncluded integer default 0, isEditable integer  default 0)")) {

            if (createTable(db, "services", "(id integer primary key,code text collate nocase, name text collate nocase, pic text, color text, barcode string, barcodeFormat text, tid integer  default -1, incTax integer default 0, pp real default 0, sp real default 0, isVisible integer default 1 )")) {
                Log.d(tag, "init_tables: services OK");
            } else {
                Log.d(tag, "init_tables: services KO");
            }
        }
        if (createTable(db, "categories", "(id integer primary key,code text collate nocase, name text collate nocase, description text, pic text, color text, barcode string, barcodeFormat text, tid integer default -1, incTax integer default 0, isVisible integer default 1, isFavorite integer  default 0)")) {
            Log.d(tag, "init_tables: categories OK");
        } else {
            Log.d(tag, "init_tables: categories KO");
        }
        if (createTable(db, "parties", "(id integer primary key,code text collate nocase,name text collate nocase,contact text collate nocase,email text collate nocase,phone text collate nocase,address text collate nocase,type integer default 0,isVisible integer default 1 )")) {
            Log.d(tag, "init_tables: parties OK");
        } else {
            Log.d(tag, "init_tables: parties KO");
        }
        if (createTable(db, "printers", "(id integer primary key,address text, name text collate nocase, paperSize text, typeName text collate nocase, protocol string collate nocase, isDefault integer default 0 )")) {
            Log.d(tag, "init_tables: printers OK");
        } else {
            Log.d(tag, "init_tables: printers KO");
        }

        // SplashActivity matches code against an encoded password and counts active rows of type 2
        // as admins.
        if (createTable(db, "users", "(id integer primary key,name text collate nocase, code text UNIQUE, type integer  default 0, isActive integer )")) {
            Log.d(tag, "init_tables: users OK");
        } else {
            Log.d(tag, "init_tables: users KO");
        }

        dbPath = db.getPath();
    }

    /**
     * Defers to the base class, which rejects opening a file whose stored version is higher than
     * 2.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Left empty because each construction re-runs onCreate, whose createTable calls add missing
     * columns and drop extra ones.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The connection is cached before the base call so every helper below, including tableExists
     * during reconciliation, can use it.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        database = db;
        super.onOpen(db);
    }


    // Creates the table, or brings an existing one in line with the given column definition
    private boolean createTable(SQLiteDatabase db, String tableName, String tableDefinition) {
        // Returns true when the table was created, already matched, or was altered or rebuilt to
        // match. Returns false on blank input, an unreadable schema or any SQL error, which is
        // logged and swallowed.
        tableName = tableName.trim();
        tableDefinition = tableDefinition.trim();

        if (tableName.length() <= 0 || tableDefinition.length() <= 0) return false;

        try {
            if (!tableExists(tableName)) {
                // Also reached when no connection is cached yet, since tableExists then reports
                // false; "if not exists" keeps an existing table from causing an error.
                db.execSQL("create table if not exists  " + tableName + " " + tableDefinition);
                return true;
            } else {
                Cursor cursor = executeRawQuery("PRAGMA table_info(" + tableName + ");");
                HashMap<String, String> fields = new HashMap<>();
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        int pk = cursor.getInt(cursor.getColumnIndex("pk"));
                        String defaultValue = cursor.getString(cursor.getColumnIndex("dflt_value"));
                        int notNull = cursor.getInt(cursor.getColumnIndex("notnull"));
                        String fieldType = cursor.getString(cursor.getColumnIndex("type")) +
                                (pk == 1 ? " primary key " : "") +
                                (defaultValue == null ? "" : " default '" + defaultValue + "' ") +
                                (notNull == 1 ? " not null" : "");
                        fields.put(name, fieldType);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    // Turns the declared list into name-to-definition pairs. Parentheses are
                    // dropped, each comma-separated part is split on spaces, the first word
                    // becomes the key and the rest the definition, so "code text collate nocase"
                    // maps code to "text collate nocase". Parts with fewer than two words are
                    // ignored.
                    String columnList = tableDefinition.replace("(", "").replace(")", "");
                    HashMap<String, String> definitions = new HashMap<>();
                    for (String def : columnList.split(",")) {
                        String[] words = def.trim().split(" ");
                        if (words.length >= 2) {
                            definitions.put(words[0], def.replace(words[0], "").trim());
                        }
                    }
                    ArrayList<String> newFields = new ArrayList<>();
                    newFields.addAll(definitions.keySet());
                    ArrayList<String> oldFields = new ArrayList<>();
                    oldFields.addAll(fields.keySet());
                    Collections.sort(newFields);
                    Collections.sort(oldFields);

                    // Only the sets of column names are compared, so a differing type or default
                    // alone never triggers an alter or rebuild.
                    if (!Arrays.equals(oldFields.toArray(), newFields.toArray())) {
                        // Declared columns that are missing are added in place with their declared
                        // definition and recorded in fields, so a later rebuild keeps them.
                        for (String field : definitions.keySet()) {
                            if (!fields.keySet().contains(field)) {
                                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + field + " " + definitions.get(field) + " ;");
                                fields.put(field, definitions.get(field));
                            }
                        }
                        // Columns present in the table but no longer declared are removed from
                        // fields; any such removal forces the copy-and-recreate below.
                        Iterator<String> iterator = fields.keySet().iterator();
                        boolean changes = false;
                        while (iterator.hasNext()) {
                            if (definitions.containsKey(iterator.next())) {
                            } else {
                                iterator.remove();
                                changes = true;
                            }
                        }
                        if (changes) {
                            // oldColumns and the new definition both iterate the same unchanged
                            // map, so the SELECT column order matches the recreated table. That
                            // order follows HashMap iteration, not the declared order.
                            String oldColumns = TextUtils.join(",", fields.keySet());
                            String finalTableDefinition = "";
                            for (String field : fields.keySet()) {
                                finalTableDefinition += field + " " + fields.get(field) + ", ";
                            }
                            finalTableDefinition = finalTableDefinition.substring(0, finalTableDefinition.length() - 2);
                            // Rows are copied into a temporary backup table, the original is
                            // dropped and recreated with only the kept columns, and the rows are
                            // copied back, all in one transaction. A table holding an extra column
                            // foo is rebuilt without foo and keeps its other values.
                            db.execSQL("BEGIN TRANSACTION;");
                            db.execSQL("CREATE TEMPORARY TABLE " + tableName + "_backup(" + finalTableDefinition + ");");
                            db.execSQL("INSERT INTO " + tableName + "_backup SELECT " + oldColumns + " FROM " + tableName + ";");
                            db.execSQL("DROP TABLE " + tableName + ";");
                            db.execSQL("CREATE TABLE " + tableName + "(" + finalTableDefinition + ");");
                            db.execSQL("INSERT INTO " + tableName + " SELECT " + oldColumns + " FROM " + tableName + "_backup;");
                            db.execSQL("DROP TABLE " + tableName + "_backup;");
                            db.execSQL("COMMIT;");
                        }
                    }
                } else return false;
                // Also reached when nothing differed, so an up-to-date table counts as success.
                return true;
            }
        } catch (Exception e) {
            Log.d(tag, "createTable Error " + tableName + ": " + e.getMessage() + " " + e.toString());
        }
        return false;
    }

    /**
     * Looks the name up in sqlite_master. Returns false both when the table is absent and when the
     * query cannot run, such as before onOpen has cached the connection.
     */
    private boolean tableExists(String tableName) {
        Cursor cursor;
        try {
            cursor = executeRawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='" + tableName + "'");
            if (cursor == null) return false;
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        } catch (Exception e) {
            Log.d(tag, "tableExists Err: " + e.getMessage());
        }
        return false;
    }

    // Checkpoints the WAL into the database file; returns the busy flag of the last checkpoint, 99 when not in WAL mode
    public int walCheckpoint() {
        // Requires the cached connection. The busy value from the first plain checkpoint is
        // overwritten by the final one, so the result describes the state after the TRUNCATE pass.
        int result = 99;
        Cursor cursor = database.rawQuery("PRAGMA journal_mode", null);
        if (cursor.moveToFirst()) {
            if (cursor.getString(0).toLowerCase().equals("wal")) {
                cursor.close();
                cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    int logFrames = cursor.getInt(1);
                    int ckptFrames = cursor.getInt(2);
                }

                cursor.close();
                cursor = database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
                // rawQuery defers running the statement until the cursor is read, so getCount is
                // what actually performs the TRUNCATE checkpoint.
                cursor.getCount();
                cursor.close();
                cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    int logFrames = cursor.getInt(1);
                    int ckptFrames = cursor.getInt(2);
                }
            }
        }
        // In the non-WAL path this closes the journal_mode cursor; in the WAL path it closes the
        // last checkpoint cursor.
        cursor.close();
        return result;
    }

    // select all rows of a table
    public Cursor getAllData(String tablename) {
        // The caller owns and must close the returned cursor; null means the query failed, for
        // example for an unknown table.
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from " + tablename, null);
        } catch (Exception e) {
            Log.d(tag, "getAllData: " + e.getMessage());
            return null;
        }

        return cursor;
    }

    /**
     * Returns true whenever the delete ran, including when no row had that id, since delete
     * reports a row count rather than -1; returns false only when it threw.
     */
    public boolean deleteById(String tablename, int itemId) {
        long result;
        try {
            result = database.delete(tablename, "id = ? ",
                    new String[]{Integer.toString(itemId)});
        } catch (Exception e) {
            Log.d(tag, "updateData: " + e.getMessage());
            return false;
        }
        return !(result == -1);
    }

    /**
     * The amount is written into the SQL as Java's double text. Field stock, id 4 and value 2.5
     * run "update products set stock = stock - 2.5 where id=4"; a missing id changes nothing and
     * still returns true.
     */
    public boolean decrementValue(String tablename, int itemId, String field, double value) {
        try {
            database.execSQL("update " + tablename + " set " + field + " = " + field + " - " + value + " where id=" + itemId);
        } catch (Exception e) {
            Log.d(tag, "decValue: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * An absent id or -1 means a new row: id is removed from the caller's ContentValues so SQLite
     * assigns one, and insert returns that row id or -1. Any other id updates that row only, so id
     * 7 with no row 7 writes nothing and returns false. A present but null id fails unboxing
     * inside the try and yields false.
     */
    public boolean saveData(String tablename, ContentValues contentValues) {
        long result = -1;
        try {
            if (!contentValues.containsKey("id") || contentValues.getAsInteger("id") == -1) {
                contentValues.remove("id");
                result = database.insert(tablename, null, contentValues);
            } else
                result = database.update(tablename, contentValues, "id = ? ",
                        new String[]{Integer.toString(contentValues.getAsInteger("id"))});


        } catch (Exception e) {
            Log.d(tag, "insertData: [" + tablename + "] " + e.getMessage());
            return false;
        }

        return result >= 1;
    }

    /**
     * id is removed from the caller's values so the row key itself is never rewritten; the result
     * is true only when at least one row matched itemId.
     */
    public boolean updateById(String tablename, ContentValues contentValues, int itemId) {
        long result;
        try {
            if (contentValues.containsKey("id")) contentValues.remove("id");
            result = database.update(tablename, contentValues, "id = ? ",
                    new String[]{Integer.toString(itemId)});

        } catch (Exception e) {
            Log.d(tag, "updateData: " + e.getMessage());
            return false;
        }

        return result >= 1;
    }

    /**
     * The clause is used as written with no bound arguments, and a null clause lets the update
     * apply to every row.
     */
    public boolean updateWhere(String tablename, ContentValues contentValues, String clause) {
        long result;
        try {
            result = database.update(tablename, contentValues, clause, null);
            Log.d(tag, "updateData: " + Long.toString(result));
        } catch (Exception e) {
            Log.d(tag, "updateData: " + e.getMessage());
            return false;
        }

        return result >= 1;
    }

    /**
     * Builds a parameterized filter from the given values, joined by AND when matchAll is set and
     * by OR otherwise. Code "A1" and name "Milk" without matchAll give "WHERE (code=? OR name=? )"
     * with arguments A1 and Milk. With excludeId and id 5 present, " AND id <> 5" is appended so a
     * row does not match itself. Empty values return false without querying, and a null value is
     * bound as the text "null".
     */
    public boolean hasDuplicate(String tablename, ContentValues contentValues, boolean excludeId, boolean matchAll) {
        String strFilter = "";
        Cursor cursor = null;
        try {
            if (contentValues.size() > 0) {
                strFilter = "WHERE (";
                String delim = matchAll ? "AND " : "OR ";
                ArrayList<String> args = new ArrayList<>();
                for (String name : contentValues.keySet()) {
                    if (excludeId && name == "id") continue;
                    strFilter += name + "=? " + delim;
                    args.add(String.valueOf(contentValues.getAsString(name)));
                }

                if (strFilter.endsWith(delim))
                    strFilter = strFilter.substring(0, strFilter.lastIndexOf(delim)) + ")";
                if (excludeId && contentValues.containsKey("id"))
                    strFilter += " AND id <> " + contentValues.getAsInteger("id");

                cursor = database.rawQuery("select * from " + tablename + " " + strFilter, args.toArray(new String[0]));
                boolean found = cursor.getCount() > 0;
                cursor.close();
                return found;
            }

        } catch (Exception e) {
            Log.d(tag, "getAllData: " + e.getMessage());
            return false;
        }
        return false;
    }

    // delete all data from a specific query (all by default)
    public boolean deleteRows(String tablename, String where) {
        // An empty where deletes every row; a null where throws inside the try and returns false
        // without deleting.
        try {
            where = (where.length() > 0 ? "WHERE " + where : "");
            database.execSQL("delete from " + tablename + " " + where);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirrors decrementValue: the value is added as literal SQL text and the result is true
     * whenever the statement ran.
     */
    public boolean incrementValue(String tablename, int itemId, String field, double value) {
        try {
            database.execSQL("update " + tablename + " set " + field + " = " + field + " + " + value + " where id=" + itemId);
        } catch (Exception e) {
            Log.d(tag, "decValue: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true whenever no exception occurred, whether or not any rows matched; a null where
     * deletes every row.
     */
    public boolean deleteWhere(String tablename, String where) {
        try {
            database.delete(tablename, where, null);
            return true;
        } catch (Exception e) {
            Log.d(tag, "getData: " + e.getMessage());
            return false;
        }
    }

    /**
     * The where text is appended as is, so it must be empty or carry its own keyword, such as
     * "where cid = 3 order by name". The caller closes the cursor.
     */
    public Cursor selectAll(String tablename, String where) {
        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tablename + " " + where, null);
        } catch (Exception e) {
            Log.d(tag, "getAllData: " + e.getMessage());
            return null;
        }
        return cursor;
    }

    public Cursor selectWhere(String tablename, String where) {
        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tablename + " " + where, null);
        } catch (Exception e) {
            Log.d(tag, "getData: " + e.getMessage());
            return null;
        }
        return cursor;
    }

    /**
     * Returns null instead of throwing on bad SQL or when no connection is cached yet, which
     * tableExists and createTable rely on.
     */
    public Cursor executeRawQuery(String sql) {
        Cursor cursor;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            Log.d(tag, "executeRawReadable: " + e.getMessage());
            return null;
        }
        return cursor;
    }

    // The backup zips the database file, so the WAL pages are moved into it first
    public void prepareBackup() {
        walCheckpoint();
    }

    // A restore deletes the database, so a copy of it is kept first (shopee.db.old)
    public void prepareRestore() {
        backupDatabase();
    }

    /**
     * Checkpoints first so the copied file holds the committed data. It then copies the file byte
     * for byte to its path plus ".old", replacing any earlier copy, and returns false on any read
     * or write error.
     */
    public boolean backupDatabase() {
        walCheckpoint();

        String inFileName = database.getPath();
        String outFileName = inFileName + ".old";

        try (InputStream input = new FileInputStream(inFileName)) {
            OutputStream output = new FileOutputStream(outFileName);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
            } finally {
                output.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;

    }
}
