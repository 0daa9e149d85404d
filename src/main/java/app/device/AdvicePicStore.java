/*
 * Saves and reads advice pictures through the advice-picture DAO, turning each row into a map with
 * the keys Pic and PicId for callers.
 */
package app.device;

import com.lanmenix.entity.AdvicePic;
import com.lanmenix.entity.AdvicePicDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdvicePicStore {
    /**
     * Returns every row whose NewsNum matches. When none match, it returns an empty list, never
     * null.
     */
    static ArrayList<HashMap<String, String>> loadAdvicePics(String newsNum) {
        List<AdvicePic> advicePics = DatabaseHolder.getAdvicePicDao().queryBuilder().where(AdvicePicDao.Properties.NewsNum.eq(newsNum)).list();
        ArrayList<HashMap<String, String>> pics = new ArrayList<>();
        for (AdvicePic advicePic : advicePics) {
            HashMap<String, String> pic = new HashMap<>();
            pic.put("Pic", advicePic.getPic());
            pic.put("PicId", advicePic.getPicId());
            pics.add(pic);
        }
        return pics;
    }

    static void saveAdvicePic(String newsNum, String pic, String picId) {
        AdvicePic advicePic = new AdvicePic(newsNum, pic, picId);
        DatabaseHolder.getAdvicePicDao().insertOrReplace(advicePic);
    }
}
