/*
 * Tests the notice and advice screens: paging the notice list, opening a notice and downloading
 * its attachment, paging the advice list with each entry's pictures, a reload racing with a scroll
 * to the end, and sending advice with an album picture. The test adds records to the stub server
 * while holding the lock of server.state(), the same lock the server's request handling waits on.
 * One test holds that lock on purpose to keep a reply in flight. A page is asked for through
 * scrollToEnd, which selects the last data row and then reports the idle scroll state the list
 * reacts to.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubserver.State.Rec;

public class MessageAdviceTest extends ScreenTestBase {

    /**
     * Base64 PNG text stored in advicepic records as a picture's Pic data.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAYAAAAGCAIAAABvrngfAAAAEUlEQVR42mOIirqDhhhoKwQAdR44QW+6oZ4AAAAASUVORK5CYII=";

    /** How many pictures the list shows in row i. */
    private static int picsInRow(LoadableListView list, int i) {
        // Builds a new row view from the adapter with no view to reuse, so the count reflects the
        // adapter's current data rather than what is on screen.
        View row = list.getAdapter().getView(i, null, list);
        return ((ViewGroup) row.findViewById(R.id.advice_list_item_pics)).getChildCount();
    }

    /** The first view under root showing this text. */
    private static View withText(View root, String text) {
        // contentEquals compares characters, so styled (spanned) text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Searches depth-first in child order and returns the first match, or null when nothing
        // matches, which lets callers keep scrolling.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user scrolls to the list's end and lets go: the list asks for the next page. */
    private static void scrollToEnd(LoadableListView list) {
        list.setSelection(rows(list) - 1);   // 底部栏不可选中，选最后一行数据
        // The short run lets the selection lay out before the idle scroll state is reported, which
        // is when the list decides to load the next page.
        runFor(100);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static int rows(LoadableListView list) {
        // The footer counts in getCount, so 15 data rows with the footer give getCount 16 and rows
        // 15.
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void noticesPageAndOpenTheTappedNoticeWithItsAttachment() throws Exception {
        // Adds 15 notices numbered 401 to 415, each one day older than the one before, next to the
        // notices the server already holds.
        synchronized (server.state()) {
            for (int i = 1; i <= 15; i++) {
                server.state().add("notice", new Rec().set("NewsNum", 400 + i).set("Title", "旧通知" + i)
                        .set("Content", "<p>内容" + i + "</p>").set("OptTime", String.format("2023-01-%02d 08:00:00", 30 - i))
                        .set("OptName", "卡务中心").set("ShowOptName", "1"));
            }
            // The attachment belongs to notice 414, titled with 14, which is the notice opened
            // further down.
            server.state().add("affix", new Rec().set("NewsNum", "414").set("FileID", "9").set("AffixName", "a.txt")
                    .set("Text", "附件正文"));
        }
        Activity main = follow(logIn("zhangsan", "123456"));
        // Waits until GetNotice has been served at least twice before looking for the home tab's
        // news header.
        waitUntil(() -> served("GetNotice") >= 2);
        RecyclerView home = main.findViewById(R.id.main_page_recycler_view);
        View header = null;
        // Scrolls the home list one position at a time until a bound view shows the latest-news
        // text. If none ever does, header stays null when the loop ends.
        for (int i = 0; header == null && i < home.getAdapter().getItemCount(); i++) {   // 向下滚到"最新通知"
            home.scrollToPosition(i);
            runFor(100);
            header = withText(home, main.getString(R.string.latest_news));
        }
        ((View) header.getParent()).performClick();
        Messages messages = (Messages) follow(main);
        LoadableListView list = messages.findViewById(R.id.message_expanded_list);
        waitUntil(() -> rows(list) > 0);
        // The first page holds 15 rows.
        assertEquals(15, rows(list));

        scrollToEnd(list);
        waitUntil(() -> rows(list) > 15);
        assertEquals(18, rows(list));
        // The GetNotice count is taken here, so a second scroll that sent a request would change
        // it.
        long asked = served("GetNotice");
        scrollToEnd(list);   // 18 < 31: 不再请求
        // Once the list has everything, its footer content is GONE.
        assertEquals(View.GONE, list.findViewById(R.id.loadable_list_footer_content).getVisibility());
        assertEquals(asked, served("GetNotice"));
        // Clicks position 16, the 17th row, since the list has no header views.
        shadowOf(list).performItemClick(16);
        MessageDetail detail = (MessageDetail) follow(messages);
        assertEquals("旧通知14", ((TextView) detail.findViewById(R.id.message_detail_title)).getText().toString());
        assertEquals("内容14", ((TextView) detail.findViewById(R.id.message_detail_content)).getText().toString().trim());
        ViewGroup affixes = detail.findViewById(R.id.message_detail_affix);
        // The attachment row is added only after the detail screen's own request returns.
        waitUntil(() -> affixes.getChildCount() == 1);
        assertEquals("a.txt", ((TextView) affixes.findViewById(R.id.affix_info_name)).getText().toString());

        affixes.getChildAt(0).performClick();
        BroadcastAffix affix = (BroadcastAffix) follow(detail);
        // The open button becomes enabled only after the download has finished; the file is then
        // in the cache dir under affix/ with its attachment name.
        waitUntil(() -> affix.findViewById(R.id.broadcast_affix_open).isEnabled());
        File file = new File(affix.getCacheDir(), "affix/a.txt");
        assertEquals("附件正文", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void adviceListPagesWithEachEntrysPictures() {
        // Adds 15 advice entries for account 10001, numbered 601 to 615, plus two pictures for
        // entry 615.
        synchronized (server.state()) {
            for (int i = 1; i <= 15; i++) {
                server.state().add("advice", new Rec().set("AccNum", "10001").set("NewsNum", 600 + i)
                        .set("Title", "建议" + i).set("Content", "内容" + i)
                        .set("OptTime", String.format("2023-01-%02d 08:00:00", 30 - i)).set("Reply", ""));
            }
            server.state().add("advicepic", new Rec().set("NewsNum", "615").set("PicId", "7100").set("Pic", PNG));
            server.state().add("advicepic", new Rec().set("NewsNum", "615").set("PicId", "7101").set("Pic", PNG));
        }
        Advice advice = start(Advice.class, startedFromMeTab(R.id.mine_advice));
        LoadableListView list = advice.findViewById(R.id.advice_item);
        // On the first page, exactly one picture request has been served and row 1 shows one
        // picture.
        waitUntil(() -> served("getNewsPic") == 1 && picsInRow(list, 1) == 1);
        assertEquals(15, rows(list));
        assertEquals("食堂刷卡机太慢", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.advice_list_item_title)).getText().toString());
        assertEquals(0, picsInRow(list, 0));

        scrollToEnd(list);
        // The next page adds 2 rows, for 17, and row 16 shows entry 615's two pictures; GetAdvice
        // has then been served twice.
        waitUntil(() -> rows(list) == 17 && picsInRow(list, 16) == 2);
        assertEquals(2, served("GetAdvice"));
    }

    /** Waits until the stand-in server has a request waiting for the state that the test holds. */
    private static void untilServerWaits() throws InterruptedException {
        // Polls every JVM thread up to 500 times at 10 ms each. It looks for a thread in BLOCKED
        // state with a stubserver.StubServer frame on its stack, that is, a request waiting for
        // the lock the test holds. After about 5 seconds it returns without reporting failure.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                        && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("stubserver.StubServer"))); i++) {
            Thread.sleep(10);
        }
    }

    // 回到建议页时列表重新加载; 加载还在下载时滑到底部, 不再请求同一页
    @Test
    public void scrollingToTheEndWhileTheListReloadsAsksForNoSecondPage() throws Exception {
        synchronized (server.state()) {
            for (int i = 1; i <= 15; i++) {
                server.state().add("advice", new Rec().set("AccNum", "10001").set("NewsNum", 600 + i)
                        .set("Title", "建议" + i).set("Content", "内容" + i)
                        .set("OptTime", String.format("2023-01-%02d 08:00:00", 30 - i)).set("Reply", ""));
            }
        }
        ActivityController<Advice> adviceScreen = Robolectric.buildActivity(Advice.class, startedFromMeTab(R.id.mine_advice)).setup();
        LoadableListView list = adviceScreen.get().findViewById(R.id.advice_item);
        waitUntil(() -> rows(list) == 15);
        // Holding the lock stops the server from answering the reload that resume starts, so the
        // reload is still in flight when the list is scrolled to the end.
        synchronized (server.state()) {   // 服务器在这期间不回答
            // Pause then resume is the return to the screen that makes the list reload.
            adviceScreen.pause().resume();
            untilServerWaits();
            scrollToEnd(list);
        }
        // After the lock is released, the list still has 15 rows and GetAdvice was served only
        // twice, for the first load and the reload. So the scroll during the reload sent no page
        // request.
        waitForRequests();
        assertEquals(15, rows(list));
        assertEquals(2, served("GetAdvice"));
    }

    /** A w x w PNG in the app's cache, as the album hands it back. */
    private static Uri picture(Activity activity, String name, int w) throws Exception {
        // The bitmap is w by w with all pixels zero (transparent); the quality argument does not
        // affect PNG output.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file: Uri, the kind of data the album result carries.
        return Uri.fromFile(file);
    }

    private static void pickFromAlbum(MakeAdvice make, Uri uri) {
        GridView grid = make.findViewById(R.id.make_advice_pics);
        // The grid's last cell is the add button. With one picture chosen the count is 2, so add
        // is at position 1.
        int add = grid.getCount() - 1;
        grid.performItemClick(grid.getChildAt(add), add, add);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_picker_popup_album).performClick();
        Intent album = shadowOf(make).getNextStartedActivity();
        // The album must be opened with ACTION_PICK; the result then hands the Uri back as its
        // data.
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(make).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        // Gives the screen time to load the picked picture into the grid.
        runFor(100);
    }

    @Test
    public void sendFeedbackWithAPictureAndSeeItInTheList() throws Exception {
        // The controller is kept so the list screen can be stopped while MakeAdvice is in front
        // and restarted afterwards.
        ActivityController<Advice> adviceScreen = Robolectric.buildActivity(Advice.class, startedFromMeTab(R.id.mine_advice)).setup();
        Advice advice = adviceScreen.get();
        LoadableListView list = advice.findViewById(R.id.advice_item);
        waitUntil(() -> rows(list) == 2);
        withText(advice.getWindow().getDecorView(), advice.getString(R.string.i_have_advice)).performClick();
        // Pause and stop as if MakeAdvice now covers the list, so the later restart goes through
        // the normal lifecycle.
        adviceScreen.pause().stop();
        MakeAdvice make = (MakeAdvice) follow(advice);

        // Title is checked before content, and both are checked before any picture.
        click(make, R.id.make_advice_commit);
        assertEquals(make.getString(R.string.please_input_title), lastToast());
        type(make, R.id.make_advice_theme, "自助机");
        click(make, R.id.make_advice_commit);
        assertEquals(make.getString(R.string.please_input_content), lastToast());

        pickFromAlbum(make, picture(make, "a.png", 4));
        pickFromAlbum(make, picture(make, "b.png", 8));
        GridView grid = make.findViewById(R.id.make_advice_pics);
        // Two pictures plus the add cell make 3.
        assertEquals(3, grid.getCount());
        // Deleting the first cell removes a.png (4 px), leaving b.png and the add cell.
        grid.getChildAt(0).findViewById(R.id.pic_grid_item_delete).performClick();
        runFor(100);
        assertEquals(2, grid.getCount());

        type(make, R.id.make_advice_content, "图书馆自助机经常断网");
        click(make, R.id.make_advice_commit);
        waitUntil(() -> "SuccessActivity".equals(startedScreen(make)));
        synchronized (server.state()) {
            // The saved entry is found by its title, and its pictures by that entry's NewsNum.
            Rec sent = server.state().find("advice", "Title", "自助机");
            assertEquals("图书馆自助机经常断网", sent.s("Content"));
            List<Rec> pics = server.state().where("advicepic", "NewsNum", sent.s("NewsNum"));
            assertEquals(1, pics.size());
            byte[] jpeg = java.util.Base64.getDecoder().decode(pics.get(0).s("Pic"));
            // Exactly one picture was sent, and after base64 decoding it is 8 pixels wide. So it
            // is b.png, and the deleted 4-pixel picture was never uploaded.
            assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
        // Back on the success screen also closes MakeAdvice.
        click(follow(make), R.id.success_back);
        assertTrue(make.isFinishing());

        adviceScreen.restart().resume();
        // Restarting the list reloads it: 3 rows now, with the new entry first and its one
        // picture.
        waitUntil(() -> rows(list) == 3 && picsInRow(list, 0) == 1);
        assertEquals("自助机", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.advice_list_item_title)).getText().toString());
    }
}
