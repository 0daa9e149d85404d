/*
 * Serves notice attachments and an account's advice records from the shared State. An attachment's
 * size is the UTF-8 byte length of its Text, and GetAffixFile returns that same Text as the
 * download body. CommitAdvice checks the account, the title, the content and the Pics array, then
 * stores one advice record and one advicepic record per picture. Each new record is numbered one
 * above the largest existing number, or 501 and 7001 when there are none. GetAdvice and getNewsPic
 * read those records back, and GetAdvice pages them newest first through CardApi.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/** Notice attachments (list and download) and the account's feedback (advice) with its pictures. */
public class MessageApi {

    // 通知的附件
    public Reply GetBroadcastAffix(Call c) {
        if (c.state.find("notice", "NewsNum", c.p("NewsNum")) == null) {
            return Reply.fail("通知不存在");
        }
        Reply reply = Reply.ok();
        for (Rec affix : c.state.where("affix", "NewsNum", c.p("NewsNum"))) {
            Rec table = affix.pick("FileID", "AffixName");
            table.set("AffixLength", affix.s("Text").getBytes(StandardCharsets.UTF_8).length);
            reply.table(table);
        }
        return reply;
    }

    // 附件下载: 回复正文就是文件内容; 没有该文件时回 HTTP 500, 应用按下载失败处理
    public Reply GetAffixFile(Call c) {
        Rec affix = c.state.find("affix", "FileID", c.p("FileID"));
        if (affix == null) {
            throw new IllegalArgumentException("no affix file " + c.p("FileID"));
        }
        return Reply.plain("application/octet-stream", affix.s("Text"));
    }

    // 账户的建议, 新的在前; StartNum 从 1 起
    public Reply GetAdvice(Call c) {
        if (c.state.account(c.p("AccNum")) == null) {
            return Reply.fail("账户不存在");
        }
        List<Rec> advices = c.state.where("advice", "AccNum", c.p("AccNum"));
        CardApi.newestFirst(advices, "OptTime");
        List<Rec> rows = new ArrayList<>();
        for (Rec advice : advices) {
            Rec row = advice.pick("NewsNum", "Title", "Content", "OptTime", "Reply");
            row.set("PicCount", c.state.where("advicepic", "NewsNum", advice.s("NewsNum")).size());
            rows.add(row);
        }
        return CardApi.page(Reply.ok(), rows, CardApi.num(c.p("StartNum")) - 1, CardApi.num(c.p("RecCount")));
    }

    // 一条建议的图片: 每张一个根 Table (NewsNum, PicId, Pic)
    public Reply getNewsPic(Call c) {
        Rec advice = c.state.find("advice", "NewsNum", c.p("NewsNum"));
        if (advice == null || !advice.is("AccNum", c.p("AccNum"))) {
            return Reply.fail("建议不存在");
        }
        Reply reply = Reply.ok();
        for (Rec pic : c.state.where("advicepic", "NewsNum", advice.s("NewsNum"))) {
            reply.table(pic.pick("NewsNum", "PicId", "Pic"));
        }
        return reply;
    }

    // 提交建议: Pics 为 [{"Pic":"<base64>"},...]
    public Reply CommitAdvice(Call c) {
        if (c.state.account(c.p("AccNum")) == null) {
            return Reply.fail("账户不存在");
        }
        if (c.p("Title").trim().isEmpty() || c.p("Content").trim().isEmpty()) {
            return Reply.fail("请输入标题和内容");
        }
        List<String> pics = pics(c.p("Pics"));
        if (pics == null) {
            return Reply.fail("图片数据错误");
        }
        String newsNum = String.valueOf(next(c.state, "advice", "NewsNum", 501));
        c.state.add("advice", new Rec().set("AccNum", c.p("AccNum")).set("NewsNum", newsNum)
                .set("Title", c.p("Title").trim()).set("Content", c.p("Content").trim())
                .set("OptTime", CardApi.now()).set("Reply", ""));
        for (String pic : pics) {
            c.state.add("advicepic", new Rec().set("NewsNum", newsNum)
                    .set("PicId", next(c.state, "advicepic", "PicId", 7001)).set("Pic", pic));
        }
        return Reply.ok("提交成功").field("NewsNum", newsNum);
    }

    // 该类记录中最大的编号 + 1 (没有时为 first)
    private static int next(State state, String kind, String key, int first) {
        int next = first;
        for (Rec rec : state.all(kind)) {
            next = Math.max(next, CardApi.num(rec.s(key)) + 1);
        }
        return next;
    }

    // 取出 JSON 数组里每个 "Pic" 的字符串值 (去掉换行); 格式不对时为 null
    private static List<String> pics(String json) {
        List<String> pics = new ArrayList<>();
        String text = json.trim();
        if (text.isEmpty()) {
            return pics;
        }
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return null;
        }
        int at = 0;
        while ((at = text.indexOf("\"Pic\"", at)) >= 0) {
            at = text.indexOf('"', text.indexOf(':', at) + 1);
            if (at < 0) {
                return null;
            }
            StringBuilder value = new StringBuilder();
            for (at++; at < text.length() && text.charAt(at) != '"'; at++) {
                char ch = text.charAt(at);
                if (ch == '\\' && at + 1 < text.length()) {
                    char esc = text.charAt(++at);
                    if (esc == 'u' && at + 4 < text.length()) {
                        value.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                        at += 4;
                    } else if ("nrtbf".indexOf(esc) < 0) {
                        value.append(esc);   // \" \\ \/
                    }
                } else {
                    value.append(ch);
                }
            }
            String pic = value.toString().replaceAll("\\s", "");
            if (pic.isEmpty()) {
                return null;
            }
            pics.add(pic);
            at++;
        }
        return pics;
    }
}
