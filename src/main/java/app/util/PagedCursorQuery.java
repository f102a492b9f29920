package app.util;

import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedCursorQuery {

	public static Cursor rawQueryPaged(SQLiteDatabase db, String sql, int maxCount){
		int offset = 0;
		Cursor cursor;
		List<Cursor> cursors = new ArrayList<>();
		while(true){
			cursor = db.rawQuery(String.format(sql, maxCount, offset), null);
			if(cursor.getCount() > 0){
				cursors.add(cursor);
				if(cursor.getCount() == maxCount){
					offset += maxCount;
				}
			}
			if(cursor.getCount() != maxCount){
				break;
			}
		}
		if(cursors.size() > 1){
			return new MergeCursor(cursors.toArray(new Cursor[0]));
		}
		if(cursors.size() == 1){
			return cursors.get(0);
		}
		return cursor;
	}

}
