/*
 * Caches a card picture and its version per account and EPID, keyed by accNum + epId as in the
 * card-package table.
 */
package app.device;

import com.lanmenix.entity.CardPic;

class CardPicStore {
    static String loadCardPic(String accNum, String epId) {
        String picId = accNum + epId;
        CardPic cardPic = DatabaseHolder.getCardPicDao().load(picId);
        return cardPic == null ? null : cardPic.getPic();
    }

    /**
     * Returns -1 when no picture is stored; otherwise it parses the version text as an int.
     */
    static int loadCardPicVersion(String accNum, String epId) {
        String picId = accNum + epId;
        CardPic cardPic = DatabaseHolder.getCardPicDao().load(picId);
        return cardPic == null ? -1 : Integer.parseInt(cardPic.getPicVersion());
    }

    static void saveCardPic(String accNum, String epId, String pic, String picVersion) {
        String picId = accNum + epId;
        CardPic cardPic = new CardPic(picId, pic, picVersion);
        DatabaseHolder.getCardPicDao().insertOrReplace(cardPic);
    }
}
