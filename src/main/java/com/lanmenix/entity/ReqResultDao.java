package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "REQ_RESULT".
 */
public class ReqResultDao extends AbstractDao<ReqResult, String> {

    public static final String TABLENAME = "REQ_RESULT";

    public static class Properties {
        public final static Property RequestId = new Property(0, String.class, "requestId", true, "REQUEST_ID");
        public final static Property Result = new Property(1, String.class, "result", false, "RESULT");
    }

    public ReqResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"REQ_RESULT\" (\"REQUEST_ID\" TEXT PRIMARY KEY NOT NULL, \"RESULT\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REQ_RESULT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ReqResult entity) {
        stmt.clearBindings();
        String requestId = entity.getRequestId();
        if (requestId != null) {
            stmt.bindString(1, requestId);
        }
        String result = entity.getResult();
        if (result != null) {
            stmt.bindString(2, result);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ReqResult entity) {
        stmt.clearBindings();
        String requestId = entity.getRequestId();
        if (requestId != null) {
            stmt.bindString(1, requestId);
        }
        String result = entity.getResult();
        if (result != null) {
            stmt.bindString(2, result);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public ReqResult readEntity(Cursor cursor, int offset) {
        return new ReqResult(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, ReqResult entity, int offset) {
        entity.setRequestId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setResult(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(ReqResult entity, long rowId) {
        return entity.getRequestId();
    }

    @Override
    public String getKey(ReqResult entity) {
        return entity == null ? null : entity.getRequestId();
    }

    @Override
    public boolean hasKey(ReqResult entity) {
        return entity.getRequestId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
