/*
 * Maps CardPackage objects to the CARD_PACKAGE table through greenDAO's AbstractDao, keyed by the
 * string packageId. Five columns keep one order throughout, PACKAGE_ID, ACC_NUM, EPID, EP_NAME,
 * IS_SELF, so ordinal n in Properties is bind index n + 1 and cursor column offset + n. For
 * example IS_SELF is ordinal 4, bound at index 5 and read from offset + 4. Changing a column means
 * editing createTable, both bindValues overloads and both readEntity methods.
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
 * DAO for table "CARD_PACKAGE".
 */
public class CardPackageDao extends AbstractDao<CardPackage, String> {

    public static final String TABLENAME = "CARD_PACKAGE";

    public static class Properties {
        /**
         * PackageId is the single primary-key property; the other four are plain TEXT columns with
         * no constraint.
         */
        public final static Property PackageId = new Property(0, String.class, "packageId", true, "PACKAGE_ID");
        public final static Property AccNum = new Property(1, String.class, "accNum", false, "ACC_NUM");
        /**
         * The Java name EPID and the column name are the same here, while EPName becomes EP_NAME.
         */
        public final static Property EPID = new Property(2, String.class, "EPID", false, "EPID");
        public final static Property EPName = new Property(3, String.class, "EPName", false, "EP_NAME");
        public final static Property IsSelf = new Property(4, String.class, "isSelf", false, "IS_SELF");
    }

    public CardPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists true gives CREATE TABLE IF NOT EXISTS, so repeated calls leave an existing
        // table alone.
        db.execSQL("CREATE TABLE " + constraint + "\"CARD_PACKAGE\" (\"PACKAGE_ID\" TEXT PRIMARY KEY NOT NULL, \"ACC_NUM\" TEXT, \"EPID\" TEXT, \"EP_NAME\" TEXT, \"IS_SELF\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARD_PACKAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CardPackage entity) {
        // Bindings are cleared before each entity so any null field goes in as NULL rather than an
        // earlier bound value.
        stmt.clearBindings();
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(1, packageId);
        }
        String accNum = entity.getAccNum();
        if (accNum != null) {
            stmt.bindString(2, accNum);
        }
        String EPID = entity.getEPID();
        if (EPID != null) {
            stmt.bindString(3, EPID);
        }
        String EPName = entity.getEPName();
        if (EPName != null) {
            stmt.bindString(4, EPName);
        }
        String isSelf = entity.getIsSelf();
        if (isSelf != null) {
            stmt.bindString(5, isSelf);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CardPackage entity) {
        // Same bindings for a plain SQLiteStatement; the two overloads must match.
        stmt.clearBindings();
        String packageId = entity.getPackageId();
        if (packageId != null) {
            stmt.bindString(1, packageId);
        }
        String accNum = entity.getAccNum();
        if (accNum != null) {
            stmt.bindString(2, accNum);
        }
        String EPID = entity.getEPID();
        if (EPID != null) {
            stmt.bindString(3, EPID);
        }
        String EPName = entity.getEPName();
        if (EPName != null) {
            stmt.bindString(4, EPName);
        }
        String isSelf = entity.getIsSelf();
        if (isSelf != null) {
            stmt.bindString(5, isSelf);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of this row, read at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public CardPackage readEntity(Cursor cursor, int offset) {
        // Builds a new entity from five consecutive columns beginning at offset; SQL NULL becomes
        // Java null.
        return new CardPackage(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    public void readEntity(Cursor cursor, CardPackage entity, int offset) {
        // Fills an existing entity in place from the same five columns.
        entity.setPackageId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAccNum(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEPID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEPName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsSelf(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final String updateKeyAfterInsert(CardPackage entity, long rowId) {
        // The key is the packageId already set rather than the SQLite rowId; a null packageId
        // breaks the NOT NULL primary key on insert.
        return entity.getPackageId();
    }

    @Override
    public String getKey(CardPackage entity) {
        return entity == null ? null : entity.getPackageId();
    }

    @Override
    public boolean hasKey(CardPackage entity) {
        // False when packageId is null.
        return entity.getPackageId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
