package com.lanmenix.entity;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        GlobalDao.createTable(db, ifNotExists);
        ReqResultDao.createTable(db, ifNotExists);
        UserDataDao.createTable(db, ifNotExists);
        CardPicDao.createTable(db, ifNotExists);
        BusinessPhotoDao.createTable(db, ifNotExists);
        AdvicePicDao.createTable(db, ifNotExists);
        CardPackageDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        GlobalDao.dropTable(db, ifExists);
        ReqResultDao.dropTable(db, ifExists);
        UserDataDao.dropTable(db, ifExists);
        CardPicDao.dropTable(db, ifExists);
        BusinessPhotoDao.dropTable(db, ifExists);
        AdvicePicDao.dropTable(db, ifExists);
        CardPackageDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(GlobalDao.class);
        registerDaoClass(ReqResultDao.class);
        registerDaoClass(UserDataDao.class);
        registerDaoClass(CardPicDao.class);
        registerDaoClass(BusinessPhotoDao.class);
        registerDaoClass(AdvicePicDao.class);
        registerDaoClass(CardPackageDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first use. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade: for development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
