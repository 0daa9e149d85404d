/*
 * Reads and writes global key-value settings. Loading a key that was never saved returns null, and
 * saving replaces any earlier value for that key.
 */
package app.device;

import com.lanmenix.entity.Global;

class GlobalStore {
    static String loadGlobalValue(String key) {
        Global global = DatabaseHolder.getGlobalDao().load(key);
        return global == null ? null : global.getGlobalValue();
    }

    static void saveGlobal(String key, String value) {
        Global global = new Global(key, value);
        DatabaseHolder.getGlobalDao().insertOrReplace(global);
    }
}
