package notes.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.io.FileUtils;
import app.util.Logger2;
import app.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 File operations on a SQLite database.
 */
public abstract class DatabaseFiles
{
    /**
     Backs up the database file into the corrupt folder.

     @return Returns the backup file, or {@code null} when no backup was made.
     */
    public static File backupDatabase(Context context)
    {
        // Must match the file name used in restoreDatabase.
        File dbFile = context.getDatabasePath("mynotes.db") ;

        // Copies only when free internal space exceeds twice the database size. A 10 MB database
        // needs more than 20 MB free.
        if (StorageUtils.getAvailableInternalBytes() > dbFile.length() * 2)
        {
            File backupDir = getCorruptDir(context) ;
            // Null when external storage is unavailable or the folder could not be made. In that
            // case no copy is attempted and null is returned.
            if (backupDir != null)
            {
                File backupFile = new File(backupDir, createCorruptFileName(context)) ;
                try
                {
                    FileUtils.copy(dbFile, backupFile) ;
                    return backupFile ;
                }
                catch (IOException ignored) { }
            }
        }

        return null ;
    }

    public static boolean deleteDatabase(String path)
    {
        try
        {
            // SQLiteDatabase.deleteDatabase also removes the journal, shared-memory and WAL files.
            // Any exception is reported as false.
            return SQLiteDatabase.deleteDatabase(new File(path)) ;
        }
        catch(Exception ex)
        {
            return false ;
        }
    }

    private static File getCorruptDir(Context context)
    {
        File dir = context.getExternalFilesDir("database/corrupt") ;
        if (dir != null && !dir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs() ;
            // mkdirs() can fail without throwing, so the folder is returned only if it exists
            // afterwards.
            if (!dir.exists()) dir = null ;
        }

        return dir ;
    }

    private static String getCorruptDirPath(Context context)
    {
        // Reached only from createCorruptFileName, which backupDatabase calls after it has seen a
        // non-null folder.
        return getCorruptDir(context).getAbsolutePath() ;
    }

    /**
     Creates a file name for the corrupted database file.
     */
    private static String createCorruptFileName(Context context)
    {
        Calendar calendar = Calendar.getInstance() ;

        int year = calendar.get(Calendar.YEAR) ;
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for the two-digit field.
        int month = calendar.get(Calendar.MONTH) + 1 ;
        int day = calendar.get(Calendar.DAY_OF_MONTH) ;

        final String suffix = "corrupt.db" ;
        StringBuilder builder = new StringBuilder() ;

        builder.append("MyNotes_") ;
        builder.append(String.format("%04d", year)) ;
        builder.append(String.format("%02d", month)) ;
        builder.append(String.format("%02d", day)) ;
        builder.append("_") ;
        builder.append(suffix) ;

        // Produces MyNotes_YYYYMMDD_corrupt.db from the local calendar.
        final String baseName = builder.toString() ;
        String fileName = baseName ;
        final String oldSuffix = ".db" ;

        // Find a unique name for the backup file.
        for (int i = 1; i < Integer.MAX_VALUE; i++)
        {
            File backup = new File(getCorruptDirPath(context), fileName) ;
            if (!backup.exists()) break ;
            // Always built from baseName, where ".db" occurs once, so the names run _corrupt_1.db,
            // _corrupt_2.db and so on instead of stacking suffixes.
            fileName = baseName.replace(oldSuffix, "_" + i + oldSuffix) ;
        }

        return fileName ;
    }

    /**
     * Restores the database. The default database file is replaced
     * by the specified backup file.
     */
    public static boolean restoreDatabase(Context context,
            File backupFile)
    {
        File dbFile = context.getDatabasePath("mynotes.db") ;
        boolean restored = false ;

        if (backupFile.exists())
        {
            try
            {
                FileUtils.copy(backupFile, dbFile) ;
                restored = true ;
            }
            catch (IOException ignored) {}

            // Delete the database file when the backup was not restored completely.
            if (dbFile.length() != backupFile.length())
            {
                FileUtils.delete(dbFile) ;
            }
        }

        Logger2.logDebug("restoreDBFile: " + restored) ;

        return restored ;
    }
}
