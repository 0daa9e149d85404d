/*
 * Robolectric tests that AppSettings stores its values in the app database, and keeps them per
 * account where the tests switch accounts. Before each test, the cached static session is dropped
 * ahead of DatabaseHolder.init, so the test opens the database in its own application directory.
 * The test then selects account "1001", because many settings are read and written for the current
 * account.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanmenix.entity.DaoMaster;
import com.lanmenix.entity.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Before
    public void openDatabase() throws Exception {
        // 每个测试有新的应用目录：丢掉上一个测试留下的静态会话
        java.lang.reflect.Field session = DatabaseHolder.class.getDeclaredField("daoSession");
        session.setAccessible(true);
        // The target is null because the field is static.
        session.set(null, null);
        DatabaseHolder.init(RuntimeEnvironment.getApplication());
        AppSettings.setAccNum("1001");
    }

    @Test
    public void settingsPersistInTheDatabase() {
        AppSettings.setServerAddress("http://127.0.0.1:8080/app");
        AppSettings.setSessionId("JSESSIONID=abc");
        AppSettings.setLoginResult("<Root><Code>1</Code></Root>");
        AppSettings.saveRequestResult("GetSysParams", "<Root><IsSCP>1</IsSCP></Root>");
        AppSettings.setDefaultCard("7");
        AppSettings.setLanguage(2);
        AppSettings.setPassword("123456");
        AppSettings.setBankCardNum("6222000011112222");

        // 另开一个连接读库文件：值确实写进了 scp50v1.db
        Global stored = new DaoMaster(new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "scp50v1.db")
                .getReadableDb()).newSession().getGlobalDao().load("serverAddress");
        assertEquals("http://127.0.0.1:8080/app", stored.getGlobalValue());
        assertEquals("JSESSIONID=abc", AppSettings.getSessionId());
        assertEquals("<Root><Code>1</Code></Root>", AppSettings.getLoginResult());
        assertEquals("<Root><IsSCP>1</IsSCP></Root>", AppSettings.loadRequestResult("GetSysParams"));
        // A request result that was never saved reads back as null.
        assertNull(AppSettings.loadRequestResult("GetNotice"));
        assertEquals("7", AppSettings.getDefaultCard());
        assertEquals(2, AppSettings.getLanguage());
        assertEquals("123456", AppSettings.getPassword());
        assertEquals("6222000011112222", AppSettings.getBankCardNum());

        // 按账户分开保存
        AppSettings.setAccNum("1002");
        // Account "1002" has saved nothing, so it reads the defaults: language 1, password null,
        // bank card "0". Its times counter starts from 0, so the first increment returns 1.
        assertEquals(1, AppSettings.getLanguage());
        assertNull(AppSettings.getPassword());
        assertEquals("0", AppSettings.getBankCardNum());
        assertEquals(1, AppSettings.incrementTimes());
        assertEquals(2, AppSettings.incrementTimes());
    }

    @Test
    public void cardPackagesAndPicturesAreStoredPerAccount() {
        ArrayList<HashMap<String, String>> packages = new ArrayList<>();
        for (String[] row : new String[][]{{"7", "一中", "1"}, {"9", "二中", "0"}}) {
            HashMap<String, String> p = new HashMap<>();
            p.put("EPID", row[0]);
            p.put("EPName", row[1]);
            p.put("IsSelf", row[2]);
            packages.add(p);
        }
        AppSettings.saveCardPackages(packages);
        assertEquals(2, AppSettings.loadCardPackages().size());
        // loadCardPackage finds a saved package by its EPID.
        assertEquals("二中", AppSettings.loadCardPackage("9").get("EPName"));
        // 没有设默认卡时取第一张卡
        AppSettings.setAccNum("1003");
        assertEquals("0", AppSettings.getDefaultCard());
        AppSettings.saveCardPackages(new ArrayList<>(packages.subList(1, 2)));
        // With packages saved whose first EPID is "9", the default card becomes that first card's
        // EPID.
        assertEquals("9", AppSettings.getDefaultCard());

        // A missing picture reads as version -1. The saved version string "3" reads back as the
        // number 3.
        assertEquals(-1, AppSettings.loadCardPicVersion("9"));
        AppSettings.saveCardPic("9", "cGlj", "3");
        assertEquals("cGlj", AppSettings.loadCardPic("9"));
        assertEquals(3, AppSettings.loadCardPicVersion("9"));
        AppSettings.setAccNum("1001");
        // A picture saved under account "1003" is not seen by account "1001".
        assertNull(AppSettings.loadCardPic("9"));

        assertEquals(-1, AppSettings.loadPhotoVersion("55"));
        AppSettings.saveBusinessPhoto("55", "cGhvdG8=", "2");
        assertEquals(2, AppSettings.loadPhotoVersion("55"));
        assertEquals("cGhvdG8=", AppSettings.loadPhoto("55"));

        AppSettings.saveAdvicePic("300", "YQ==", "1");
        AppSettings.saveAdvicePic("300", "Yg==", "2");
        AppSettings.saveAdvicePic("301", "Yw==", "3");
        // Only the two pictures saved under "300" come back, in the order they were saved, each as
        // a map with PicId and Pic.
        ArrayList<HashMap<String, String>> pics = AppSettings.loadAdvicePics("300");
        assertEquals(2, pics.size());
        assertEquals("2", pics.get(1).get("PicId"));
        assertEquals("Yg==", pics.get(1).get("Pic"));
    }
}
