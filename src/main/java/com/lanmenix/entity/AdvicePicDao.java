/*
 * Maps AdvicePic objects to the ADVICE_PIC table through greenDAO's AbstractDao, keyed by the
 * string picId. The property ordinals, the column order in createTable, the 1-based bind indices
 * and the cursor offsets all follow one order: NEWS_NUM, PIC, PIC_ID. Changing a column means
 * changing all four together.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ADVICE_PIC".
 */
public class AdvicePicDao extends AbstractDao<AdvicePic, String> {

    public static final String TABLENAME = "ADVICE_PIC";

    public static class Properties {
        public final static Property NewsNum = new Property(0, String.class, "newsNum", false, "NEWS_NUM");
        public final static Property Pic = new Property(1, String.class, "pic", false, "PIC");
        /**
         * Only PicId is flagged as the primary key; its ordinal 2 is why readKey reads offset + 2.
         */
        public final static Property PicId = new Property(2, String.class, "picId", true, "PIC_ID");
    }

    public AdvicePicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ADVICE_PIC\" (\"NEWS_NUM\" TEXT, \"PIC\" TEXT, \"PIC_ID\" TEXT PRIMARY KEY NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ADVICE_PIC\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AdvicePic entity) {
        // Bindings are cleared first so a null field is left unbound, which SQLite reads as NULL,
        // instead of a value left over from an earlier bind of the same statement.
        stmt.clearBindings();
        String newsNum = entity.getNewsNum();
        if (newsNum != null) {
            stmt.bindString(1, newsNum);
        }
        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(2, pic);
        }
        String picId = entity.getPicId();
        if (picId != null) {
            stmt.bindString(3, picId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AdvicePic entity) {
        // Same binding as the DatabaseStatement overload, for a plain SQLiteStatement; the two
        // must stay in step.
        stmt.clearBindings();
        String newsNum = entity.getNewsNum();
        if (newsNum != null) {
            stmt.bindString(1, newsNum);
        }
        String pic = entity.getPic();
        if (pic != null) {
            stmt.bindString(2, pic);
        }
        String picId = entity.getPicId();
        if (picId != null) {
            stmt.bindString(3, picId);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }

    @Override
    public AdvicePic readEntity(Cursor cursor, int offset) {
        // Builds a new entity from three columns starting at offset, turning SQL NULL into Java
        // null.
        return new AdvicePic(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, AdvicePic entity, int offset) {
        entity.setNewsNum(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPic(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPicId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(AdvicePic entity, long rowId) {
        // The key is the picId the entity already has, so the SQLite rowId is ignored; a null
        // picId is rejected by the NOT NULL primary key column on insert.
        return entity.getPicId();
    }

    @Override
    public String getKey(AdvicePic entity) {
        return entity == null ? null : entity.getPicId();
    }

    @Override
    public boolean hasKey(AdvicePic entity) {
        // An entity with a null picId counts as having no key.
        return entity.getPicId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
