/*
 * Gives callers a read-only SQLite connection to the game's data, building the database from SQL
 * text when needed. openDataBase first runs createDataBase, which is static and synchronized so
 * only one thread builds the file at a time. That check compares the CRC32 of the asset text with
 * the file's user_version and rebuilds on a mismatch. The build runs every statement in one
 * transaction and writes the checksum inside it, so a failed build never leaves a matching
 * version.
 */
package xyz.aldelix.longestgameever2.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The game's data comes as the SQL text asset game_data.sql. The first open in a process runs it into
 * the database file game_data.db, unless that file was already made from the same text: the file's
 * user_version holds the CRC32 of the text it was made from. Each instance opens its own read-only
 * connection, and close() closes only that one.
 */
public class BookDatabase {

    private static final String DB_NAME = "game_data.db";
    private static final String SQL_ASSET = "game_data.sql";

    /**
     * Set after the first check or build in this process; later opens skip the checksum while the
     * file exists.
     */
    private static boolean sChecked = false;

    private final Context mContext;
    private SQLiteDatabase mDataBase;

    public BookDatabase(Context context) {
        mContext = context;
    }

    public SQLiteDatabase openDataBase() throws SQLException {
        createDataBase(mContext);
        // Opened read-only, so callers cannot change the built data; the field keeps it for close.
        mDataBase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        return mDataBase;
    }

    public void close() {
        // A second close does nothing, since the field is cleared after the first.
        if (mDataBase != null) {
            mDataBase.close();
            mDataBase = null;
        }
    }

    // Runs once per process (again if the file is gone, e.g. its data was cleared). Statements end with ';' at the end of a line; lines starting with
    // "--" are comments.
    private static synchronized void createDataBase(Context context) {
        if (sChecked && context.getDatabasePath(DB_NAME).exists())
            return;
        String sql = readAsset(context);
        CRC32 crc = new CRC32();
        crc.update(sql.getBytes(StandardCharsets.UTF_8));
        // The unsigned CRC32 is cast to int to fit user_version; values of 2^31 and above turn
        // negative but compare the same way every run.
        int version = (int) crc.getValue();

        if (context.getDatabasePath(DB_NAME).exists()) {
            SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // A matching user_version means the file was built from this exact text.
            boolean upToDate = old.getVersion() == version;
            old.close();
            if (upToDate) {
                sChecked = true;
                return;
            }
            // Any other file, including one left by a failed build, is deleted before rebuilding.
            context.deleteDatabase(DB_NAME);
        }

        SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        db.beginTransaction();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(sql));
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting exactly with -- are dropped; an indented -- line
                // stays part of the SQL.
                if (line.trim().isEmpty() || line.startsWith("--"))
                    continue;
                statement.append(line).append('\n');
                // A statement may span lines and runs when a line ends with ';', e.g. "INSERT INTO
                // t" then "VALUES (1);" run as one statement.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            // Written inside the transaction, so the version is stored only if every statement
            // succeeded.
            db.setVersion(version);
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new SQLException("Cannot read " + SQL_ASSET, e);
        } finally {
            // endTransaction commits only after setTransactionSuccessful; a statement that throws
            // rolls everything back and the exception goes on to the caller.
            db.endTransaction();
            db.close();
        }
        sChecked = true;
    }

    private static String readAsset(Context context) {
        try (InputStream in = context.getAssets().open(SQL_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Decoded as UTF-8, the same encoding whose bytes the checksum hashes.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new SQLException("Cannot read " + SQL_ASSET, e);
        }
    }
}
