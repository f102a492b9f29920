package app.util;

import android.database.Cursor;

public abstract class CursorValueReader {

	public static boolean getBoolean(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
	}

	public static int getInt(Cursor cursor, String columnName) {
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}

	public static long getLong(Cursor cursor, String columnName) {
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}

	public static String getString(Cursor cursor, String columnName) {
		return getStringOrDefault(cursor, columnName, "");
	}

	public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue){
		int columnIndex = cursor.getColumnIndex(columnName);
		String value;
		if(columnIndex != -1){
			value = cursor.getString(columnIndex);
		}
		else value = defaultValue;
		return value;
	}

}
