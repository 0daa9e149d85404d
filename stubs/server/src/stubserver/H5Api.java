/*
 * Builds the HTML pages and one JSON reply that the app's WebView loads from this server.
 * h5FunctionList checks that AccNum and PerCode name the same account and that JumpMod is a key of
 * TITLES, then returns an H5Page URL on this server. H5Page and PayPage render records from the
 * shared State. H5Page's buttons are h5call links, while PayPage's return link carries the order's
 * stored Status.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * The H5 pages the app opens in its WebView, served by this server itself (GET): the pages of GetH5Url,
 * the function list of the home page's finance entry (JSON), and the pay page of lanmenixPayByOtherType.
 * Pages talk to the app only through its h5call links (com.lanmenix.h5call://?paramjson={"action":...}).
 */
public class H5Api {
    // GetH5Url 的页面类型与标题
    static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        TITLES.put("2", "校园服务");
        TITLES.put("3", "蓝牙热水");
        TITLES.put("4", "人脸采集");
        TITLES.put("5", "热水控制");
        TITLES.put("finance", "理财");
    }

    // 首页理财入口: JSON {code, msg, date=页面地址}
    public Reply h5FunctionList(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null || !account.is("PersonID", c.p("PerCode"))) {
            return json(0, "账户不存在", "");
        }
        if (!TITLES.containsKey(c.p("JumpMod"))) {
            return json(0, "该功能未开通", "");
        }
        return json(1, "成功", c.server.address() + "/h5/H5Page?Type=" + c.p("JumpMod") + "&AccNum="
                + account.s("AccNum") + "&Epid=" + URLEncoder.encode(c.p("Epid"), StandardCharsets.UTF_8));
    }

    // GetH5Url 与理财入口给出的页面
    public Reply H5Page(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        String title = TITLES.get(c.p("Type"));
        if (account == null || title == null) {
            return page("页面不存在", "<p>页面不存在</p>" + link("closeWin", "关闭"));
        }
        StringBuilder body = new StringBuilder();
        body.append("<h3>").append(escape(title)).append("</h3>\n");
        body.append("<p>").append(escape(account.s("AccName"))).append(" (").append(escape(account.s("AccNum")))
                .append(")</p>\n");
        switch (c.p("Type")) {
            case "3":
            case "5":
                body.append("<p>扫描热水控制器上的二维码开始用水</p>\n").append(link("openScan", "扫一扫"));
                break;
            case "4":
                body.append("<p>上传一张本人正面照片</p>\n").append(link("openUploadImg", "上传照片"));
                break;
            default:
                break;
        }
        body.append(link("closeWin", "关闭"));
        return page(title, body.toString());
    }

    // 聚合渠道的支付页: 显示订单, 返回链接带订单当前的支付状态
    public Reply PayPage(Call c) {
        Rec order = c.state.find("payorder", "OrderNum", c.p("OrderNum"));
        if (order == null) {
            return page("订单不存在", "<p>订单不存在</p>");
        }
        String back = "callback://lanmenixPayCallBack?out_trade_no=" + order.s("OrderNum") + "&trade_status="
                + order.s("Status");
        return page("收银台", "<h3>收银台</h3>\n<p>订单号 " + escape(order.s("OrderNum")) + "</p>\n<p>金额 "
                + escape(order.s("Money")) + " 元</p>\n<p>等待支付</p>\n<p><a href=\"" + back + "\">返回</a></p>\n");
    }

    private static Reply page(String title, String body) {
        return Reply.plain("text/html; charset=UTF-8", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title)
                + "</title></head>\n<body>\n" + body + "</body></html>\n");
    }

    // 页面到原生的调用: com.lanmenix.h5call://?paramjson={"action":"..."}
    private static String link(String action, String text) {
        return "<p><a href=\"com.lanmenix.h5call://?paramjson=%7B%22action%22%3A%22" + action + "%22%7D\">"
                + text + "</a></p>\n";
    }

    private static Reply json(int code, String msg, String date) {
        return Reply.plain("application/json; charset=UTF-8", "{\"code\":" + code + ",\"msg\":\"" + msg
                + "\",\"date\":\"" + date + "\"}");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
