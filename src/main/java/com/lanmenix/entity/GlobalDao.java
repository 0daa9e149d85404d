package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GLOBAL".
 */
public class GlobalDao extends AbstractDao<Global, String> {

    public static final String TABLENAME = "GLOBAL";

    public static class Properties {
        public final static Property GlobalKey = new Property(0, String.class, "globalKey", true, "GLOBAL_KEY");
        public final static Property GlobalValue = new Property(1, String.class, "globalValue", false, "GLOBAL_VALUE");
    }

    public GlobalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GLOBAL\" (\"GLOBAL_KEY\" TEXT PRIMARY KEY NOT NULL, \"GLOBAL_VALUE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GLOBAL\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Global entity) {
        stmt.clearBindings();
        String globalKey = entity.getGlobalKey();
        if (globalKey != null) {
            stmt.bindString(1, globalKey);
        }
        String globalValue = entity.getGlobalValue();
        if (globalValue != null) {
            stmt.bindString(2, globalValue);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Global entity) {
        stmt.clearBindings();
        String globalKey = entity.getGlobalKey();
        if (globalKey != null) {
            stmt.bindString(1, globalKey);
        }
        String globalValue = entity.getGlobalValue();
        if (globalValue != null) {
            stmt.bindString(2, globalValue);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Global readEntity(Cursor cursor, int offset) {
        return new Global(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, Global entity, int offset) {
        entity.setGlobalKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGlobalValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(Global entity, long rowId) {
        return entity.getGlobalKey();
    }

    @Override
    public String getKey(Global entity) {
        return entity == null ? null : entity.getGlobalKey();
    }

    @Override
    public boolean hasKey(Global entity) {
        return entity.getGlobalKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
