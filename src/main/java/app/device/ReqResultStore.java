/*
 * Caches request results by request ID. Saving the same ID replaces the old result, and loading an
 * unknown ID returns null.
 */
package app.device;

import com.lanmenix.entity.ReqResult;

class ReqResultStore {
    static String loadResult(String requestId) {
        ReqResult reqResult = DatabaseHolder.getReqResultDao().load(requestId);
        return reqResult == null ? null : reqResult.getResult();
    }

    static void saveResult(String requestId, String result) {
        ReqResult reqResult = new ReqResult(requestId, result);
        DatabaseHolder.getReqResultDao().insertOrReplace(reqResult);
    }
}
