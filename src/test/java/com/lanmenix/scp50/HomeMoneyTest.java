/*
 * Checks the home tab and the money screens (balance, recharge, wallet transfer, withdrawal, bank
 * cards) through Robolectric against the stub server. Tests reach each screen as a user would:
 * home logs in and waits for the home data, open taps a button and follows the started screen, and
 * chooseWallet feeds a WalletChoose result back by hand. Money effects are read straight from
 * wallet records under the state lock, so each step shows the balance change or lack of one.
 * Password and fingerprint confirmations are driven through the latest dialog and the biometric
 * prompt shadow.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;
import app.device.AppSettings;
import app.ui.RechargeAdapter;

import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubserver.State.Rec;

/** 首页与钱: 卡片区, 余额, 充值, 钱包转账, 提现, 银行卡 (issue 10). */
public class HomeMoneyTest extends ScreenTestBase {

    /** A person opens the app, logs in as zhangsan and lands on the home tab. */
    private Activity home() {
        // The home tab counts as loaded once card package info and notices have each been served
        // at least twice.
        Activity main = follow(logInFromSplash());
        waitUntil(() -> served("GetCardPackageInfo") >= 2 && served("GetNotice") >= 2);
        return main;
    }

    /**
     * Balance of the wallet with this card, EPID and wallet number; get() throws if there is no
     * such wallet.
     */
    private String money(String cardAccNum, String epId, String walletNum) {
        synchronized (server.state()) {
            return server.state().where("wallet", "CardAccNum", cardAccNum).stream()
                    .filter(w -> w.is("EPID", epId) && w.is("WalletNum", walletNum)).findFirst().get().s("WalletMoney");
        }
    }


    /** Types zhangsan's password into the popup the screen opened and confirms. */
    private static void enterPassword() {
        // Uses the latest dialog, so it must follow the tap that opened the password popup; the
        // password is the seeded account's.
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.password_popup_input)).setText("123456");
        popup.findViewById(R.id.password_popup_confirm).performClick();
    }

    @Test
    @Config(qualifiers = "h1200dp")  // 整个首页一屏放下
    public void homeTabShowsUnitDefaultCardPictureNoticesAndTheGridTheAccountAllows() {
        // Changes the state before login so the home tab is built from it.
        synchronized (server.state()) {
            // 默认卡改为示例学院 (EPID 2); 不开卡包, 开热水, 不开理财
            server.state().where("package", "AccNum", "10001").forEach(p -> p.set("IsDefault", p.is("EPID", "2") ? "1" : "0"));
            server.state().sys().set("IsSCP", "0");
            server.state().account("10001").set("WaterType", "2").set("ConductMoney", "0");
            // 示例学院的卡图换成 6x6 的图, 与示例大学 (8x5) 和内置卡图的尺寸都不同
            server.state().find("ep", "EPID", "2").set("Pic", server.state().find("advicepic", "PicId", "7001").s("Pic"));
        }
        // Login happens only now, so the home tab is built from the changed state.
        Activity main = home();
        runFor(100);

        assertEquals("示例学院", ((TextView) main.findViewById(R.id.main_page_ep_name)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_card_area_card)).getDrawable()).getBitmap();
        byte[] png = Base64.decode(server.state().find("ep", "EPID", "2").s("Pic"), Base64.DEFAULT);
        Bitmap pic = BitmapFactory.decodeByteArray(png, 0, png.length);
        // 区域解码出的卡图上部 13/21 (LEGACY 图形下位图只有尺寸)
        assertEquals(List.of(pic.getWidth(), pic.getHeight() * 13 / 21), List.of(shown.getWidth(), shown.getHeight()));

        List<String> shownTexts = texts(main.findViewById(R.id.main_page_recycler_view));
        // The grid entries lie between the convenient_life and latest_news headers, so the sublist
        // between them is exactly the grid.
        int grid = shownTexts.indexOf(main.getString(R.string.convenient_life));
        int news = shownTexts.indexOf(main.getString(R.string.latest_news));
        // 格子的名称取自应用的 Context (系统语言)
        assertEquals(List.of(ActivityHelper.getAppString(R.string.lost_card), ActivityHelper.getAppString(R.string.pick_card),
                "全民经纪人", "工资单", ActivityHelper.getAppString(R.string.water)), shownTexts.subList(grid + 1, news));
        assertTrue(shownTexts.subList(news, shownTexts.size()).containsAll(List.of("校园卡系统升级通知", "2024-05-06", "补助发放",
                "挂失与补卡办理说明")));
    }

    @Test
    public void balanceListsTheDefaultCardsWallets() {
        Activity main = home();
        Activity balance = open(main, R.id.main_card_area_balance);
        ListView list = balance.findViewById(R.id.balance_list);
        // Each wallet of the default card gives four texts: wallet name, card name, balance and
        // unit.
        assertEquals(List.of("电子钱包", "主卡", "100.00", "元", "补助钱包", "主卡", "20.00", "元", "电子钱包", "副卡", "5.00", "元"),
                texts(list));
    }

    /** Ticks the pay channel showing this name on the recharge screen. */
    private static void tickChannel(Activity recharge, String name) {
        // Only rows laid out as children are searched, which is why the recharge test gives the
        // screen a tall height; every matching row is clicked.
        ViewGroup list = recharge.findViewById(R.id.recharge_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(R.id.recharge_item_other_child_name);
            if (box != null && texts(box).contains(name)) {
                box.performClick();
            }
        }
    }

    /** Opens WalletChoose from this screen, taps a row and hands the result back. */
    private static void chooseWallet(Activity from, int row) {
        // The result is handed back by hand because the shadow doesn't deliver it to from itself.
        Activity choose = follow(from);
        shadowOf((ListView) choose.findViewById(R.id.wallet_choose_list)).performItemClick(row);
        shadowOf(from).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
    }

    /** The screen opened the success screen (which the person will close). */
    private static void succeeded(Activity from) {
        // Takes the started intent after checking it, so later startedScreen checks see only newer
        // starts.
        waitUntil(() -> startedScreen(from) != null);
        assertEquals("SuccessActivity", startedScreen(from));
        shadowOf(from).getNextStartedActivity();
    }

    private Activity open(Activity from, int button) {
        click(from, button);
        waitUntil(() -> startedScreen(from) != null);
        return follow(from);
    }

    @Test
    @Config(qualifiers = "h1000dp")  // 充值页各行 (含金额与确认行) 一屏放下
    public void rechargeFromTheBoundBankCardWithThePasswordOrThroughAPayChannel() throws Exception {
        Activity main = home();
        Activity recharge = open(main, R.id.main_card_area_recharge);
        click(recharge, R.id.recharge_item_wallet);
        // Row 1 is the subsidy wallet, whose balance starts at 20.00.
        chooseWallet(recharge, 1);
        runFor(100);
        assertTrue(texts(recharge.findViewById(R.id.recharge_item_wallet)).contains("补助钱包"));

        click(recharge, R.id.recharge_item_bank_check);
        // With no amount typed the screen stops at a toast before any password.
        click(recharge, R.id.recharge_item_confirm_btn);
        assertEquals(recharge.getString(R.string.input_transfer_money), lastToast());
        // An amount of 0 passes the screen's check but is refused by the server after the
        // password.
        type(recharge, R.id.recharge_item_confirm_trans_money, "0");
        click(recharge, R.id.recharge_item_confirm_btn);
        enterPassword();
        waitUntil(() -> "金额不正确".equals(lastToast()));

        // 建行龙支付: 支付 SDK 的替身回答未支付, 钱包不变
        tickChannel(recharge, "建行龙支付");
        type(recharge, R.id.recharge_item_confirm_trans_money, "30");
        click(recharge, R.id.recharge_item_confirm_btn);
        waitUntil(() -> "未支付".equals(lastToast()));
        // The payment SDK's test double answers not paid, so the balance stays 20.00.
        assertEquals("20.00", money("20001", "1", "2"));

        // 支付宝: 打开服务器的支付页, 页面的返回链接带着未支付的状态, 显示充值失败
        tickChannel(recharge, "支付宝支付");
        Activity pay = open(recharge, R.id.recharge_item_confirm_btn);
        WebView web = pay.findViewById(R.id.other_way_pay_web);
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // With DOTALL and a greedy prefix, the regex keeps the last href starting with callback:
        // and replaceAll returns just that link, which is fed to the client as if the page had
        // navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replaceAll("(?s).*href=\"(callback:[^\"]*)\".*", "$1"));
        assertEquals("FailedActivity", startedScreen(pay));
        shadowOf(pay).getNextStartedActivity();
        assertEquals("20.00", money("20001", "1", "2"));

        click(recharge, R.id.recharge_item_bank_check);
        click(recharge, R.id.recharge_item_confirm_btn);
        enterPassword();
        succeeded(recharge);
        // The amount typed earlier is still 30, so the balance goes from 20.00 to 50.00.
        assertEquals("50.00", money("20001", "1", "2"));
        assertEquals("6222020200112233445", AppSettings.getBankCardNum());
    }

    // 本机还没有可充值钱包的列表时 (例如系统直接打开充值页): 页面打开, 钱包行为空, 点它提示无可充值钱包
    @Test
    public void rechargeOpensWithoutAWalletListAndSaysThereIsNoWalletToChoose() {
        home();
        // Only EPID is passed, so the screen has no wallet list to choose from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankTransfer.class).putExtra("EPID", "1");
        Activity recharge = start(BankTransfer.class, intent);
        runFor(100);
        assertEquals(List.of("", "", ""), List.of(text(recharge, R.id.recharge_item_wallet_wallet_name),
                text(recharge, R.id.recharge_item_wallet_card_name), text(recharge, R.id.recharge_item_wallet_wallet_money)));
        click(recharge, R.id.recharge_item_wallet);
        assertEquals(recharge.getString(R.string.no_recharge_wallet), lastToast());
    }

    // 充值页的分组标题行被复用到另一个分组标题的位置时, 重新显示标题
    @Test
    public void aRecycledGroupHeaderShowsItsTitleAgain() {
        // Types 3, 3, 5 give two groups; position 1 follows a row of the same type and position 0
        // starts its group.
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (String type : new String[] {"3", "3", "5"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("Type", type);
            rows.add(row);
        }
        RechargeAdapter adapter = new RechargeAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(rows));
        // The FrameLayout serves only as parent for inflating a view-type 3 holder, which is then
        // bound at two positions.
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 3);
        View title = header.itemView.findViewById(R.id.recharge_item_other_group_title);
        adapter.onBindViewHolder(header, 1);
        assertEquals(View.GONE, title.getVisibility());
        // Rebinding the same holder at the group start must show the title that the previous bind
        // hid.
        adapter.onBindViewHolder(header, 0);
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void transferBetweenTheCardsWalletsWithTheFingerprint() {
        synchronized (server.state()) {
            // Adds a wallet on card 20004 with balance 0.00 to receive the transfer.
            server.state().add("wallet", new Rec().set("CardAccNum", "20004").set("EPID", "1").set("WalletNum", "3")
                    .set("WalletName", "水控钱包").set("WalletMoney", "0.00").set("Unit", "元").set("IsWithdraw", "0"));
        }
        Activity main = home();
        AppSettings.setPayFingerPrint(true);
        Activity transfer = open(main, R.id.main_card_area_transfer);
        assertEquals(List.of("主卡", "电子钱包", "100.00"), List.of(text(transfer, R.id.wallet_opt_card),
                text(transfer, R.id.wallet_opt_wallet), text(transfer, R.id.wallet_opt_balance)));
        click(transfer, R.id.wallet_transfer_in);
        chooseWallet(transfer, 1);
        assertEquals("水控钱包", text(transfer, R.id.wallet_transfer_in_wallet));

        type(transfer, R.id.wallet_opt_money, "12.5");
        click(transfer, R.id.wallet_transfer_next);
        // Fingerprint pay is on, so the transfer is confirmed through the biometric prompt.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        succeeded(transfer);
        assertTrue(transfer.isFinishing());
        assertEquals("87.50", money("20001", "1", "1"));
        // 12.5 moves from 100.00 to 0.00, leaving 87.50 and 12.50.
        assertEquals("12.50", money("20004", "1", "3"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withdrawToTheBoundBankCardOnlyFromAWithdrawableWallet() {
        Activity main = home();
        Activity card = open(main, R.id.main_card_area_card);
        Activity withdraw = open(card, R.id.card_detail_withdraw);
        assertEquals("主卡 电子钱包", text(withdraw, R.id.withdraw_wallet_name));
        assertEquals("中国工商银行 3445", text(withdraw, R.id.withdraw_bank_name));
        click(withdraw, R.id.withdraw_wallet);
        // Row 1 is a wallet that doesn't allow withdrawal, so choosing it only shows a toast and
        // the default wallet stays.
        chooseWallet(withdraw, 1);
        assertEquals(withdraw.getString(R.string.withdraw_wallet_invalid), lastToast());

        type(withdraw, R.id.withdraw_money, "40");
        click(withdraw, R.id.withdraw_confirm);
        enterPassword();
        succeeded(withdraw);
        // 100.00 less the 40 withdrawn leaves 60.00.
        assertEquals("60.00", money("20001", "1", "1"));

        synchronized (server.state()) {
            // With no withdrawable wallet left, the card screen must refuse with a toast and start
            // nothing.
            server.state().all("wallet").forEach(w -> w.set("IsWithdraw", "0"));
        }
        click(card, R.id.card_detail_withdraw);
        waitUntil(() -> "无可提现钱包".equals(lastToast()));
        assertEquals(null, startedScreen(card));
    }

    @Test
    public void bindASignableBanksCardThenUnbindTheOldOne() {
        Activity main = home();
        Activity card = open(main, R.id.main_card_area_card);
        Activity banks = open(card, R.id.card_detail_bank_card);
        waitUntil(() -> served("GetBindedBankCard") > 0);
        ListView list = banks.findViewById(R.id.campus_net_bank_list);
        assertEquals(List.of("中国工商银行", "3445", banks.getString(R.string.bank_card_unbind)), texts(list.getChildAt(0)));

        // Row 1 is the add-card entry after the one bound card.
        shadowOf(list).performItemClick(1);    // 添加银行卡
        waitUntil(() -> startedScreen(banks) != null);
        Activity sign = follow(banks);
        click(sign, R.id.sign_bank_card_bank);
        runFor(100);
        ListView signable = ShadowDialog.getLatestDialog().findViewById(R.id.simple_popup_window_list);
        assertEquals(List.of("中国工商银行", "中国建设银行"), List.of(texts(signable.getChildAt(0)).get(0), texts(signable.getChildAt(1)).get(0)));
        shadowOf(signable).performItemClick(1);
        // Appending digit by digit exercises the formatting on each keystroke: 19 digits are
        // grouped in fours, the last group holding 3.
        for (char digit : "6217000012345678901".toCharArray()) {
            ((EditText) sign.findViewById(R.id.sign_bank_card_num)).append(String.valueOf(digit));
        }
        assertEquals("6217 0000 1234 5678 901", text(sign, R.id.sign_bank_card_num));
        click(sign, R.id.sign_bank_card_next);
        enterPassword();
        succeeded(sign);

        Activity again = open(card, R.id.card_detail_bank_card);
        waitUntil(() -> served("GetBindedBankCard") > 1);
        ListView now = again.findViewById(R.id.campus_net_bank_list);
        // The new card shows as row 1 with its last four digits.
        assertEquals(List.of("中国建设银行", "8901"), texts(now.getChildAt(1)).subList(0, 2));
        now.getChildAt(0).findViewById(R.id.bank_card_list_item_unbind).performClick();
        enterPassword();
        succeeded(again);
        synchronized (server.state()) {
            // Unbinding row 0 leaves only the newly bound card for the account.
            assertEquals(List.of("6217000012345678901"), server.state().where("bankcard", "AccNum", "10001").stream()
                    .map(b -> b.s("BankCardNum")).toList());
        }
    }
}
