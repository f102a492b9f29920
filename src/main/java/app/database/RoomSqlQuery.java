/*
 * Holds a SQL string and its bound arguments, and pools instances in a static TreeMap keyed by
 * capacity. acquire takes the smallest pooled query whose capacity is at least argCount, or makes
 * a new one. The bind methods record a type code and a value per 1-based index. bindArguments
 * replays them onto a real program. release returns the query to the pool and trims it.
 */
package app.database;

import sqlite.SqliteProgram;
import sqlite.SqliteQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class RoomSqlQuery implements SqliteQuery, SqliteProgram {

    /**
     * Guarded by synchronizing on itself; one query per capacity, since a second put under the
     * same key replaces the first.
     */
    static final TreeMap POOL = new TreeMap();
    private volatile String sql;
    int argCount;
    final int capacity;
    /**
     * Type codes per index: 1 null, 2 long, 3 double, 4 string, 5 blob; 0, never set, is skipped
     * by bindArguments.
     */
    private final int[] types;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;

    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    private RoomSqlQuery(int capacity) {
        this.capacity = capacity;
        // One extra slot because SQL argument indices start at 1, so index capacity is the last
        // usable one.
        int capacity2 = capacity + 1;
        this.types = new int[capacity2];
        this.longs = new long[capacity2];
        this.doubles = new double[capacity2];
        this.strings = new String[capacity2];
        this.blobs = new byte[capacity2][];
    }

    /**
     * Above 15 entries, removes the largest capacities until 10 remain; with 16 pooled queries the
     * 6 largest are dropped.
     */
    private static void trimCache() {
        if (POOL.size() > 15) {
            int size = POOL.size() - 10;
            Iterator descendingIterator = POOL.descendingKeySet().iterator();
            while (true) {
                int size2 = size - 1;
                if (size > 0) {
                    descendingIterator.next();
                    descendingIterator.remove();
                    size = size2;
                } else {
                    return;
                }
            }
        }
    }

    public static RoomSqlQuery acquire(String sql, int argCount) {
        TreeMap treeMap = POOL;
        synchronized (treeMap) {
            // ceilingEntry picks the smallest capacity that still fits; for argCount 3 with pooled
            // capacities 2, 5 and 8, the capacity-5 query is taken and removed from the pool.
            Map.Entry ceilingEntry = treeMap.ceilingEntry(Integer.valueOf(argCount));
            if (ceilingEntry != null) {
                treeMap.remove(ceilingEntry.getKey());
                RoomSqlQuery query = (RoomSqlQuery) ceilingEntry.getValue();
                query.init(sql, argCount);
                return query;
            }
        }
        // No pooled query fits, so a new one is built outside the lock with capacity exactly
        // argCount.
        RoomSqlQuery query2 = new RoomSqlQuery(argCount);
        query2.init(sql, argCount);
        return query2;
    }

    public void release() {
        TreeMap treeMap = POOL;
        synchronized (treeMap) {
            treeMap.put(Integer.valueOf(this.capacity), this);
            trimCache();
        }
    }

    public String getSql() {
        return this.sql;
    }

    public void close() {
    }

    public void bindArguments(SqliteProgram statement) {
        for (int i = 1; i <= this.argCount; i++) {
            int i2 = this.types[i];
            if (i2 == 1) {
                statement.bindNull(i);
            } else if (i2 == 2) {
                statement.bindLong(i, this.longs[i]);
            } else if (i2 == 3) {
                statement.bindDouble(i, this.doubles[i]);
            } else if (i2 == 4) {
                statement.bindString(i, this.strings[i]);
            } else if (i2 == 5) {
                statement.bindBlob(i, this.blobs[i]);
            }
        }
    }

    public void bindNull(int index) {
        this.types[index] = 1;
    }

    public void bindLong(int index, long value) {
        this.types[index] = 2;
        this.longs[index] = value;
    }

    public void bindDouble(int index, double value) {
        this.types[index] = 3;
        this.doubles[index] = value;
    }

    public void bindString(int index, String value) {
        this.types[index] = 4;
        this.strings[index] = value;
    }

    public void bindBlob(int index, byte[] value) {
        this.types[index] = 5;
        this.blobs[index] = value;
    }
}
