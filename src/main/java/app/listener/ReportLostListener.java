package app.listener;

/**
 * Row button of ReportLostAdapter.
 */
public interface ReportLostListener {
    /**
     * 挂失/解挂按钮点击
     */
    void onReportLostClick(int position);
}
