/*
 * Orders, pay-code authorisations, transfers and wallet charges change only the in-memory State.
 * That State is read from the seed file at start and never written back, so every payment here is
 * gone when the server stops, unlike the real card server, which keeps its accounts.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

import app.core.CodeUtil;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/**
 * QR codes. The account's pay code (GetQRCode) and what a merchant's terminal does with it (PosQRPay, then
 * GetOrderByCode); codes a merchant shows: transfer to the owner of a pay code (QRTransfer), device and order
 * codes (GetDeviceInfo, GetOrderByNum, QRPay, OfflineQRPay, DeductMoney); event and door codes (QREvent).
 * Codes are encoded and checked with the app's app.core.CodeUtil, keyed by the ClientID (area, sub).
 * Orders ("order"): Status 1 unpaid, 2 paid, 3 failed.
 * Code layouts, as Scan and ScanPay read the decoded fields ("10,type,sub,area,..."; [1] is the type):
 *   1 pay code (GetQRCode): [4] AccNum, [5] CardNo, [6] AccName, [7] PersonID, [8] AuthNum, [9] CardAccNum,
 *     [10] TimeStamp, [11] EPID; scanned by another account it is a transfer to [4]/[9] (QRTransfer).
 *   2 a device, the payer types the amount: [4] TradeLimit, [6] DeviceNum, [7] [8] sent back as Qr7, Qr8 (DeductMoney).
 *   3 a fixed amount: [4] OrderNum (GetOrderByNum, QRPay), [5] the amount in cents; [4] "0" is an offline device:
 *     [5] DeviceNum, [6] BusinessName, [8] [9] limits ([9] TradeLimit in GetDeviceInfo), [10] Money in yuan,
 *     shown and charged, [11] DeviceName (GetDeviceInfo, OfflineQRPay).
 *   4 an event, 5 a remote door: [4] [5] [6] sent as Qr4, Qr5, Qr6 (QREvent).
 */
public class QrApi {
    private static final Charset GB2312 = Charset.forName("GB2312");

    // 新的付款码授权号; QRCode 是用它生成的付款码, 与 VirtualCard 显示的相同
    public Reply GetQRCode(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        Rec card = ownCard(c.state, c.p("AccNum"), c.p("CardAccNum"));
        if (account == null || card == null) {
            return Reply.fail("卡不存在");
        }
        String authNum;
        do {
            authNum = c.server.digits(8);
        } while (c.state.find("qrauth", "AuthNum", authNum) != null);
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
        c.state.add("qrauth", new Rec().set("AccNum", account.s("AccNum")).set("CardAccNum", card.s("CardAccNum"))
                .set("AuthNum", authNum).set("TimeStamp", timeStamp));
        int clientId = Integer.parseInt(account.s("ClientID"));
        int areaId = (clientId >> 8) & 0xFFFF;
        int subId = clientId & 0xFF;
        Rec pack = SessionApi.defaultPackage(c.state, account.s("AccNum"));
        String content = "10,1," + subId + "," + areaId + "," + account.s("AccNum") + "," + card.s("CardNo") + ","
                + shortName(account.s("AccName")) + "," + account.s("PersonID") + "," + authNum + ","
                + card.s("CardAccNum") + "," + timeStamp + "," + (pack == null ? "" : pack.s("EPID"));
        String code = CodeUtil.encode(areaId, subId, content);
        byte[] bytes = code.getBytes(GB2312);
        return Reply.ok().field("AuthNum", authNum).field("CardNo", card.s("CardNo")).field("TimeStamp", timeStamp)
                .field("Time", c.state.sys().s("QRCodeTime")).field("QRCode", code + "," + CodeUtil.checksum(bytes, bytes.length));
    }

    // 商户终端扫账户出示的付款码收款 (终端一侧的接口): 成败都留下订单, 供 GetOrderByCode 查询
    public Reply PosQRPay(Call c) {
        Rec device = c.state.find("device", "DeviceNum", c.p("DeviceNum"));
        if (device == null) {
            return Reply.fail("设备不存在");
        }
        BigDecimal money = MoneyApi.amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        String[] fields = decode(c.state, c.p("QRCode"));
        if (fields == null) {
            return Reply.fail("无效的付款码");
        }
        Rec auth = null;
        for (Rec rec : c.state.where("qrauth", "AuthNum", fields[8])) {
            if (rec.is("AccNum", fields[4]) && rec.is("CardAccNum", fields[9])) {
                auth = rec;
            }
        }
        if (auth == null) {
            return Reply.fail("付款码已失效");
        }
        if (c.state.find("order", "AuthNum", fields[8]) != null) {
            return Reply.fail("付款码已使用");
        }
        Rec order = amounts(device, money);
        order.set("OrderNum", MoneyApi.nextNum(c.state, "order", "OrderNum", 700001)).set("AuthNum", fields[8])
                .set("AccNum", fields[4]).set("CardAccNum", fields[9]).set("DeviceNum", device.s("DeviceNum"))
                .set("Time", MoneyApi.now());
        String error = charge(c.state, c.state.find("card", "CardAccNum", fields[9]), device, order);
        c.state.add("order", order.set("Status", error == null ? "2" : "3"));
        if (error != null) {
            return Reply.fail(error);
        }
        return Reply.ok("收款成功").fields(order, "OrderNum", "RealMoney");
    }

    // 付款码 (AuthNum) 上的订单; 终端收款之前没有订单, Code 0
    public Reply GetOrderByCode(Call c) {
        for (Rec order : c.state.where("order", "AuthNum", c.p("AuthNum"))) {
            if (order.is("AccNum", c.p("AccNum")) && order.is("CardAccNum", c.p("CardAccNum"))) {
                return Reply.ok().fields(order, "OrderNum", "Status", "NeedMoney", "Discount", "ManagerFee",
                        "RealMoney");
            }
        }
        return Reply.fail("暂无订单");
    }

    public Reply GetQRTransferWallet(Call c) {
        return MoneyApi.walletTable(c, MoneyApi.wallets(c.state, c.p("AccNum"), c.p("EPID")), "没有可转账的钱包");
    }

    // 向付款码的主人转账: TargetCardNo 为对方账号, TargetNo 为对方卡账号; 转入对方同单位同种类的钱包
    public Reply QRTransfer(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (!MoneyApi.passwordOk(c, account)) {
            return Reply.fail("密码错误");
        }
        Rec pack = SessionApi.defaultPackage(c.state, c.p("AccNum"));
        Rec out = pack == null ? null
                : MoneyApi.ownWallet(c.state, c.p("AccNum"), c.p("CardAccNum"), pack.s("EPID"), c.p("WalletNum"));
        if (out == null) {
            return Reply.fail("钱包不存在");
        }
        Rec target = c.state.account(c.p("TargetCardNo"));
        Rec in = target == null ? null
                : MoneyApi.ownWallet(c.state, target.s("AccNum"), c.p("TargetNo"), out.s("EPID"), out.s("WalletNum"));
        if (in == null) {
            return Reply.fail("对方没有可收款的钱包");
        }
        if (in == out) {
            return Reply.fail("不能向自己的同一钱包转账");
        }
        BigDecimal money = MoneyApi.amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        if (MoneyApi.balance(out).compareTo(money) < 0) {
            return Reply.fail("钱包余额不足, 当前余额 " + out.s("WalletMoney") + " 元");
        }
        MoneyApi.add(out, money.negate());
        MoneyApi.add(in, money);
        MoneyApi.deal(c.state, out, "4", "扫码转出", money.negate()).set("AccName", target.s("AccName"));
        MoneyApi.deal(c.state, in, "4", "扫码转入", money).set("AccName", account.s("AccName"));
        return Reply.ok("转账成功");
    }

    // 扫到的设备, 以及它会扣款的钱包 (该卡在设备单位的设备钱包)
    public Reply GetDeviceInfo(Call c) {
        Rec device = c.state.find("device", "DeviceNum", c.p("DeviceNum"));
        if (device == null) {
            return Reply.fail("设备不存在");
        }
        Rec card = ownCard(c.state, c.p("AccNum"), c.p("CardAccNum"));
        Rec wallet = card == null ? null : deviceWallet(c.state, card, device);
        if (wallet == null) {
            return Reply.fail("该卡在此商户没有可用的钱包");
        }
        return Reply.ok().fields(device, "DeviceNum", "DeviceName").field("BusinessName", businessName(c.state, device))
                .fields(wallet, "WalletNum", "WalletName", "WalletMoney");
    }

    // 商户建好的待支付订单
    public Reply GetOrderByNum(Call c) {
        Rec order = c.state.find("order", "OrderNum", c.p("OrderNum"));
        if (order == null || !order.is("Status", "1")) {
            return Reply.fail(order == null ? "订单不存在" : "订单已支付");
        }
        Rec device = c.state.find("device", "DeviceNum", order.s("DeviceNum"));
        Rec card = ownCard(c.state, c.p("AccNum"), c.p("CardAccNum"));
        Rec wallet = card == null ? null : deviceWallet(c.state, card, device);
        if (wallet == null) {
            return Reply.fail("该卡在此商户没有可用的钱包");
        }
        return Reply.ok().fields(order, "OrderNum", "NeedMoney").field("BusinessName", businessName(c.state, device))
                .fields(device, "DeviceName").fields(wallet, "WalletNum", "WalletName", "WalletMoney");
    }

    // 支付商户的订单
    public Reply QRPay(Call c) {
        if (!MoneyApi.passwordOk(c, c.state.account(c.p("AccNum")))) {
            return Reply.fail("密码错误");
        }
        Rec order = c.state.find("order", "OrderNum", c.p("OrderNum"));
        if (order == null || !order.is("Status", "1")) {
            return Reply.fail(order == null ? "订单不存在" : "订单已支付");
        }
        Rec card = ownCard(c.state, c.p("AccNum"), c.p("CardAccNum"));
        if (card == null) {
            return Reply.fail("卡不存在");
        }
        Rec device = c.state.find("device", "DeviceNum", order.s("DeviceNum"));
        Rec paid = amounts(device, new BigDecimal(order.s("NeedMoney")));
        String error = charge(c.state, card, device, paid);
        if (error != null) {
            return Reply.fail(error);
        }
        order.putAll(paid);
        order.set("Status", "2").set("AccNum", c.p("AccNum")).set("CardAccNum", c.p("CardAccNum"))
                .set("Time", MoneyApi.now());
        return Reply.ok("支付成功").fields(paid, "NeedMoney", "Discount", "ManagerFee", "RealMoney");
    }

    // 设备离线时的定额支付; 只有卡账号, 以卡主的密码确认
    public Reply OfflineQRPay(Call c) {
        Rec card = c.state.find("card", "CardAccNum", c.p("CardAccNum"));
        if (card == null) {
            return Reply.fail("卡不存在");
        }
        if (!MoneyApi.passwordOk(c, c.state.account(card.s("AccNum")))) {
            return Reply.fail("密码错误");
        }
        return devicePay(c, card);
    }

    // 向设备付用户输入的金额
    public Reply DeductMoney(Call c) {
        if (!MoneyApi.passwordOk(c, c.state.account(c.p("AccNum")))) {
            return Reply.fail("密码错误");
        }
        Rec card = ownCard(c.state, c.p("AccNum"), c.p("CardAccNum"));
        if (card == null) {
            return Reply.fail("卡不存在");
        }
        return devicePay(c, card);
    }

    // 二维码事件 (Type 4) 与远程开门 (Type 5), 以 GetQRCode 的卡号提交
    public Reply QREvent(Call c) {
        Rec card = c.state.find("card", "CardNo", c.p("CardNo"));
        if (card == null || !card.is("AccNum", c.p("AccNum"))) {
            return Reply.fail("卡不存在");
        }
        if (!c.p("Type").equals("4") && !c.p("Type").equals("5")) {
            return Reply.fail("无效的二维码");
        }
        c.state.add("qrevent", new Rec().set("AccNum", c.p("AccNum")).set("Type", c.p("Type"))
                .set("CardNo", c.p("CardNo")).set("Qr4", c.p("Qr4")).set("Qr5", c.p("Qr5")).set("Qr6", c.p("Qr6"))
                .set("Time", MoneyApi.now()));
        return Reply.ok(c.p("Type").equals("4") ? "事件已提交" : "开门请求已发送");
    }

    private static Reply devicePay(Call c, Rec card) {
        Rec device = c.state.find("device", "DeviceNum", c.p("DeviceNum"));
        if (device == null) {
            return Reply.fail("设备不存在");
        }
        BigDecimal money = MoneyApi.amount(c.p("Money"));
        if (money == null) {
            return Reply.fail("金额不正确");
        }
        Rec paid = amounts(device, money);
        String error = charge(c.state, card, device, paid);
        if (error != null) {
            return Reply.fail(error);
        }
        return Reply.ok("支付成功").fields(paid, "NeedMoney", "Discount", "ManagerFee", "RealMoney");
    }

    // 应付, 设备的折扣 (DiscountRate %) 与管理费 (FeeRate %), 实付
    private static Rec amounts(Rec device, BigDecimal need) {
        BigDecimal discount = need.multiply(new BigDecimal(device.s("DiscountRate")))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal fee = need.multiply(new BigDecimal(device.s("FeeRate")))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return new Rec().set("NeedMoney", MoneyApi.text(need)).set("Discount", MoneyApi.text(discount))
                .set("ManagerFee", MoneyApi.text(fee)).set("RealMoney", MoneyApi.text(need.subtract(discount).add(fee)));
    }

    /** Takes RealMoney from the card's device wallet and records the deal; the reason when it cannot. */
    private static String charge(State state, Rec card, Rec device, Rec paid) {
        if (card.is("CardStatusNum", "2")) {
            return "该卡已挂失";
        }
        Rec wallet = deviceWallet(state, card, device);
        if (wallet == null) {
            return "该卡在此商户没有可用的钱包";
        }
        BigDecimal real = new BigDecimal(paid.s("RealMoney"));
        if (MoneyApi.balance(wallet).compareTo(real) < 0) {
            return "钱包余额不足, 当前余额 " + wallet.s("WalletMoney") + " 元";
        }
        MoneyApi.add(wallet, real.negate());
        MoneyApi.deal(state, wallet, "1", "消费", real.negate()).set("DeviceName", device.s("DeviceName"))
                .set("BusinessName", businessName(state, device));
        return null;
    }

    private static Rec ownCard(State state, String accNum, String cardAccNum) {
        Rec card = state.find("card", "CardAccNum", cardAccNum);
        return card != null && card.is("AccNum", accNum) ? card : null;
    }

    // 卡在设备所属单位、设备所收种类 (WalletNum) 的钱包
    private static Rec deviceWallet(State state, Rec card, Rec device) {
        for (Rec wallet : state.where("wallet", "CardAccNum", card.s("CardAccNum"))) {
            if (wallet.is("EPID", device.s("EPID")) && wallet.is("WalletNum", device.s("WalletNum"))) {
                return wallet;
            }
        }
        return null;
    }

    private static String businessName(State state, Rec device) {
        Rec business = state.find("business", "BusinessNum", device.s("BusinessNum"));
        return business == null ? "" : business.s("BusinessName");
    }

    /**
     * The fields of a pay code ("[...?code=]payload,checksum"), decoded with the key of the account it names,
     * or null when the checksum, the decoding or the layout does not hold.
     */
    private static String[] decode(State state, String text) {
        String[] parts = text.replaceAll(".+\\?code=", "").split(",");
        if (parts.length != 2 || !parts[1].equals(String.valueOf(CodeUtil.checksum(parts[0].getBytes(GB2312),
                parts[0].length())))) {
            return null;
        }
        for (Rec account : state.all("account")) {
            int clientId = Integer.parseInt(account.s("ClientID"));
            String plain = CodeUtil.decode((clientId >> 8) & 0xFFFF, clientId & 0xFF, parts[0]);
            String[] fields = plain == null ? new String[0] : plain.split(",");
            if (fields.length >= 12 && fields[0].equals("10") && fields[1].equals("1")
                    && fields[4].equals(account.s("AccNum"))) {
                return fields;
            }
        }
        return null;
    }

    // 付款码里的姓名最多 8 个 GB2312 字节, 不截断双字节字符 (同 VirtualCard)
    private static String shortName(String name) {
        byte[] bytes = name.getBytes(GB2312);
        if (bytes.length <= 8) {
            return name;
        }
        int high = 0;
        for (int i = 0; i < 8; i++) {
            if ((bytes[i] & 0xff) > 0x7f) {
                high++;
            }
        }
        return new String(bytes, 0, high % 2 == 0 ? 8 : 7, GB2312);
    }
}
