/*
 * Handles password and security calls against the shared State. Each method first looks the
 * account up, by login name (the IDNo parameter) or by AccNum, and sends a fail Reply with a
 * message when there is none. A reset needs one of two things: the question and trimmed answer
 * that PasswordProtect stored, or the MsgCode on the account. That MsgCode is cleared once
 * setPassword's reply has code "1". Every new password goes through setPassword, which rejects
 * blank ones and sets IsDefaultPWD to "0".
 */
package stubserver;

import stubserver.State.Rec;
import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;

/** Passwords and security: phone lookup, security questions, password reset by answer or SMS, change and check. */
public class AccountApi {

    // 找回密码第一步: 登录名 (IDNo 参数为输入的用户名) 对应账户的手机号
    public Reply GetAccPhoneNum(Call c) {
        Rec account = c.state.accountByName(c.p("IDNo"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        if (account.s("Phone").length() < 3) {
            return Reply.fail("该账户未登记手机号");
        }
        return Reply.ok().field("Phone", account.s("Phone"));
    }

    // 密保问题目录 (登录前也可取)
    public Reply GetPasswordQuestion(Call c) {
        return questions(c);
    }

    // 新版服务器 (Version >= 5.1.20.0115) 的同一目录
    public Reply GetQuestionNew(Call c) {
        return questions(c);
    }

    public Reply CheckPwdAnswer(Call c) {
        Rec account = c.state.accountByName(c.p("IDNo"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String error = answerError(account, c.p("QuestionID"), c.p("Answer"));
        return error == null ? Reply.ok("答案正确") : Reply.fail(error);
    }

    // 按密保答案重设密码
    public Reply ResetAccPassword(Call c) {
        Rec account = c.state.accountByName(c.p("IDNo"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String error = answerError(account, c.p("QuestionID"), c.p("Answer"));
        if (error != null) {
            return Reply.fail(error);
        }
        return setPassword(account, c.password("NewPassword"));
    }

    // 按 SendMsgCode 发出的验证码重设密码, 验证码用过即失效
    public Reply ResetPasswordBySMS(Call c) {
        Rec account = c.state.accountByName(c.p("IDNo"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        if (c.p("MsgCode").isEmpty() || !account.is("MsgCode", c.p("MsgCode"))) {
            return Reply.fail("验证码错误");
        }
        Reply reply = setPassword(account, c.password("NewPassword"));
        if (reply.code().equals("1")) {
            account.set("MsgCode", "");
        }
        return reply;
    }

    // 修改密码 (ForceSetPassword 以保存的当前密码为原密码)
    public Reply ModifyAccPassword(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String old = c.password("OldPassword");
        if (old == null || !account.is("Password", old)) {
            return Reply.fail("原密码错误");
        }
        return setPassword(account, c.password("NewPassword"));
    }

    // 只校验密码, 不改状态
    public Reply CheckPassword(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String password = c.password("Password");
        if (password == null || !account.is("Password", password)) {
            return Reply.fail("密码错误");
        }
        return Reply.ok("密码正确");
    }

    // 设置密保问题, 以登录密码确认
    public Reply PasswordProtect(Call c) {
        Rec account = c.state.account(c.p("AccNum"));
        if (account == null) {
            return Reply.fail("账户不存在");
        }
        String password = c.password("Password");
        if (password == null || !account.is("Password", password)) {
            return Reply.fail("密码错误");
        }
        Rec question = c.state.find("question", "QuestionID", c.p("QuestionID"));
        if (question == null) {
            return Reply.fail("请选择密保问题");
        }
        if (c.p("Answer").trim().isEmpty()) {
            return Reply.fail("请输入答案");
        }
        account.set("QuestionID", question.s("QuestionID"));
        account.set("QuestionContent", question.s("QuestionContent"));
        account.set("Answer", c.p("Answer").trim());
        account.set("QuestionSetted", "1");
        return Reply.ok("密保问题设置成功");
    }

    private static Reply questions(Call c) {
        Reply reply = Reply.ok();
        for (Rec question : c.state.all("question")) {
            reply.table(question.pick("QuestionID", "QuestionContent"));
        }
        return reply;
    }

    // null: 问题与答案都对
    private static String answerError(Rec account, String questionId, String answer) {
        if (!account.is("QuestionSetted", "1")) {
            return "该账户未设置密保问题";
        }
        if (!account.is("QuestionID", questionId) || !account.is("Answer", answer.trim())) {
            return "密保问题或答案错误";
        }
        return null;
    }

    // 新密码 (已解密) 即下次登录所用的密码
    private static Reply setPassword(Rec account, String password) {
        if (password == null || password.trim().isEmpty()) {
            return Reply.fail("新密码无效");
        }
        account.set("Password", password);
        account.set("IsDefaultPWD", "0");
        return Reply.ok("密码设置成功");
    }
}
