/*
 * Adds insert-by-binding to a SharedSqliteStatement: insert takes a statement, lets the subclass
 * bind the entity to it, runs it and then releases it.
 */
package app.database;

import sqlite.SqliteStatement;

import androidx.room.h_2;

public abstract class EntityInsertionAdapter extends SharedSqliteStatement {

    public EntityInsertionAdapter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqliteStatement statement, Object note);

    public final void insert(Object param) {
        SqliteStatement statement = this.createStatement();
        try {
            this.bind(statement, param);
            statement.executeInsert();
        } finally {
            this.release(statement);
        }
    }
}
