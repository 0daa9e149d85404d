/*
 * Answers bill queries from the State's deal records. The deals helper takes the account's deals,
 * of one unit unless EPID is "0", and sorts them newest first by Time; ties go to the larger
 * numeric PayRecNum. GetDealRec keeps the deals that match the wallet and TypeNum (FeeCategory is
 * -TypeNum-1, so -3 gives 2) and pages them. It opens a new month Row whenever the first seven
 * characters of Time change, so Time is read as yyyy-MM-dd HH:mm:ss. monthDeals turns a YYMM Month
 * into a prefix, 2403 giving 2024-03, for the monthly sums, which add Money as BigDecimal.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Bills: the account's deals ("deal" records, FeeCategory 1 消费, 2 充值, 3 补助, 4 转账) by month, one deal's
 * detail by PayRecNum, and a month's sums per category and per wallet. EPID "0" means every unit.
 */
public class BillApi {

    // 按月分组 (Row 的 Month 为 yyyyMM, 每笔记录是其下的 Table), 新的在前; StartNum 从 1 起, AllRecSum 为筛选后的总数
    // WalletType 0: 全部钱包, 否则为 WalletNum; TypeNum -1: 全部, -2 消费, -3 充值, -4 补助, -5 转账
    public Reply GetDealRec(Call c) {
        List<Rec> deals = new ArrayList<>();
        for (Rec deal : deals(c.state, c.p("AccNum"), c.p("EPID"))) {
            boolean wallet = c.p("WalletType").equals("0") || deal.is("WalletNum", c.p("WalletType"));
            boolean type = c.p("TypeNum").equals("-1")
                    || deal.is("FeeCategory", String.valueOf(-Integer.parseInt(c.p("TypeNum")) - 1));
            if (wallet && type) {
                deals.add(deal);
            }
        }
        Reply reply = Reply.ok().field("AllRecSum", deals.size());
        int start = Math.max(Integer.parseInt(c.p("StartNum")), 1) - 1;
        int end = Math.min(start + Integer.parseInt(c.p("RecCount")), deals.size());
        String month = null;
        List<Rec> records = null;
        for (int i = start; i < end; i++) {
            Rec deal = deals.get(i);
            String time = deal.s("Time");
            if (!time.substring(0, 7).equals(month)) {
                month = time.substring(0, 7);
                records = new ArrayList<>();
                reply.row(new Rec().set("Month", month.replace("-", "")), records);
            }
            Rec record = new Rec().set("Day", time.substring(8, 10) + "日").set("Time", time.substring(11));
            record.putAll(deal.pick("TypeName"));
            record.set("EPName", epName(c.state, deal.s("EPID")));
            record.putAll(deal.pick("Money", "FeeCategory", "PayRecNum"));
            records.add(record);
        }
        return reply;
    }

    public Reply GetConsumptionDetail(Call c) {
        return detail(c, "1", "DeviceName", "BusinessName");
    }

    public Reply GetRechargeDetail(Call c) {
        return detail(c, "2", "BankName", "BankCardNum", "TransInterfaceType");
    }

    public Reply GetSubsidyDetail(Call c) {
        return detail(c, "3", "BatchNum", "Status");
    }

    // AccName: 转账的另一方 (钱包或账户)
    public Reply GetTransferDetail(Call c) {
        return detail(c, "4", "AccName");
    }

    // 一个月 (Month 为 YYMM) 的分类合计: 每类一个 Row (CategoryID 即 FeeCategory, Money 合计), 其下是明细合计:
    // 消费按商户, 充值按方式与银行, 补助与转账按类型名
    public Reply GetDealSum(Call c) {
        List<Rec> deals = monthDeals(c);
        if (deals.isEmpty()) {
            return Reply.fail("本月没有交易记录");
        }
        Reply reply = Reply.ok();
        for (String category : new String[] {"1", "2", "3", "4"}) {
            Map<String, Rec> items = new LinkedHashMap<>();
            BigDecimal total = BigDecimal.ZERO;
            for (Rec deal : deals) {
                if (!deal.is("FeeCategory", category)) {
                    continue;
                }
                Rec item;
                if (category.equals("1")) {
                    String name = deal.s("BusinessName").isEmpty() ? deal.s("TypeName") : deal.s("BusinessName");
                    item = items.computeIfAbsent(name, k -> new Rec().set("TypeName", name));
                } else if (category.equals("2")) {
                    String name = deal.s("TransInterfaceType").isEmpty() ? deal.s("TypeName")
                            : deal.s("TransInterfaceType");
                    item = items.computeIfAbsent(deal.s("TypeNum") + "/" + deal.s("BankName") + "/" + name,
                            k -> new Rec().set("TypeName", name).set("BankName", deal.s("BankName"))
                                    .set("BankCategoryID", deal.s("BankCategoryID")).set("TypeNum", deal.s("TypeNum")));
                } else {
                    item = items.computeIfAbsent(deal.s("TypeName"), k -> new Rec().set("TypeName", deal.s("TypeName")));
                }
                BigDecimal money = new BigDecimal(deal.s("Money"));
                item.set("Money", MoneyApi.text(new BigDecimal(item.containsKey("Money") ? item.s("Money") : "0")
                        .add(money)));
                total = total.add(money);
            }
            if (!items.isEmpty()) {
                reply.row(new Rec().set("CategoryID", category).set("Money", MoneyApi.text(total)),
                        new ArrayList<>(items.values()));
            }
        }
        return reply;
    }

    // 一个月 (Month 为 YYMM) 每个钱包的收支合计
    public Reply CensusCtWallet(Call c) {
        List<Rec> deals = monthDeals(c);
        if (deals.isEmpty()) {
            return Reply.fail("本月没有交易记录");
        }
        Map<String, Rec> wallets = new LinkedHashMap<>();
        for (Rec deal : deals) {
            Rec row = wallets.computeIfAbsent(deal.s("CardAccNum") + "/" + deal.s("EPID") + "/" + deal.s("WalletNum"),
                    k -> new Rec().set("CardAccNum", deal.s("CardAccNum"))
                            .set("CardName", c.state.find("card", "CardAccNum", deal.s("CardAccNum")).s("CardName"))
                            .set("WalletName", deal.s("WalletName")).set("Money", "0.00"));
            row.set("Money", MoneyApi.text(new BigDecimal(row.s("Money")).add(new BigDecimal(deal.s("Money")))));
        }
        Reply reply = Reply.ok();
        for (Rec row : wallets.values()) {
            reply.table(row);
        }
        return reply;
    }

    private static Reply detail(Call c, String feeCategory, String... keys) {
        Rec deal = c.state.find("deal", "PayRecNum", c.p("PayRecNum"));
        if (deal == null || !deal.is("FeeCategory", feeCategory)) {
            return Reply.fail("交易记录不存在");
        }
        return Reply.ok().fields(deal, "PayRecNum", "Time", "TypeName", "Money", "WalletName", "WalletMoney")
                .fields(deal, keys);
    }

    /** The account's deals (of one unit unless EPID is "0"), newest first. */
    private static List<Rec> deals(State state, String accNum, String epId) {
        List<Rec> deals = new ArrayList<>();
        for (Rec deal : state.where("deal", "AccNum", accNum)) {
            if (epId.equals("0") || deal.is("EPID", epId)) {
                deals.add(deal);
            }
        }
        deals.sort((a, b) -> {
            int byTime = b.s("Time").compareTo(a.s("Time"));
            return byTime != 0 ? byTime : Long.compare(Long.parseLong(b.s("PayRecNum")), Long.parseLong(a.s("PayRecNum")));
        });
        return deals;
    }

    // Month 为 YYMM
    private static List<Rec> monthDeals(Call c) {
        String prefix = "20" + c.p("Month").substring(0, 2) + "-" + c.p("Month").substring(2, 4);
        List<Rec> deals = new ArrayList<>();
        for (Rec deal : deals(c.state, c.p("AccNum"), c.p("EPID"))) {
            if (deal.s("Time").startsWith(prefix)) {
                deals.add(deal);
            }
        }
        return deals;
    }

    private static String epName(State state, String epId) {
        Rec ep = state.find("ep", "EPID", epId);
        return ep == null ? "" : ep.s("EPName");
    }
}
