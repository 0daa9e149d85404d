package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CARD_PIC".
 */
public class CardPicDao extends AbstractDao<CardPic, String> {

    public static final String TABLENAME = "CARD_PIC";

    public static class Properties {
        public final static Property PicId = new Property(0, String.class, "picId", true, "PIC_ID");
        public final static Property Pic = new Property(1, String.class, "pic", false, "PIC");
        public final static Property PicVersion = new Property(2, String.class, "picVersion", false, "PIC_VERSION");
    }

    public CardPicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_PIC\" (\"PIC_ID\" TEXT PRIMARY KEY NOT NULL, \"PIC\" TEXT, \"PIC_VERSION\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_PIC\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CardPic entity) {
        stmt.clearBindings();
        String picId = entity.getPicId();
        if (picId != null) {
            stmt.bindString(1, picId);
        }
        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(2, pic);
        }
        String picVersion = entity.getPicVersion();
        if (picVersion != null) {
            stmt.bindString(3, picVersion);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CardPic entity) {
        stmt.clearBindings();
        String picId = entity.getPicId();
        if (picId != null) {
            stmt.bindString(1, picId);
        }
        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(2, pic);
        }
        String picVersion = entity.getPicVersion();
        if (picVersion != null) {
            stmt.bindString(3, picVersion);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public CardPic readEntity(Cursor cursor, int offset) {
        return new CardPic(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, CardPic entity, int offset) {
        entity.setPicId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPic(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPicVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(CardPic entity, long rowId) {
        return entity.getPicId();
    }

    @Override
    public String getKey(CardPic entity) {
        return entity == null ? null : entity.getPicId();
    }

    @Override
    public boolean hasKey(CardPic entity) {
        return entity.getPicId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
