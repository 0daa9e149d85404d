package app.listener;

/**
 * Pay-channel choice reported by RechargeAdapter.
 */
public interface RechargeListener {
    /**
     * 选中银行卡（银行卡列表中的序号）
     */
    void onBankSelected(int index);

    /**
     * 选中其他支付方式
     */
    void onChannelSelected(String payChannelId, String childChannelId);

    /**
     * 取消选择
     */
    void onSelectionCleared();
}
