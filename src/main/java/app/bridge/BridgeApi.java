package app.bridge;

import java.util.HashMap;

/**
 * 热水页面发给阀门的命令，参数是页面传来的字段
 */
public interface BridgeApi {
    /**
     * 开阀用水（命令 1002）
     */
    void startValve(HashMap<String, String> params);

    /**
     * 查询设备状态（命令 1001）
     */
    void queryDeviceStatus(HashMap<String, String> params);

    /**
     * 读取交易流水（命令 1004）
     */
    void fetchTransactionFlow(HashMap<String, String> params);
}
