/*
 * Stores per-account values under the key accNum + field; for example, "1001" and "Password" give
 * "1001Password". A null accNum is joined as the text "null", and missing keys load as null.
 */
package app.device;

import com.lanmenix.entity.UserData;

class UserDataStore {
    static String loadUserData(String accNum, String field) {
        String dataId = accNum + field;
        UserData userData = DatabaseHolder.getUserDataDao().load(dataId);
        return userData == null ? null : userData.getValue();
    }

    static void saveUserData(String accNum, String field, String value) {
        String dataId = accNum + field;
        UserData userData = new UserData(dataId, value);
        DatabaseHolder.getUserDataDao().insertOrReplace(userData);
    }
}
