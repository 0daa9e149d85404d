package stubserver;

import java.util.ArrayList;
import java.util.List;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/** Starting and logging in: random number, login, system parameters, app version and its download, account, card packages, notices, SMS code. */
public class SessionApi {
    // 登录与账户资料回复的账户字段
    static final String[] PROFILE = {"AccNum", "AccName", "CardAccNum", "CardNo", "ClientID", "IDNo", "IDType",
            "Phone", "Email", "QQ", "AccDepName", "Sex", "PersonID", "AccType", "OpenDate", "DisableDate", "Unit"};

    public Reply GetRandomNumber(Call c) {
        c.session.random = c.server.digits(8);
        return Reply.ok().field("Random", c.session.random);
    }

    // LoginType 1: 密码; 3: 密码 + 短信验证码. OnlyPhoneNum=1 时只认手机号.
    public Reply AccountLogin(Call c) {
        String name = c.p("LoginNum");
        Rec account = c.state.sys().is("OnlyPhoneNum", "1")
                ? c.state.find("account", "Phone", name) : c.state.accountByName(name);
        String password = c.password("Password");
        if (account == null || password == null || !account.is("Password", password)) {
            return Reply.fail("用户名或密码错误");
        }
        if (c.p("LoginType").equals("3") && (c.p("MsgCode").isEmpty() || !account.is("MsgCode", c.p("MsgCode")))) {
            return Reply.fail("验证码错误");
        }
        c.server.login(c.session, account.s("AccNum"));
        Rec pack = defaultPackage(c.state, account.s("AccNum"));
        Rec ep = pack == null ? new Rec() : c.state.find("ep", "EPID", pack.s("EPID"));
        return Reply.ok("登录成功")
                .fields(account, PROFILE)
                .fields(account, "IsDefaultPWD", "QuestionSetted")
                .field("EPID", pack == null ? "" : pack.s("EPID"))
                .field("EPName", ep == null ? "" : ep.s("EPName"));
    }

    public Reply GetSysParams(Call c) {
        return Reply.ok().fields(c.state.sys(), "OnlyPhoneNum", "MsgCode", "LoginStatusTime", "IsSCP",
                "IsSMSEnable", "Version");
    }

    // 最新的应用版本与强制升级版本; Url: 安装包在服务器地址下的路径
    public Reply GetVersionInfo(Call c) {
        Rec sys = c.state.sys();
        return Reply.ok().field("Version", sys.s("AppVersion")).field("ForceVersion", sys.s("ForceVersion"))
                .field("Url", "AppDownload?Version=" + sys.s("AppVersion"));
    }

    // 安装包下载 (POST, 空正文): 为该版本生成的一个小文件 (首行写明版本, 约 10 KB)
    public Reply AppDownload(Call c) {
        // The body is about 10 KB of filler text headed by the requested version and sent with the
        // Android package content type; unlike the real server's download, it is not an
        // installable package.
        StringBuilder file = new StringBuilder("scp50 " + c.p("Version") + "\n");
        for (int i = 1; file.length() < 10000; i++) {
            file.append("stand-in package block ").append(i).append('\n');
        }
        return Reply.plain("application/vnd.android.package-archive", file.toString());
    }

    // Status 1: 本会话仍是该账户的当前登录
    public Reply GetLoginStatus(Call c) {
        return Reply.ok().field("Status", c.server.loggedIn(c.session, c.p("AccNum")) ? "1" : "0");
    }

    public Reply Logout(Call c) {
        c.server.logout(c.session);
        return Reply.ok("已退出登录");
    }

    public Reply GetAccInfo(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        return Reply.ok().fields(account, PROFILE).fields(account, "WaterType", "ConductMoney");
    }

    public Reply GetAccPhoto(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        return Reply.ok().field("Photo", account.s("Photo"));
    }

    // 账户加入的单位 (卡包)
    public Reply GetCardPackageInfo(Call c) {
        if (c.state.account(c.p("AccNum")) == null) {
            return Reply.fail("账户不存在");
        }
        Reply reply = Reply.ok();
        for (Rec pack : c.state.where("package", "AccNum", c.p("AccNum"))) {
            Rec ep = c.state.find("ep", "EPID", pack.s("EPID"));
            Rec table = pack.pick("EPID");
            table.set("EPName", ep.s("EPName"));
            table.putAll(pack.pick("IsSelf", "IsDefault"));
            table.set("PicVersion", ep.s("PicVersion"));
            reply.table(table);
        }
        return reply;
    }

    // 单位的卡面图片
    public Reply GetCardPic(Call c) {
        Rec ep = c.state.find("ep", "EPID", c.p("EPID"));
        if (ep == null) {
            return Reply.fail("没有该单位的卡面");
        }
        return Reply.ok().fields(ep, "EPID", "Pic", "PicVersion");
    }

    // 通知: StartNum 从 1 起, 新的在前
    public Reply GetNotice(Call c) {
        List<Rec> notices = new ArrayList<>(c.state.all("notice"));
        notices.sort((a, b) -> b.s("OptTime").compareTo(a.s("OptTime")));
        int start = Math.max(Integer.parseInt(c.p("StartNum")), 1);
        int count = Integer.parseInt(c.p("RecCount"));
        Reply reply = Reply.ok().field("AllRecSum", notices.size());
        for (int i = start - 1; i < notices.size() && i < start - 1 + count; i++) {
            Rec notice = notices.get(i);
            Rec table = notice.pick("NewsNum", "Title", "Content", "OptTime", "OptName", "ShowOptName");
            table.set("HasAffix", c.state.find("affix", "NewsNum", notice.s("NewsNum")) == null ? "0" : "1");
            reply.table(table);
        }
        return reply;
    }

    // 给登录名或手机号对应的账户发验证码 (记在账户的 MsgCode)
    public Reply SendMsgCode(Call c) {
        Rec account = c.state.accountByName(c.p("Phone"));
        if (account == null) {
            return Reply.fail("该手机号未登记");
        }
        // The code is only stored on the account, where AccountLogin compares it; no SMS is sent
        // even though the reply says one was, unlike the real server, which texts the code to the
        // phone.
        account.set("MsgCode", c.server.digits(6));
        return Reply.ok("验证码已发送");
    }

    static Rec defaultPackage(State state, String accNum) {
        List<Rec> packages = state.where("package", "AccNum", accNum);
        for (Rec pack : packages) {
            if (pack.is("IsDefault", "1")) {
                return pack;
            }
        }
        return packages.isEmpty() ? null : packages.get(0);
    }
}
