/*
 * Exposes app settings as typed getters and setters over two key-value tables. GlobalStore holds
 * device-wide values, and UserDataStore holds values scoped to the current account. The account
 * number is itself read from the global AccNum entry on every call, so setAccNum decides whose
 * password, language, unlock flags and card data the other methods touch. Boolean flags are stored
 * as "1" or "0" and read as true only for "1", so a missing entry reads as false. Picture, photo,
 * card-package and request-result calls are passed straight to their own stores.
 */
package app.device;

import java.util.ArrayList;
import java.util.HashMap;

public class AppSettings {
    public static boolean isLoginCheckEnabled() {
        String value = GlobalStore.loadGlobalValue("checkLoginStatus");
        return value != null && value.equals("1");
    }

    public static boolean isOnlyPhoneNum() {
        String value = GlobalStore.loadGlobalValue("OnlyPhoneNum");
        return value != null && value.equals("1");
    }

    public static boolean isPayFingerPrintEnabled() {
        // This is a per-user flag, read under the account from getAccNum, so its result changes
        // after setAccNum.
        String value = UserDataStore.loadUserData(getAccNum(), "payFingerPrint");
        return value != null && value.equals("1");
    }

    public static boolean isUnlockFingerPrintEnabled() {
        String value = UserDataStore.loadUserData(getAccNum(), "unlockFingerPrint");
        return value != null && value.equals("1");
    }

    public static boolean isUnlockShapeEnabled() {
        String value = UserDataStore.loadUserData(getAccNum(), "unlockShape");
        return value != null && value.equals("1");
    }

    /**
     * Returns null if saveLoginInfo has never stored a value.
     */
    public static String getLoginStatusTime() {
        return GlobalStore.loadGlobalValue("LoginStatusTime");
    }

    /**
     * Switches the account that every per-user getter and setter in this class reads and writes.
     */
    public static void setAccNum(String accNum) {
        GlobalStore.saveGlobal("AccNum", accNum);
    }

    public static void saveAdvicePic(String newsNum, String pic, String picId) {
        AdvicePicStore.saveAdvicePic(newsNum, pic, picId);
    }

    public static void saveBusinessPhoto(String businessId, String photo, String photoVersion) {
        BusinessPhotoStore.savePhoto(businessId, photo, photoVersion);
    }

    /**
     * Stored under the current account; an empty list writes nothing.
     */
    public static void saveCardPackages(ArrayList<HashMap<String, String>> packages) {
        CardPackageStore.saveCardPackages(getAccNum(), packages);
    }

    public static void saveCardPic(String epId, String pic, String picVersion) {
        CardPicStore.saveCardPic(getAccNum(), epId, pic, picVersion);
    }

    public static void setBankCardNum(String bankCardNum) {
        UserDataStore.saveUserData(getAccNum(), "BankCardNum", bankCardNum);
    }

    /**
     * A value stored here takes priority over the card-package fallback in getDefaultCard.
     */
    public static void setDefaultCard(String defaultCard) {
        UserDataStore.saveUserData(getAccNum(), "DefaultCard", defaultCard);
    }

    public static void setGpsStatusPrompt() {
        GlobalStore.saveGlobal("gpsStatusPrompt", "1");
    }

    /**
     * Stored as decimal text; getLanguage parses it back and defaults to 1.
     */
    public static void setLanguage(int language) {
        UserDataStore.saveUserData(getAccNum(), "language", language + "");
    }

    public static void setLoginCode(String loginCode) {
        GlobalStore.saveGlobal("loginCode", loginCode);
    }

    public static void setLoginNum(String loginNum) {
        GlobalStore.saveGlobal("loginNum", loginNum);
    }

    public static void setLoginResult(String loginResult) {
        GlobalStore.saveGlobal("loginResult", loginResult);
    }

    public static void setLoginType(String loginType) {
        GlobalStore.saveGlobal("loginType", loginType);
    }

    public static void setPassword(String password) {
        UserDataStore.saveUserData(getAccNum(), "Password", password);
    }

    public static void saveRequestResult(String requestId, String result) {
        ReqResultStore.saveResult(requestId, result);
    }

    public static void setServerAddress(String serverAddress) {
        GlobalStore.saveGlobal("serverAddress", serverAddress);
    }

    public static void setSessionId(String sessionId) {
        GlobalStore.saveGlobal("sessionID", sessionId);
    }

    public static void setShapeKey(String shapeKey) {
        UserDataStore.saveUserData(getAccNum(), "shapeKey", shapeKey);
    }

    /**
     * Writes three global entries together. isOnlyPhoneNum and isMsgCodeVerified read the first
     * two back as true only when they are "1".
     */
    public static void saveLoginInfo(String onlyPhoneNum, String msgCode, String loginStatusTime) {
        GlobalStore.saveGlobal("OnlyPhoneNum", onlyPhoneNum);
        GlobalStore.saveGlobal("MsgCode", msgCode);
        GlobalStore.saveGlobal("LoginStatusTime", loginStatusTime);
    }

    /**
     * Takes the account as a parameter instead of using the current one, so a photo can be stored
     * for any account.
     */
    public static void setUserPhoto(String accNum, String photo) {
        UserDataStore.saveUserData(accNum, "userPhoto", photo);
    }

    /**
     * Reads the per-user Times counter, adds one, stores it back and returns the new value.
     * Missing or empty text starts at 1, and "4" becomes 5; non-numeric text throws
     * NumberFormatException.
     */
    public static int incrementTimes() {
        String times = UserDataStore.loadUserData(getAccNum(), "Times");
        if (times == null || times.equals("")) {
            UserDataStore.saveUserData(getAccNum(), "Times", "1");
            return 1;
        } else {
            int count = Integer.parseInt(times);
            count++;
            UserDataStore.saveUserData(getAccNum(), "Times", count + "");
            return count;
        }
    }

    /**
     * Unlike the per-user flags, the login-check flag is global, so setAccNum does not change it.
     */
    public static void setLoginCheckEnabled(boolean enabled) {
        GlobalStore.saveGlobal("checkLoginStatus", enabled ? "1" : "0");
    }

    /**
     * Stores "0", so the next incrementTimes returns 1.
     */
    public static void resetTimes() {
        UserDataStore.saveUserData(getAccNum(), "Times", "0");
    }

    public static void setPayFingerPrint(boolean enabled) {
        UserDataStore.saveUserData(getAccNum(), "payFingerPrint", enabled ? "1" : "0");
    }

    /**
     * Returns null when no AccNum entry exists.
     */
    public static String getAccNum() {
        return GlobalStore.loadGlobalValue("AccNum");
    }

    public static void setUnlockFingerPrint(boolean enabled) {
        UserDataStore.saveUserData(getAccNum(), "unlockFingerPrint", enabled ? "1" : "0");
    }

    public static ArrayList<HashMap<String, String>> loadAdvicePics(String newsNum) {
        return AdvicePicStore.loadAdvicePics(newsNum);
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        GlobalStore.saveGlobal("loginStatus", isLoggedIn ? "1" : "0");
    }

    public static void setUnlockShape(boolean enabled) {
        UserDataStore.saveUserData(getAccNum(), "unlockShape", enabled ? "1" : "0");
    }

    public static String loadPhoto(String businessId) {
        return BusinessPhotoStore.loadPhoto(businessId);
    }

    /**
     * Returns -1 when no photo row exists for the business.
     */
    public static int loadPhotoVersion(String businessId) {
        return BusinessPhotoStore.loadPhotoVersion(businessId);
    }

    public static HashMap<String, String> loadCardPackage(String epId) {
        return CardPackageStore.loadCardPackage(getAccNum(), epId);
    }

    public static ArrayList<HashMap<String, String>> loadCardPackages() {
        return CardPackageStore.loadCardPackages(getAccNum());
    }

    public static String loadCardPic(String epId) {
        return CardPicStore.loadCardPic(getAccNum(), epId);
    }

    public static int loadCardPicVersion(String epId) {
        return CardPicStore.loadCardPicVersion(getAccNum(), epId);
    }

    /**
     * Returns "0" only when no row exists; a stored empty string is returned as it is.
     */
    public static String getBankCardNum() {
        String value = UserDataStore.loadUserData(getAccNum(), "BankCardNum");
        return value == null ? "0" : value;
    }

    /**
     * An empty or missing value falls back to the EPID of the first card package stored for the
     * current account, then to "0" if the account has none.
     */
    public static String getDefaultCard() {
        String value = UserDataStore.loadUserData(getAccNum(), "DefaultCard");
        if (value == null || value.equals("")) {
            // fall back to the first stored card package
            ArrayList<HashMap<String, String>> packages = loadCardPackages();
            if (packages != null && packages.size() != 0) {
                return packages.get(0).get("EPID");
            }
            return "0";
        }
        return value;
    }

    /**
     * Returns 1 when nothing is stored; stored text must be numeric or parseInt throws.
     */
    public static int getLanguage() {
        String value = UserDataStore.loadUserData(getAccNum(), "language");
        return value == null ? 1 : Integer.parseInt(value);
    }

    public static String getLoginCode() {
        return GlobalStore.loadGlobalValue("loginCode");
    }

    public static String getLoginNum() {
        return GlobalStore.loadGlobalValue("loginNum");
    }

    public static String getLoginResult() {
        return GlobalStore.loadGlobalValue("loginResult");
    }

    public static String getLoginType() {
        return GlobalStore.loadGlobalValue("loginType");
    }

    public static String getPassword() {
        return UserDataStore.loadUserData(getAccNum(), "Password");
    }

    public static String loadRequestResult(String requestId) {
        return ReqResultStore.loadResult(requestId);
    }

    public static String getServerAddress() {
        return GlobalStore.loadGlobalValue("serverAddress");
    }

    public static String getSessionId() {
        return GlobalStore.loadGlobalValue("sessionID");
    }

    public static String getShapeKey() {
        return UserDataStore.loadUserData(getAccNum(), "shapeKey");
    }

    public static String getUserPhoto(String accNum) {
        return UserDataStore.loadUserData(accNum, "userPhoto");
    }

    /**
     * Returns true once any value is stored, whatever its content; setGpsStatusPrompt writes "1".
     */
    public static boolean hasGpsStatusPrompt() {
        return GlobalStore.loadGlobalValue("gpsStatusPrompt") != null;
    }

    /**
     * Reads the flag written by setLoggedIn; a missing entry counts as logged out.
     */
    public static boolean isLoggedIn() {
        String value = GlobalStore.loadGlobalValue("loginStatus");
        return value != null && value.equals("1");
    }

    public static boolean isMsgCodeVerified() {
        String value = GlobalStore.loadGlobalValue("MsgCode");
        return value != null && value.equals("1");
    }
}
