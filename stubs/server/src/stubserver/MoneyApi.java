/*
 * Moves money between an account's wallets and bound bank cards held in the shared State, and
 * returns page URLs on this server. A wallet belongs to an account through its card record, and
 * ownWallet limits every operation to that account's wallets in the given EPID. Each operation
 * that changes money checks, in order, the password from Call.password, the wallet, the bank card
 * or pay channel, and a positive amount with at most two decimals. It then rewrites WalletMoney as
 * a two-decimal string and logs a deal that carries the new balance. A pay-channel recharge only
 * creates a payorder in WAIT_BUYER_PAY, and nothing in this class later changes that status or
 * credits the wallet. Binding removes the card from bankhistory, and unbinding copies the card
 * there.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * Wallets, bank cards and recharge: balances, recharge from a bound bank card or a pay channel, transfers
 * between the account's wallets, withdrawal to the bound bank card, binding and unbinding bank cards, H5 URLs.
 * Every movement of money is recorded as a deal (see BillApi).
 */
public class MoneyApi {
    // 钱包表的列 (GetWalletMoney 另加 Unit, IsWithdraw)
    static final String[] WALLET = {"CardAccNum", "WalletNum", "CardName", "WalletName", "WalletMoney"};

    public Reply GetWalletMoney(Call c) {
        List<Rec> wallets = wallets(c.state, c.p("AccNum"), c.p("EPID"));
        if (wallets.isEmpty()) {
            return Reply.fail("该单位没有钱包");
        }
        Reply reply = Reply.ok();
        for (Rec wallet : wallets) {
            Rec row = walletRow(c.state, wallet);
            row.putAll(wallet.pick("Unit", "IsWithdraw"));
            reply.table(row);
        }
        return reply;
    }

    // 单位开通的聚合支付渠道
    public Reply getPayTypeFromAggregate(Call c) {
        List<Rec> channels = c.state.where("paychannel", "EPID", c.p("EPID"));
        if (channels.isEmpty()) {
            return Reply.fail("没有可用的支付渠道");
        }
        Reply reply = Reply.ok();
        for (Rec channel : channels) {
            reply.table(channel.pick("PayChannelId", "ChildChannelId"));
        }
        return reply;
    }

    public Reply GetBindedBankCard(Call c) {
        List<Rec> cards = bankCards(c.state, "bankcard", c.p("AccNum"), c.p("EPID"));
        if (cards.isEmpty()) {
            return Reply.fail("未绑定银行卡");
        }
        Reply reply = Reply.ok();
        for (Rec card : cards) {
            reply.table(card.pick("BankCardNum", "BankType", "CategoryID", "BankNum", "IsCanCancle"));
        }
        return reply;
    }

    // 可充值的钱包: 账户在该单位的全部钱包
    public Reply GetBankTransferWallet(Call c) {
        return walletTable(c, wallets(c.state, c.p("AccNum"), c.p("EPID")), "没有可充值的钱包");
    }

    // 从绑定的银行卡充值到钱包
    public Reply BankTransfer(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec wallet = ownWallet(c.state, c.p("AccNum"), c.p("CardAccNum"), c.p("EPID"), c.p("WalletNum"));
        if (wallet == null) {
            return Reply.fail("钱包不存在");
        }
        Rec bank = bankCard(c.state, c.p("AccNum"), c.p("EPID"), c.p("BankCardNum"));
        if (bank == null) {
            return Reply.fail("该银行卡未绑定");
        }
        BigDecimal money = amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        add(wallet, money);
        deal(c.state, wallet, "2", "充值", money).set("TypeNum", "35").set("BankName", bank.s("BankType"))
                .set("BankCategoryID", bank.s("CategoryID")).set("BankCardNum", bank.s("BankCardNum"))
                .set("TransInterfaceType", "银行卡充值");
        return Reply.ok("充值成功");
    }

    // 聚合渠道充值: 建一笔待支付的订单, 回复本服务器上的支付页面; 支付方的替身总是未支付, 钱包不变
    public Reply lanmenixPayByOtherType(Call c) {
        Rec wallet = ownWallet(c.state, c.p("AccNum"), c.p("CardAccNum"), c.p("EPID"), c.p("WalletNum"));
        if (wallet == null) {
            return Reply.fail("钱包不存在");
        }
        Rec channel = null;
        for (Rec rec : c.state.where("paychannel", "EPID", c.p("EPID"))) {
            if (rec.is("PayChannelId", c.p("PayChannelId")) && rec.is("ChildChannelId", c.p("ChildChannelId"))) {
                channel = rec;
            }
        }
        if (channel == null) {
            return Reply.fail("该支付渠道未开通");
        }
        BigDecimal money = amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        Rec order = c.state.add("payorder", new Rec().set("OrderNum", nextNum(c.state, "payorder", "OrderNum", 800001))
                .set("AccNum", c.p("AccNum")).set("EPID", c.p("EPID")).set("CardAccNum", c.p("CardAccNum"))
                .set("WalletNum", c.p("WalletNum")).set("Money", text(money))
                .set("PayChannelId", c.p("PayChannelId")).set("ChildChannelId", c.p("ChildChannelId"))
                .set("Status", "WAIT_BUYER_PAY").set("Time", now()));
        return Reply.ok().field("Url", c.server.address() + "/h5/PayPage?OrderNum=" + order.s("OrderNum"));
    }

    // 可转出的钱包: 账户在该单位的全部钱包
    public Reply GetTransferOutWallet(Call c) {
        return walletTable(c, wallets(c.state, c.p("AccNum"), c.p("EPID")), "没有可转出的钱包");
    }

    // 可转入的钱包: 账户在该单位的其它种类 (WalletNum) 的钱包
    public Reply GetTransferInWallet(Call c) {
        List<Rec> wallets = new ArrayList<>();
        for (Rec wallet : wallets(c.state, c.p("AccNum"), c.p("EPID"))) {
            if (!wallet.is("WalletNum", c.p("OutWalletNum"))) {
                wallets.add(wallet);
            }
        }
        return walletTable(c, wallets, "没有可转入的钱包");
    }

    // 账户的两个钱包之间转账
    public Reply WalletTransfer(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec out = ownWallet(c.state, c.p("AccNum"), c.p("OutCardAccNum"), c.p("EPID"), c.p("OutWalletNum"));
        Rec in = ownWallet(c.state, c.p("AccNum"), c.p("InCardAccNum"), c.p("EPID"), c.p("InWalletNum"));
        if (out == null || in == null) {
            return Reply.fail("钱包不存在");
        }
        if (out == in) {
            return Reply.fail("转出和转入不能是同一个钱包");
        }
        BigDecimal money = amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        if (balance(out).compareTo(money) < 0) {
            return Reply.fail("钱包余额不足, 当前余额 " + out.s("WalletMoney") + " 元");
        }
        add(out, money.negate());
        add(in, money);
        deal(c.state, out, "4", "转出", money.negate()).set("AccName", walletLabel(c.state, in));
        deal(c.state, in, "4", "转入", money).set("AccName", walletLabel(c.state, out));
        return Reply.ok("转账成功");
    }

    // 从可提现钱包转到绑定的银行卡
    public Reply Withdraw(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec wallet = ownWallet(c.state, c.p("AccNum"), c.p("CardAccNum"), c.p("EPID"), c.p("WalletNum"));
        if (wallet == null) {
            return Reply.fail("钱包不存在");
        }
        if (!wallet.is("IsWithdraw", "1")) {
            return Reply.fail("该钱包不能提现");
        }
        Rec bank = bankCard(c.state, c.p("AccNum"), c.p("EPID"), c.p("BankCardNum"));
        if (bank == null) {
            return Reply.fail("该银行卡未绑定");
        }
        BigDecimal money = amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        if (balance(wallet).compareTo(money) < 0) {
            return Reply.fail("钱包余额不足, 当前余额 " + wallet.s("WalletMoney") + " 元");
        }
        add(wallet, money.negate());
        String cardNum = bank.s("BankCardNum");
        deal(c.state, wallet, "4", "提现", money.negate())
                .set("AccName", bank.s("BankType") + " (" + cardNum.substring(cardNum.length() - 4) + ")")
                .set("BankName", bank.s("BankType")).set("BankCardNum", cardNum);
        return Reply.ok("提现成功");
    }

    public Reply GetSignableBank(Call c) {
        List<Rec> banks = c.state.where("bank", "EPID", c.p("EPID"));
        if (banks.isEmpty()) {
            return Reply.fail("没有可签约的银行");
        }
        Reply reply = Reply.ok();
        for (Rec bank : banks) {
            reply.table(bank.pick("BankNum", "BankType", "CategoryID"));
        }
        return reply;
    }

    // 解绑过的银行卡
    public Reply GetHistoryBankCard(Call c) {
        List<Rec> cards = bankCards(c.state, "bankhistory", c.p("AccNum"), c.p("EPID"));
        if (cards.isEmpty()) {
            return Reply.fail("没有历史银行卡");
        }
        Reply reply = Reply.ok();
        for (Rec card : cards) {
            reply.table(card.pick("BankCardNum", "BankType", "CategoryID", "BankNum"));
        }
        return reply;
    }

    public Reply SignBankCard(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec bank = null;
        for (Rec rec : c.state.where("bank", "EPID", c.p("EPID"))) {
            if (rec.is("BankNum", c.p("BankNum"))) {
                bank = rec;
            }
        }
        if (bank == null) {
            return Reply.fail("该银行不能签约");
        }
        String cardNum = c.p("BankCardNum");
        if (!cardNum.matches("[0-9]{10,19}")) {
            return Reply.fail("银行卡号不正确");
        }
        if (bankCard(c.state, c.p("AccNum"), c.p("EPID"), cardNum) != null) {
            return Reply.fail("该银行卡已绑定");
        }
        Rec history = find(bankCards(c.state, "bankhistory", c.p("AccNum"), c.p("EPID")), "BankCardNum", cardNum);
        c.state.all("bankhistory").remove(history);
        c.state.add("bankcard", new Rec().set("AccNum", c.p("AccNum")).set("EPID", c.p("EPID"))
                .set("BankNum", bank.s("BankNum")).set("BankType", bank.s("BankType"))
                .set("CategoryID", bank.s("CategoryID")).set("BankCardNum", cardNum)
                .set("SignType", c.p("SignType")).set("IsCanCancle", "1"));
        return Reply.ok("签约成功");
    }

    // 解绑: 卡移到历史银行卡
    public Reply UnsignBankCard(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec card = bankCard(c.state, c.p("AccNum"), c.p("EPID"), c.p("BankCardNum"));
        if (card == null) {
            return Reply.fail("该银行卡未绑定");
        }
        if (!card.is("IsCanCancle", "1")) {
            return Reply.fail("该银行卡不支持解约");
        }
        c.state.all("bankcard").remove(card);
        c.state.add("bankhistory", card.pick("AccNum", "EPID", "BankNum", "BankType", "CategoryID", "BankCardNum"));
        return Reply.ok("解约成功");
    }

    // H5 页面的地址 (本服务器上), 给本会话登录的账户: Type 2, 3, 5 热水, 4 人脸; Fbsj 不用
    public Reply GetH5Url(Call c) {
        if (c.session.accNum == null) {
            return Reply.fail("请先登录");
        }
        if (!H5Api.TITLES.containsKey(c.p("Type"))) {
            return Reply.fail("不支持的页面类型");
        }
        return Reply.ok().field("Url", c.server.address() + "/h5/H5Page?Type=" + c.p("Type") + "&AccNum="
                + c.session.accNum);
    }

    // ---- 共用: 钱包, 金额, 交易记录 ----

    /** The wallets of the account's cards in this unit, in seed order. */
    static List<Rec> wallets(State state, String accNum, String epId) {
        List<Rec> found = new ArrayList<>();
        for (Rec wallet : state.where("wallet", "EPID", epId)) {
            Rec card = state.find("card", "CardAccNum", wallet.s("CardAccNum"));
            if (card != null && card.is("AccNum", accNum)) {
                found.add(wallet);
            }
        }
        return found;
    }

    /** The wallet, or null when it is not one of the account's. */
    static Rec ownWallet(State state, String accNum, String cardAccNum, String epId, String walletNum) {
        for (Rec wallet : wallets(state, accNum, epId)) {
            if (wallet.is("CardAccNum", cardAccNum) && wallet.is("WalletNum", walletNum)) {
                return wallet;
            }
        }
        return null;
    }

    /** CardAccNum, WalletNum, CardName, WalletName, WalletMoney of a wallet. */
    static Rec walletRow(State state, Rec wallet) {
        Rec row = wallet.pick(WALLET);
        row.set("CardName", state.find("card", "CardAccNum", wallet.s("CardAccNum")).s("CardName"));
        return row;
    }

    static Reply walletTable(Call c, List<Rec> wallets, String none) {
        if (wallets.isEmpty()) {
            return Reply.fail(none);
        }
        Reply reply = Reply.ok();
        for (Rec wallet : wallets) {
            reply.table(walletRow(c.state, wallet));
        }
        return reply;
    }

    static String walletLabel(State state, Rec wallet) {
        return state.find("card", "CardAccNum", wallet.s("CardAccNum")).s("CardName") + " " + wallet.s("WalletName");
    }

    static List<Rec> bankCards(State state, String kind, String accNum, String epId) {
        List<Rec> found = new ArrayList<>();
        for (Rec card : state.where(kind, "AccNum", accNum)) {
            if (card.is("EPID", epId)) {
                found.add(card);
            }
        }
        return found;
    }

    static Rec bankCard(State state, String accNum, String epId, String bankCardNum) {
        return find(bankCards(state, "bankcard", accNum, epId), "BankCardNum", bankCardNum);
    }

    static Rec find(List<Rec> recs, String key, String value) {
        for (Rec rec : recs) {
            if (rec.is(key, value)) {
                return rec;
            }
        }
        return null;
    }

    /** Whether the Password parameter, decrypted with the session's Random, is the account's password. */
    static boolean passwordOk(Call c, Rec account) {
        String password = c.password("Password");
        return account != null && password != null && account.is("Password", password);
    }

    /** A positive amount of yuan with at most 2 decimals, else null. */
    static BigDecimal amount(String text) {
        try {
            BigDecimal money = new BigDecimal(text.trim());
            if (money.signum() <= 0 || money.scale() > 2) {
                return null;
            }
            return money.setScale(2);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static BigDecimal balance(Rec wallet) {
        return new BigDecimal(wallet.s("WalletMoney"));
    }

    static void add(Rec wallet, BigDecimal money) {
        wallet.set("WalletMoney", text(balance(wallet).add(money)));
    }

    static String text(BigDecimal money) {
        return money.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** "+50.00" or "-12.50", as the bills show amounts. */
    static String signed(BigDecimal money) {
        return (money.signum() < 0 ? "" : "+") + text(money);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** One more than the largest number under this key (start when there is none). */
    static String nextNum(State state, String kind, String key, long start) {
        long next = start;
        for (Rec rec : state.all(kind)) {
            next = Math.max(next, Long.parseLong(rec.s(key)) + 1);
        }
        return String.valueOf(next);
    }

    /**
     * Records a movement of money on a wallet (after its balance changed) as a deal of the card's account.
     * FeeCategory 1 消费, 2 充值, 3 补助, 4 转账. The caller adds the category's detail fields.
     */
    static Rec deal(State state, Rec wallet, String feeCategory, String typeName, BigDecimal money) {
        Rec card = state.find("card", "CardAccNum", wallet.s("CardAccNum"));
        return state.add("deal", new Rec().set("AccNum", card.s("AccNum")).set("CardAccNum", wallet.s("CardAccNum"))
                .set("EPID", wallet.s("EPID")).set("PayRecNum", nextNum(state, "deal", "PayRecNum", 900001))
                .set("Time", now()).set("FeeCategory", feeCategory).set("TypeName", typeName)
                .set("Money", signed(money)).set("WalletNum", wallet.s("WalletNum"))
                .set("WalletName", wallet.s("WalletName")).set("WalletMoney", wallet.s("WalletMoney")));
    }
}
