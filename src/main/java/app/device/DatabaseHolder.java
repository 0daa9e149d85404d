/*
 * Holds the single greenDAO session that every store in this package uses to reach its DAO, opened
 * on the writable database file scp50v1.db.
 */
package app.device;

import android.content.Context;

import com.lanmenix.entity.AdvicePicDao;
import com.lanmenix.entity.BusinessPhotoDao;
import com.lanmenix.entity.CardPackageDao;
import com.lanmenix.entity.CardPicDao;
import com.lanmenix.entity.DaoMaster;
import com.lanmenix.entity.DaoSession;
import com.lanmenix.entity.GlobalDao;
import com.lanmenix.entity.ReqResultDao;
import com.lanmenix.entity.UserDataDao;

import org.greenrobot.greendao.database.Database;

public class DatabaseHolder {
    /**
     * Null until init runs. Every getter dereferences it, so calling one before init throws
     * NullPointerException.
     */
    private static DaoSession daoSession;

    static AdvicePicDao getAdvicePicDao() {
        return daoSession.getAdvicePicDao();
    }

    static BusinessPhotoDao getBusinessPhotoDao() {
        return daoSession.getBusinessPhotoDao();
    }

    static CardPackageDao getCardPackageDao() {
        return daoSession.getCardPackageDao();
    }

    static CardPicDao getCardPicDao() {
        return daoSession.getCardPicDao();
    }

    static GlobalDao getGlobalDao() {
        return daoSession.getGlobalDao();
    }

    static ReqResultDao getReqResultDao() {
        return daoSession.getReqResultDao();
    }

    static UserDataDao getUserDataDao() {
        return daoSession.getUserDataDao();
    }

    /**
     * Opens the database only on the first call; later calls keep the existing session and ignore
     * the context.
     */
    public static void init(Context context) {
        if (DatabaseHolder.daoSession == null) {
            Database database = new DaoMaster.DevOpenHelper(context, "scp50v1.db").getWritableDb();
            DatabaseHolder.daoSession = new DaoMaster(database).newSession();
        }
    }
}
