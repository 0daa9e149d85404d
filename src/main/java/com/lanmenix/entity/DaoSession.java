package com.lanmenix.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig globalDaoConfig;
    private final GlobalDao globalDao;
    private final DaoConfig reqResultDaoConfig;
    private final ReqResultDao reqResultDao;
    private final DaoConfig userDataDaoConfig;
    private final UserDataDao userDataDao;
    private final DaoConfig cardPicDaoConfig;
    private final CardPicDao cardPicDao;
    private final DaoConfig businessPhotoDaoConfig;
    private final BusinessPhotoDao businessPhotoDao;
    private final DaoConfig advicePicDaoConfig;
    private final AdvicePicDao advicePicDao;
    private final DaoConfig cardPackageDaoConfig;
    private final CardPackageDao cardPackageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        globalDaoConfig = daoConfigMap.get(GlobalDao.class).clone();
        globalDaoConfig.initIdentityScope(type);
        globalDao = new GlobalDao(globalDaoConfig, this);
        registerDao(Global.class, globalDao);

        reqResultDaoConfig = daoConfigMap.get(ReqResultDao.class).clone();
        reqResultDaoConfig.initIdentityScope(type);
        reqResultDao = new ReqResultDao(reqResultDaoConfig, this);
        registerDao(ReqResult.class, reqResultDao);

        userDataDaoConfig = daoConfigMap.get(UserDataDao.class).clone();
        userDataDaoConfig.initIdentityScope(type);
        userDataDao = new UserDataDao(userDataDaoConfig, this);
        registerDao(UserData.class, userDataDao);

        cardPicDaoConfig = daoConfigMap.get(CardPicDao.class).clone();
        cardPicDaoConfig.initIdentityScope(type);
        cardPicDao = new CardPicDao(cardPicDaoConfig, this);
        registerDao(CardPic.class, cardPicDao);

        businessPhotoDaoConfig = daoConfigMap.get(BusinessPhotoDao.class).clone();
        businessPhotoDaoConfig.initIdentityScope(type);
        businessPhotoDao = new BusinessPhotoDao(businessPhotoDaoConfig, this);
        registerDao(BusinessPhoto.class, businessPhotoDao);

        advicePicDaoConfig = daoConfigMap.get(AdvicePicDao.class).clone();
        advicePicDaoConfig.initIdentityScope(type);
        advicePicDao = new AdvicePicDao(advicePicDaoConfig, this);
        registerDao(AdvicePic.class, advicePicDao);

        cardPackageDaoConfig = daoConfigMap.get(CardPackageDao.class).clone();
        cardPackageDaoConfig.initIdentityScope(type);
        cardPackageDao = new CardPackageDao(cardPackageDaoConfig, this);
        registerDao(CardPackage.class, cardPackageDao);
    }

    public GlobalDao getGlobalDao() {
        return globalDao;
    }

    public ReqResultDao getReqResultDao() {
        return reqResultDao;
    }

    public UserDataDao getUserDataDao() {
        return userDataDao;
    }

    public CardPicDao getCardPicDao() {
        return cardPicDao;
    }

    public BusinessPhotoDao getBusinessPhotoDao() {
        return businessPhotoDao;
    }

    public AdvicePicDao getAdvicePicDao() {
        return advicePicDao;
    }

    public CardPackageDao getCardPackageDao() {
        return cardPackageDao;
    }
}
