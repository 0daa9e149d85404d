/*
 * Each public method lists one interface's fields as alternating name and value strings and hands
 * them to build, which joins them in exactly that order. Endpoints without fields return an empty
 * string, never null. Where a method takes both a password and random, the same random value both
 * feeds the encryption and goes out as Random, so the two always agree within one request.
 * buildAccountLogin is the exception and passes its password on unchanged.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 服务器请求的参数: 每个接口一个方法, 返回 Key=value&Key=value, 值按 UTF-8 编码.
 * 收到密码和随机数的方法发送 Crypto.encryptDes(密码, 随机数).
 */
public class RequestBuilder {

    private static String build(String... pairs) {
        StringBuilder builder = new StringBuilder();
        // Pairs are read two at a time. A trailing name without a value is dropped, and no
        // arguments give an empty string.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Only values are encoded and names are written as they are, which works because every
            // name here is plain ASCII letters. Example: AccNum "A 1" and Money null give
            // AccNum=A+1&Money=.
            builder.append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        try {
            // A null value still produces its field, with an empty value. UTF-8 is a charset every
            // JVM must support, so the empty-string fallback is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 登录, 会话, 系统

    public static String buildGetRandomNumber() {
        // This endpoint takes no fields, so the body is empty rather than null.
        return "";
    }

    // password 已由调用者加密
    public static String buildAccountLogin(String loginNum, String loginType, String password, String msgCode,
                                           String phoneModel, String appVersion, String networkType,
                                           String osVersion, String deviceId) {
        // The output keeps the argument order, and each value, password included, is only
        // URL-encoded.
        return build("LoginNum", loginNum, "LoginType", loginType, "Password", password, "MsgCode", msgCode,
                "PhoneModel", phoneModel, "AppVersion", appVersion, "NetworkType", networkType,
                "OsVersion", osVersion, "DeviceId", deviceId);
    }

    /**
     * Another endpoint without fields, again an empty body.
     */
    public static String buildSysParamsRequest() {
        return "";
    }

    public static String buildGetVersionInfo() {
        return "";
    }

    public static String buildGetLoginStatus(String accNum) {
        // AccNum is the only field.
        return build("AccNum", accNum);
    }

    public static String logout(String accNum, int linkStatus) {
        // The int status is written in decimal, so 0 gives LinkStatus=0.
        return build("AccNum", accNum, "LinkStatus", String.valueOf(linkStatus));
    }

    public static String buildSendMsgCode(String phone) {
        // The phone number is the only field, with no AccNum.
        return build("Phone", phone);
    }

    // 账户资料

    public static String buildGetAccInfo(String accNum) {
        return build("AccNum", accNum);
    }

    public static String buildGetAccPhoto(String accNum) {
        // Gives the same string as buildGetAccInfo for the same account.
        return build("AccNum", accNum);
    }

    public static String uploadAccPhoto(String accNum, String photo) {
        // If the photo is base64 text, its '+', '/' and '=' characters go out as %2B, %2F and %3D.
        return build("AccNum", accNum, "Photo", photo);
    }

    public static String buildGetH5Url(String type, String fbsj) {
        return build("Type", type, "Fbsj", fbsj);
    }

    public static String buildGetOptRec(String accNum, String startNum, String endNum, String allRecSum) {
        // The paging bounds and the total are strings and are passed on unchecked.
        return build("AccNum", accNum, "StartNum", startNum, "EndNum", endNum, "AllRecSum", allRecSum);
    }

    // 密码与密保

    public static String buildModifyAccPassword(String accNum, String oldPassword, String newPassword, String random) {
        // Both passwords are encrypted with the same random, which is then sent once as Random.
        return build("AccNum", accNum, "OldPassword", Crypto.encryptDes(oldPassword, random),
                "NewPassword", Crypto.encryptDes(newPassword, random), "Random", random);
    }

    public static String checkPasswordParams(String accNum, String password, String random) {
        // Sends only AccNum, the encrypted password and Random, in that order.
        return build("AccNum", accNum, "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    public static String buildPasswordProtect(String accNum, String questionId, String questionContent,
                                              String answer, String password, String random) {
        // QuestionContent and Answer are only URL-encoded; Password alone is encrypted.
        return build("AccNum", accNum, "QuestionID", questionId, "QuestionContent", questionContent,
                "Answer", answer, "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    // GetPasswordQuestion 与 GetQuestionNew
    public static String buildPasswordQuestionParams() {
        // Both endpoints take no fields, so one empty body serves them.
        return "";
    }

    public static String buildCheckAnswerParams(String idNo, String questionId, String answer) {
        // This method and the next identify the account by IDNo instead of AccNum.
        return build("IDNo", idNo, "QuestionID", questionId, "Answer", answer);
    }

    public static String buildAccPhoneNumParams(String idNo) {
        return build("IDNo", idNo);
    }

    public static String buildResetBySmsParams(String idNo, String newPassword, String msgCode, String random) {
        // NewPassword is encrypted, while MsgCode is sent as given.
        return build("IDNo", idNo, "NewPassword", Crypto.encryptDes(newPassword, random), "MsgCode", msgCode,
                "Random", random);
    }

    public static String buildResetByAnswerParams(String idNo, String newPassword, String questionId,
                                                  String answer, String random) {
        // Follows the same pattern as the SMS reset, but sends QuestionID and Answer in place of
        // MsgCode.
        return build("IDNo", idNo, "NewPassword", Crypto.encryptDes(newPassword, random), "QuestionID", questionId,
                "Answer", answer, "Random", random);
    }

    // 通知与建议

    public static String buildGetNotice(String accNum, String startNum, String recCount) {
        // Produces the same fields, in the same order, as buildPageRequest.
        return build("AccNum", accNum, "StartNum", startNum, "RecCount", recCount);
    }

    public static String buildGetBroadcastAffix(String newsNum) {
        return build("NewsNum", newsNum);
    }

    public static String buildPageRequest(String accNum, String startNum, String recCount) {
        // A general pager: AccNum, a start index and a count, all strings.
        return build("AccNum", accNum, "StartNum", startNum, "RecCount", recCount);
    }

    // getNewsPic
    public static String buildPicRequest(String accNum, String newsNum) {
        return build("AccNum", accNum, "NewsNum", newsNum);
    }

    public static String buildCommitAdvice(String accNum, String title, String content, String pics) {
        // Pics is one value, and any separators inside it are percent-encoded like other
        // characters.
        return build("AccNum", accNum, "Title", title, "Content", content, "Pics", pics);
    }

    // 卡包, 单位, 权限

    public static String buildGetCardPackageInfo(String accNum) {
        return build("AccNum", accNum);
    }

    public static String buildGetCardPic(String accNum, String epId) {
        // buildGetCardPic and buildSetDefault emit the same string for the same arguments.
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildSetDefault(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    // ApplyForCard
    public static String buildApplyCard(String accNum, String cardAccNum, String epId, String applyType) {
        // Sends AccNum and CardAccNum as separate fields, followed by EPID and ApplyType.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "EPID", epId, "ApplyType", applyType);
    }

    public static String getEPs(String accNum, String cardAccNum, String startNum, String recCount) {
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "StartNum", startNum, "RecCount", recCount);
    }

    public static String searchEPs(String accNum, String cardAccNum, String key, String startNum, String recCount) {
        // Key is URL-encoded as UTF-8, so a search term such as 中 becomes %E4%B8%AD.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "Key", key, "StartNum", startNum,
                "RecCount", recCount);
    }

    // GetAuditingRecord
    public static String buildRecordRequest(String accNum, String cardAccNum, String startNum, String recCount) {
        // Uses the same four fields, in the same order, as getEPs.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "StartNum", startNum, "RecCount", recCount);
    }

    // GetConsumeAuthority 与 GetDoorAuthority
    public static String getAuthority(String accNum, String epId, String startNum, String recCount) {
        // The field set is identical for both authority lists.
        return build("AccNum", accNum, "EPID", epId, "StartNum", startNum, "RecCount", recCount);
    }

    public static String getBusinessPhoto(String businessNum) {
        // Keyed by BusinessNum only, without AccNum.
        return build("BusinessNum", businessNum);
    }

    // 卡

    public static String buildGetAccCardInfo(String accNum) {
        return build("AccNum", accNum);
    }

    public static String reportLostParams(String cardAccNum, String epId, String cardStatus, String password,
                                          String random) {
        // Has no AccNum. CardStatus is passed on as given, and Password is encrypted with random.
        return build("CardAccNum", cardAccNum, "EPID", epId, "CardStatus", cardStatus,
                "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    public static String buildGetCardPickNotice(String accNum) {
        return build("AccNum", accNum);
    }

    // 钱包与转账

    public static String buildGetWalletMoney(String accNum, String epId) {
        // This method and the next two share AccNum and EPID as their leading fields.
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildGetTransferOutWallet(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildGetTransferInWallet(String accNum, String epId, String outWalletNum) {
        // OutWalletNum is the extra field that sets this apart from the out-wallet request.
        return build("AccNum", accNum, "EPID", epId, "OutWalletNum", outWalletNum);
    }

    public static String walletTransfer(String accNum, String epId, String outCardAccNum, String inCardAccNum,
                                        String outWalletNum, String inWalletNum, String money, String password,
                                        String random) {
        // Money is only URL-encoded, while Password is encrypted; Random always comes last.
        return build("AccNum", accNum, "EPID", epId, "OutCardAccNum", outCardAccNum, "InCardAccNum", inCardAccNum,
                "OutWalletNum", outWalletNum, "InWalletNum", inWalletNum, "Money", money,
                "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    // 银行卡与充值

    public static String buildGetBindedBankCard(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildGetBankTransferWallet(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildGetPayTypeFromAggregate(String epId) {
        // Takes only EPID, with no account field.
        return build("EPID", epId);
    }

    public static String buildBankTransferRequest(String accNum, String cardAccNum, String epId, String bankCardNum,
                                                  String walletNum, String money, String password, String random) {
        // Password is encrypted and Random is appended last, as in walletTransfer.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "EPID", epId, "BankCardNum", bankCardNum,
                "WalletNum", walletNum, "Money", money, "Password", Crypto.encryptDes(password, random),
                "Random", random);
    }

    // lanmenixPayByOtherType
    public static String buildOtherPayRequest(String accNum, String epId, String cardAccNum, String walletNum,
                                              String money, String payChannelId, String childChannelId) {
        // Carries no password or Random, unlike the bank transfer above.
        return build("AccNum", accNum, "EPID", epId, "CardAccNum", cardAccNum, "WalletNum", walletNum,
                "Money", money, "PayChannelId", payChannelId, "ChildChannelId", childChannelId);
    }

    public static String buildSignableBankRequest(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildSignBankCardRequest(String accNum, String epId, String bankNum, String bankCardNum,
                                                  String signType, String password, String random) {
        // SignType is passed on as given, and Password is encrypted with random.
        return build("AccNum", accNum, "EPID", epId, "BankNum", bankNum, "BankCardNum", bankCardNum,
                "SignType", signType, "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    public static String buildHistoryBankCardRequest(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildUnsignRequest(String accNum, String epId, String bankCardNum, String password,
                                            String random) {
        // Needs the encrypted password and Random, as signing does.
        return build("AccNum", accNum, "EPID", epId, "BankCardNum", bankCardNum,
                "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    // 账单与统计

    public static String buildDealRecRequest(String accNum, String flag, String epId, String walletType,
                                             String typeNum, String startNum, String recCount) {
        // Has seven fields, and a null one is still sent with an empty value.
        return build("AccNum", accNum, "Flag", flag, "EPID", epId, "WalletType", walletType, "TypeNum", typeNum,
                "StartNum", startNum, "RecCount", recCount);
    }

    // GetConsumptionDetail, GetRechargeDetail, GetSubsidyDetail, GetTransferDetail
    public static String buildDetailRequest(String payRecNum) {
        // One builder serves four detail endpoints because each needs only PayRecNum.
        return build("PayRecNum", payRecNum);
    }

    public static String buildDealSum(String accNum, String month, String epId) {
        return build("AccNum", accNum, "Month", month, "EPID", epId);
    }

    // CensusCtWallet
    public static String buildCensus(String accNum, String month, String epId) {
        // Uses the same fields and order as buildDealSum.
        return build("AccNum", accNum, "Month", month, "EPID", epId);
    }

    // 二维码

    public static String buildGetQRCode(String accNum, String cardAccNum) {
        return build("AccNum", accNum, "CardAccNum", cardAccNum);
    }

    public static String getOrderByCode(String accNum, String authNum, String cardAccNum) {
        // AuthNum sits between AccNum and CardAccNum in the output.
        return build("AccNum", accNum, "AuthNum", authNum, "CardAccNum", cardAccNum);
    }

    public static String buildGetQrTransferWallet(String accNum, String epId) {
        return build("AccNum", accNum, "EPID", epId);
    }

    public static String buildQrTransfer(String accNum, String cardAccNum, String walletNum, String targetCardNo,
                                         String targetNo, String password, String money, String random) {
        // Password comes before Money here, and Random comes last.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "WalletNum", walletNum,
                "TargetCardNo", targetCardNo, "TargetNo", targetNo, "Password", Crypto.encryptDes(password, random),
                "Money", money, "Random", random);
    }

    public static String buildGetDeviceInfo(String accNum, String deviceNum, String tradeLimit, String cardAccNum) {
        // TradeLimit is forwarded as given, between DeviceNum and CardAccNum.
        return build("AccNum", accNum, "DeviceNum", deviceNum, "TradeLimit", tradeLimit, "CardAccNum", cardAccNum);
    }

    public static String buildGetOrderByNum(String accNum, String orderNum, String cardAccNum) {
        return build("AccNum", accNum, "OrderNum", orderNum, "CardAccNum", cardAccNum);
    }

    // OfflineQRPay
    public static String buildOfflineQrPay(String cardAccNum, String businessName, String deviceNum,
                                           String deviceName, String money, String moreLimit, String curLimit,
                                           String password, String random) {
        // Has no AccNum field. MoreLimit and CurLimit go out as given, before the encrypted
        // password.
        return build("CardAccNum", cardAccNum, "BusinessName", businessName, "DeviceNum", deviceNum,
                "DeviceName", deviceName, "Money", money, "MoreLimit", moreLimit, "CurLimit", curLimit,
                "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    // QRPay
    public static String buildQrPay(String accNum, String orderNum, String cardAccNum, String password,
                                    String random) {
        // Random follows the encrypted password as the final field.
        return build("AccNum", accNum, "OrderNum", orderNum, "CardAccNum", cardAccNum,
                "Password", Crypto.encryptDes(password, random), "Random", random);
    }

    // qr7, qr8: 二维码第 7, 8 段
    public static String buildDeductMoney(String accNum, String deviceNum, String cardAccNum, String tradeLimit,
                                          String money, String qr7, String password, String random, String qr8) {
        // Qr8 comes after Random, so the field order does not follow the qr numbering.
        return build("AccNum", accNum, "DeviceNum", deviceNum, "CardAccNum", cardAccNum, "TradeLimit", tradeLimit,
                "Money", money, "Qr7", qr7, "Password", Crypto.encryptDes(password, random), "Random", random,
                "Qr8", qr8);
    }

    // QREvent, type: 二维码类型 (4 事件, 5 远程开门), qr4-qr6: 二维码第 4-6 段
    public static String buildQrEvent(String accNum, String type, String cardNo, String qr4, String qr5,
                                      String qr6) {
        // Carries no password or Random.
        return build("AccNum", accNum, "Type", type, "CardNo", cardNo, "Qr4", qr4, "Qr5", qr5, "Qr6", qr6);
    }

    // Withdraw: 可提现钱包转到绑定的银行卡
    public static String buildWithdraw(String accNum, String cardAccNum, String epId, String walletNum,
                                       String bankCardNum, String money, String password, String random) {
        // Uses the same fields and encryption as buildBankTransferRequest.
        return build("AccNum", accNum, "CardAccNum", cardAccNum, "EPID", epId, "WalletNum", walletNum,
                "BankCardNum", bankCardNum, "Money", money, "Password", Crypto.encryptDes(password, random),
                "Random", random);
    }

    // GetAffixFile: 通知附件下载, 回复为文件内容
    public static String buildGetAffixFile(String fileId) {
        // FileID is the only field.
        return build("FileID", fileId);
    }
}
