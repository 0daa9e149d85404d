/*
 * Serves card and card-package calls on the State's package, apply, card, optrec and authority
 * records. ApplyForCard always stores an apply record. When the unit's AutoAudit is 1 it acts at
 * once: joining adds a non-default package; leaving removes the package and, if that package was
 * the default, makes the one returned by SessionApi.defaultPackage the new default. ReportLost
 * checks the card owner's password, switches CardStatusNum between 1 and 2 and logs an optrec that
 * GetOptRec later lists. The list calls share page, newestFirst and num. num reads a bad number as
 * 0. newestFirst reverses the list before its stable sort, so a later-added record comes first
 * among equal times. page writes AllRecSum and the rows from a 0-based index. For example,
 * GetOptRec with StartNum 3 and EndNum 5 passes from 2 and count 3, giving rows 2 to 4.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/** Cards and card packages: default package, joining units, cards and loss, authorities, photos, logs. */
public class CardApi {

    // 设为默认卡包: 该卡包 IsDefault=1, 其余为 0
    public Reply SetDefault(Call c) {
        List<Rec> packages = c.state.where("package", "AccNum", c.p("AccNum"));
        Rec chosen = null;
        for (Rec pack : packages) {
            if (pack.is("EPID", c.p("EPID"))) {
                chosen = pack;
            }
        }
        if (chosen == null) {
            return Reply.fail("未加入该单位");
        }
        for (Rec pack : packages) {
            pack.set("IsDefault", pack == chosen ? "1" : "0");
        }
        return Reply.ok("已设为默认卡");
    }

    // ApplyType 1: 申请加入单位; 3: 申请删除卡包. 单位 AutoAudit=1 时立即生效 (IsAuto=1), 否则待审核
    public Reply ApplyForCard(Call c) {
        String accNum = c.p("AccNum");
        Rec ep = c.state.find("ep", "EPID", c.p("EPID"));
        if (c.state.account(accNum) == null || ep == null) {
            return Reply.fail("账户或单位不存在");
        }
        String type = c.p("ApplyType");
        if (!type.equals("1") && !type.equals("3")) {
            return Reply.fail("申请类型错误");
        }
        Rec pack = findPackage(c.state, accNum, ep.s("EPID"));
        if (type.equals("1") && pack != null) {
            return Reply.fail("已加入该单位");
        }
        if (type.equals("3") && pack == null) {
            return Reply.fail("未加入该单位");
        }
        if (type.equals("3") && pack.is("IsSelf", "1")) {
            return Reply.fail("本单位的卡不能删除");
        }
        for (Rec apply : c.state.where("apply", "AccNum", accNum)) {
            if (apply.is("EPID", ep.s("EPID")) && apply.is("StatusNum", "0")) {
                return Reply.fail("该单位已有申请在审核中");
            }
        }
        boolean auto = ep.is("AutoAudit", "1");
        Rec apply = new Rec().set("AccNum", accNum).set("CardAccNum", c.p("CardAccNum")).set("EPID", ep.s("EPID"))
                .set("ApplyType", type).set("TypeName", type.equals("1") ? "申请加卡" : "申请删卡")
                .set("StatusNum", auto ? "1" : "0").set("Status", auto ? "已通过" : "待审核").set("ApplyTime", now());
        c.state.add("apply", apply);
        if (auto && type.equals("1")) {
            c.state.add("package", new Rec().set("AccNum", accNum).set("EPID", ep.s("EPID"))
                    .set("IsSelf", "0").set("IsDefault", "0"));
        } else if (auto) {
            // 删去默认卡包时, 剩下的第一个成为默认
            c.state.all("package").remove(pack);
            Rec first = SessionApi.defaultPackage(c.state, accNum);
            if (pack.is("IsDefault", "1") && first != null) {
                first.set("IsDefault", "1");
            }
        }
        return Reply.ok(auto ? "申请已通过" : "申请已提交").field("IsAuto", auto ? "1" : "0");
    }

    // 可加入的单位 (尚未加入的), StartNum 从 1 起
    public Reply GetEPs(Call c) {
        return eps(c, "");
    }

    // 按输入的关键字搜索单位名称
    public Reply SearchEPs(Call c) {
        return eps(c, c.p("Key").trim());
    }

    // 账户的卡: CardStatusNum 1 正常, 2 挂失
    public Reply GetAccCardInfo(Call c) {
        List<Rec> cards = c.state.where("card", "AccNum", c.p("AccNum"));
        if (cards.isEmpty()) {
            return Reply.fail("该账户没有卡");
        }
        Reply reply = Reply.ok();
        for (Rec card : cards) {
            reply.table(card.pick("CardAccNum", "CardNo", "CardName", "MainOrVice", "CardType", "CardStatus",
                    "CardStatusNum"));
        }
        return reply;
    }

    // CardStatus 为卡的当前状态: 1 (正常) 则挂失, 否则解挂; 以卡主的密码确认
    public Reply ReportLost(Call c) {
        Rec card = c.state.find("card", "CardAccNum", c.p("CardAccNum"));
        if (card == null) {
            return Reply.fail("卡不存在");
        }
        Rec account = c.state.account(card.s("AccNum"));
        String password = c.password("Password");
        if (account == null || password == null || !account.is("Password", password)) {
            return Reply.fail("密码错误");
        }
        boolean lose = c.p("CardStatus").equals("1");
        if (lose && !card.is("CardStatusNum", "1")) {
            return Reply.fail("该卡已挂失, 不能重复挂失");
        }
        if (!lose && card.is("CardStatusNum", "1")) {
            return Reply.fail("该卡未挂失");
        }
        card.set("CardStatusNum", lose ? "2" : "1").set("CardStatus", lose ? "挂失" : "正常");
        c.state.add("optrec", new Rec().set("AccNum", card.s("AccNum")).set("Time", now())
                .set("CardName", card.s("CardName")).set("TypeName", lose ? "挂失" : "解挂")
                .set("OptPlace", "手机客户端").set("EPID", c.p("EPID")));
        return Reply.ok(lose ? "挂失成功" : "解挂成功");
    }

    // 拾卡通知: 账户丢失的卡被拾到后的领取信息, 新的在前
    public Reply GetCardPickNotice(Call c) {
        if (c.state.account(c.p("AccNum")) == null) {
            return Reply.fail("账户不存在");
        }
        List<Rec> notices = c.state.where("cardpick", "AccNum", c.p("AccNum"));
        newestFirst(notices, "Time");
        Reply reply = Reply.ok();
        for (Rec notice : notices) {
            reply.table(notice.pick("Time", "CardName", "PersonID", "LocationName", "OptName"));
        }
        return reply;
    }

    // 账户在该单位可消费的商户, StartNum 从 1 起
    public Reply GetConsumeAuthority(Call c) {
        List<Rec> rows = new ArrayList<>();
        for (Rec auth : c.state.where("consumeauth", "AccNum", c.p("AccNum"))) {
            Rec business = c.state.find("business", "BusinessNum", auth.s("BusinessNum"));
            if (auth.is("EPID", c.p("EPID")) && business != null) {
                Rec row = business.pick("BusinessNum", "BusinessName");
                row.set("Period", auth.s("Period"));
                row.set("PhotoVersion", business.s("PhotoVersion"));
                rows.add(row);
            }
        }
        return page(Reply.ok(), rows, num(c.p("StartNum")) - 1, num(c.p("RecCount")));
    }

    // 账户在该单位可进的门, StartNum 从 1 起
    public Reply GetDoorAuthority(Call c) {
        List<Rec> rows = new ArrayList<>();
        for (Rec door : c.state.where("doorauth", "AccNum", c.p("AccNum"))) {
            if (door.is("EPID", c.p("EPID"))) {
                rows.add(door.pick("DoorName", "Period"));
            }
        }
        return page(Reply.ok(), rows, num(c.p("StartNum")) - 1, num(c.p("RecCount")));
    }

    public Reply GetBusinessPhoto(Call c) {
        Rec business = c.state.find("business", "BusinessNum", c.p("BusinessNum"));
        if (business == null) {
            return Reply.fail("商户不存在");
        }
        return Reply.ok().fields(business, "BusinessNum", "Photo", "PhotoVersion");
    }

    // 上传的头像待审核: 审核前 GetAccPhoto 仍给原头像
    public Reply UploadAccPhoto(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String photo = c.p("Photo").replaceAll("\\s", "");
        if (photo.isEmpty()) {
            return Reply.fail("请选择头像");
        }
        account.set("PendingPhoto", photo);
        return Reply.ok("头像已提交, 等待审核");
    }

    // 操作记录, 新的在前; 记录号 StartNum..EndNum (从 1 起, 含两端)
    public Reply GetOptRec(Call c) {
        List<Rec> recs = c.state.where("optrec", "AccNum", c.p("AccNum"));
        newestFirst(recs, "Time");
        List<Rec> rows = new ArrayList<>();
        for (Rec rec : recs) {
            Rec row = rec.pick("Time", "CardName", "TypeName", "OptPlace");
            row.set("EPName", epName(c.state, rec.s("EPID")));
            rows.add(row);
        }
        int start = Math.max(num(c.p("StartNum")), 1);
        return page(Reply.ok(), rows, start - 1, num(c.p("EndNum")) - start + 1);
    }

    // 加卡/删卡申请记录, 新的在前; StartNum 从 0 起
    public Reply GetAuditingRecord(Call c) {
        List<Rec> applies = c.state.where("apply", "AccNum", c.p("AccNum"));
        newestFirst(applies, "ApplyTime");
        List<Rec> rows = new ArrayList<>();
        for (Rec apply : applies) {
            Rec ep = c.state.find("ep", "EPID", apply.s("EPID"));
            Rec row = apply.pick("EPID");
            row.set("EPName", ep == null ? "" : ep.s("EPName"));
            row.set("PicVersion", ep == null ? "0" : ep.s("PicVersion"));
            row.putAll(apply.pick("TypeName", "Status", "ApplyTime"));
            rows.add(row);
        }
        return page(Reply.ok(), rows, num(c.p("StartNum")), num(c.p("RecCount")));
    }

    private static Reply eps(Call c, String key) {
        List<Rec> rows = new ArrayList<>();
        for (Rec ep : c.state.all("ep")) {
            if (findPackage(c.state, c.p("AccNum"), ep.s("EPID")) == null
                    && ep.s("EPName").toLowerCase().contains(key.toLowerCase())) {
                rows.add(ep.pick("EPID", "EPName", "PicVersion"));
            }
        }
        return page(Reply.ok(), rows, num(c.p("StartNum")) - 1, num(c.p("RecCount")));
    }

    /** AllRecSum and the records from index `from` (0-based), at most `count` of them, as root Tables. */
    static Reply page(Reply reply, List<Rec> rows, int from, int count) {
        reply.field("AllRecSum", rows.size());
        for (int i = Math.max(from, 0); i < rows.size() && i < from + count; i++) {
            reply.table(rows.get(i));
        }
        return reply;
    }

    /** Sorts by this time, newest first; records of the same time: the later added first. */
    static void newestFirst(List<Rec> recs, String key) {
        Collections.reverse(recs);
        recs.sort((a, b) -> b.s(key).compareTo(a.s(key)));
    }

    static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Rec findPackage(State state, String accNum, String epId) {
        for (Rec pack : state.where("package", "AccNum", accNum)) {
            if (pack.is("EPID", epId)) {
                return pack;
            }
        }
        return null;
    }

    private static String epName(State state, String epId) {
        Rec ep = state.find("ep", "EPID", epId);
        return ep == null ? "" : ep.s("EPName");
    }
}
