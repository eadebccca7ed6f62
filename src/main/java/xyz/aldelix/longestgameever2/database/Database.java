/*
 * Wraps a SQLite database opened through BookDatabase and runs read queries on it, returning raw
 * Cursors. open must be called before either query method, because both use mDb and close sets it
 * back to null. Any SQLException is logged under TAG and then rethrown.
 */
package xyz.aldelix.longestgameever2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Database {
	
	protected static final String TAG = "DataAdapter";
    
    private final Context mContext;
    private SQLiteDatabase mDb;
    private BookDatabase mDbBook;

    public Database(Context context) {
        this.mContext = context;
        mDbBook = new BookDatabase(mContext);
    }
        
    public void open() throws SQLException {
        try {
        	mDb = mDbBook.openDataBase();
        } catch (SQLException e) {
            Log.e(TAG, "open >>" + e.toString());
            throw e;
        }
    }
    
    public void close() {
    	mDbBook.close();
    	mDb = null;
    }

    /**
     * Table and column names are always concatenated into the SQL. A non-String value is inlined
     * too: ("t", "c", 3) runs "SELECT * FROM t WHERE c = 3" with no arguments. A String value
     * becomes "= ?" with the string bound as its argument.
     */
    public Cursor simpleSelectWhereQuery(String tableToSelect, String columnToCompae, Object comparison) throws SQLException {

        // String values are bound as arguments instead of being spliced into the SQL
        String comparedTo = comparison instanceof String?"?":""+comparison;
        String[] selectionArgs = comparison instanceof String ? new String[]{(String) comparison} : null;

        try {
            String mSql = "SELECT * FROM "+tableToSelect+" WHERE "+columnToCompae+" = "+ comparedTo;
            Cursor mCur = mDb.rawQuery(mSql, selectionArgs);
            return mCur;
        } catch (SQLException e) {
            Log.e(TAG,"simpleSelectWhereQuery >>" + e.toString());
            throw e;
        }
    }

    /**
     * The caller supplies everything after SELECT; for example, "* FROM t" runs "SELECT * FROM t".
     * No arguments are bound.
     */
    public Cursor complexSelectQuery(String SQLQuery){
        try {
            String mSql = "SELECT " + SQLQuery;
            Cursor mCur = mDb.rawQuery(mSql, null);
            return mCur;
        } catch (SQLException e) {
            Log.e(TAG, "simpleSelectWhereQuery >>" + e.toString());
            throw e;
        }
    }

}
