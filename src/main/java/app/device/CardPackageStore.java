/*
 * Stores card packages per account under the primary key accNum + EPID, so the same EPID under two
 * accounts gives two rows. Both the single read and the list read turn rows into maps with the
 * keys EPID, EPName and IsSelf.
 */
package app.device;

import com.lanmenix.entity.CardPackage;
import com.lanmenix.entity.CardPackageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CardPackageStore {
    /**
     * Looks up the combined key: for example, account "1001" and EPID "7" give "10017". Returns
     * null when no row exists.
     */
    static HashMap<String, String> loadCardPackage(String accNum, String epId) {
        String packageId = accNum + epId;
        CardPackage cardPackage = DatabaseHolder.getCardPackageDao().load(packageId);
        if (cardPackage == null) {
            return null;
        }
        HashMap<String, String> packageInfo = new HashMap<>();
        packageInfo.put("EPID", cardPackage.getEPID());
        packageInfo.put("EPName", cardPackage.getEPName());
        packageInfo.put("IsSelf", cardPackage.getIsSelf());
        return packageInfo;
    }

    /**
     * Queries by the AccNum column rather than by the key, and returns an empty list when the
     * account has no packages.
     */
    static ArrayList<HashMap<String, String>> loadCardPackages(String accNum) {
        List<CardPackage> cardPackages = DatabaseHolder.getCardPackageDao().queryBuilder().where(CardPackageDao.Properties.AccNum.eq(accNum)).list();
        ArrayList<HashMap<String, String>> packages = new ArrayList<>();
        for (CardPackage cardPackage : cardPackages) {
            HashMap<String, String> packageInfo = new HashMap<>();
            packageInfo.put("EPID", cardPackage.getEPID());
            packageInfo.put("EPName", cardPackage.getEPName());
            packageInfo.put("IsSelf", cardPackage.getIsSelf());
            packages.add(packageInfo);
        }
        return packages;
    }

    /**
     * Inserts or replaces all packages in one transaction. An empty list returns before touching
     * the database, and packages missing from the list keep their old rows.
     */
    static void saveCardPackages(String accNum, ArrayList<HashMap<String, String>> packages) {
        if (packages.size() == 0) {
            return;
        }
        ArrayList<CardPackage> cardPackages = new ArrayList<>();
        for (HashMap<String, String> packageInfo : packages) {
            CardPackage cardPackage = new CardPackage();
            String epId = packageInfo.get("EPID");
            String packageId = accNum + epId;
            cardPackage.setPackageId(packageId);
            cardPackage.setAccNum(accNum);
            cardPackage.setEPID(epId);
            cardPackage.setEPName(packageInfo.get("EPName"));
            cardPackage.setIsSelf(packageInfo.get("IsSelf"));
            cardPackages.add(cardPackage);
        }
        DatabaseHolder.getCardPackageDao().insertOrReplaceInTx(cardPackages);
    }
}
