package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_DATA".
 */
public class UserDataDao extends AbstractDao<UserData, String> {

    public static final String TABLENAME = "USER_DATA";

    public static class Properties {
        public final static Property DataId = new Property(0, String.class, "dataId", true, "DATA_ID");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    public UserDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER_DATA\" (\"DATA_ID\" TEXT PRIMARY KEY NOT NULL, \"VALUE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_DATA\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserData entity) {
        stmt.clearBindings();
        String dataId = entity.getDataId();
        if (dataId != null) {
            stmt.bindString(1, dataId);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserData entity) {
        stmt.clearBindings();
        String dataId = entity.getDataId();
        if (dataId != null) {
            stmt.bindString(1, dataId);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UserData readEntity(Cursor cursor, int offset) {
        return new UserData(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, UserData entity, int offset) {
        entity.setDataId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(UserData entity, long rowId) {
        return entity.getDataId();
    }

    @Override
    public String getKey(UserData entity) {
        return entity == null ? null : entity.getDataId();
    }

    @Override
    public boolean hasKey(UserData entity) {
        return entity.getDataId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
