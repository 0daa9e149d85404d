/*
 * Maps BusinessPhoto objects to the BUSINESS_PHOTO table through greenDAO's AbstractDao, keyed by
 * the string businessId. Column order is BUSINESS_ID, PHOTO, PHOTO_VERSION everywhere: property
 * ordinals 0 to 2, bind indices 1 to 3 and cursor offsets offset + 0 to offset + 2. A new column
 * has to go in the same position in all of these and in createTable.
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
 * DAO for table "BUSINESS_PHOTO".
 */
public class BusinessPhotoDao extends AbstractDao<BusinessPhoto, String> {

    public static final String TABLENAME = "BUSINESS_PHOTO";

    public static class Properties {
        /**
         * BusinessId is the only primary-key property, so the table holds one row per businessId.
         */
        public final static Property BusinessId = new Property(0, String.class, "businessId", true, "BUSINESS_ID");
        public final static Property Photo = new Property(1, String.class, "photo", false, "PHOTO");
        public final static Property PhotoVersion = new Property(2, String.class, "photoVersion", false, "PHOTO_VERSION");
    }

    public BusinessPhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists true adds IF NOT EXISTS, so a second call on an existing table does nothing.
        db.execSQL("CREATE TABLE " + constraint + "\"BUSINESS_PHOTO\" (\"BUSINESS_ID\" TEXT PRIMARY KEY NOT NULL, \"PHOTO\" TEXT, \"PHOTO_VERSION\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true adds IF EXISTS, so dropping a missing table does not fail.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUSINESS_PHOTO\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BusinessPhoto entity) {
        // Clearing first leaves null fields unbound, so they are written as NULL and not as a
        // value from an earlier bind.
        stmt.clearBindings();
        String businessId = entity.getBusinessId();
        if (businessId != null) {
            stmt.bindString(1, businessId);
        }
        String photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindString(2, photo);
        }
        String photoVersion = entity.getPhotoVersion();
        if (photoVersion != null) {
            stmt.bindString(3, photoVersion);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BusinessPhoto entity) {
        // Mirror of the DatabaseStatement overload for a plain SQLiteStatement; edit both
        // together.
        stmt.clearBindings();
        String businessId = entity.getBusinessId();
        if (businessId != null) {
            stmt.bindString(1, businessId);
        }
        String photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindString(2, photo);
        }
        String photoVersion = entity.getPhotoVersion();
        if (photoVersion != null) {
            stmt.bindString(3, photoVersion);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row, which starts at offset in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public BusinessPhoto readEntity(Cursor cursor, int offset) {
        return new BusinessPhoto(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, BusinessPhoto entity, int offset) {
        entity.setBusinessId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPhoto(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhotoVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(BusinessPhoto entity, long rowId) {
        // The key is the businessId already set, not the SQLite rowId; a null businessId fails the
        // NOT NULL primary key on insert.
        return entity.getBusinessId();
    }

    @Override
    public String getKey(BusinessPhoto entity) {
        return entity == null ? null : entity.getBusinessId();
    }

    @Override
    public boolean hasKey(BusinessPhoto entity) {
        // False when businessId is null.
        return entity.getBusinessId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
