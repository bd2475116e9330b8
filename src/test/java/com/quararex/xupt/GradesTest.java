/*
 * Robolectric tests of logging in, the grades tab, term switching and the password encryption, all
 * against a local AcademicServer built from JSON for each test. startTheAcademicServer starts it
 * and stores its address as the "server" setting; stop pauses every MainActivity a test opened and
 * then stops the server. The one student, 04203001 with password right, has the grades 72, 55 and
 * 91 in terms 3 and 12 of each year from one before entry to three after. Results arrive from
 * worker threads, so checks wait with until.
 */
package com.quararex.xupt;

import static com.quararex.xupt.Host.click;
import static com.quararex.xupt.Host.dialog;
import static com.quararex.xupt.Host.text;
import static com.quararex.xupt.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import jwglxt.AcademicServer;

@RunWith(RobolectricTestRunner.class)
public class GradesTest {
    /** The student entered last year; each term from the year before to three years on has three grades. */
    private static final int ENTRY = Calendar.getInstance().get(Calendar.YEAR) - 1;
    /**
     * These are the preferences LoginActivity writes. Tests read them to check what was stored,
     * and write them to skip the login screen.
     */
    private final SharedPreferences login = Host.app().getSharedPreferences("Performance_data", 0);
    /**
     * Each MainActivity a test opens, kept so stop can pause it before the server goes away.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();
    private AcademicServer server;

    @Before
    public void startTheAcademicServer() throws Exception {
        StringBuilder grades = new StringBuilder();
        // Years ENTRY-1 to ENTRY+3 with two terms each give ten keys of the form year-term, such
        // as ENTRY-3 and ENTRY-12.
        for (int year = ENTRY - 1; year <= ENTRY + 3; year++) {
            for (int term : new int[]{3, 12}) {
                // A comma goes before every key but the first, which keeps the object valid JSON.
                grades.append(grades.length() == 0 ? "" : ",").append('"').append(year).append('-').append(term).append("\":[");
                for (int score : new int[]{72, 55, 91}) {
                    // 72 is each term's first score, so no comma goes before it. The course name
                    // includes the term, so a card's text shows which term it belongs to.
                    grades.append(score == 72 ? "" : ",").append("{\"kcmc\":\"").append(year).append('-').append(term).append(" 课程").append(score)
                            .append("\",\"xf\":\"2.0\",\"jd\":\"1.0\",\"bfzcj\":\"").append(score)
                            .append("\",\"ksxz\":\"正常考试\",\"khfsmc\":\"考试\",\"kcxzmc\":\"必修课\",\"kkbmmc\":\"计算机学院\",\"jsxm\":\"张老师\"}");
                }
                grades.append(']');
            }
        }
        server = new AcademicServer("{\"students\":[{\"number\":\"04203001\",\"password\":\"right\",\"name\":\"张三\",\"year\":\""
                + ENTRY + "\",\"grades\":{" + grades + "}}]}");
        // commit writes the setting at once, before any screen built later reads it.
        Host.app().getSharedPreferences("settings", 0).edit().putString("server", server.start(0)).commit();
    }

    @After
    public void stop() {
        for (ActivityController<MainActivity> main : mains) {
            main.pause();
        }
        server.stop();
    }

    /**
     * Fills the form, taps login and waits until the button is enabled again, which LoginActivity
     * does whether the login succeeds or fails.
     */
    private LoginActivity logIn(String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.login_num)).setText("04203001");
        ((TextView) screen.findViewById(R.id.login_password)).setText(password);
        click(screen.findViewById(R.id.login_btn));
        until(() -> screen.findViewById(R.id.login_btn).isEnabled());
        return screen;
    }

    @Test
    public void aStudentLogsInAndSettingsShowThem() {
        // The screen finishes only after a successful login.
        assertTrue(logIn("right").isFinishing());
        assertEquals("04203001", login.getString("stu_num", ""));
        assertEquals("right", login.getString("password", ""));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The name and entry year stored by the login show in settings, the year followed by 级.
        assertEquals("张三", text(settings, R.id.settings_name));
        assertEquals(ENTRY + "级", text(settings, R.id.settings_details));
    }

    @Test
    public void aWrongPasswordIsToldAndNothingIsStored() {
        LoginActivity screen = logIn("wrong");
        assertFalse(screen.isFinishing());
        assertEquals("用户名或密码不正确，请重新输入！", text(screen, R.id.login_tips));
        // A rejected login leaves the preferences without a stored number.
        assertFalse(login.contains("stu_num"));
    }

    private MainActivity gradesTab(String number, String password) {
        // Writes a login directly so the grades tab opens without LoginActivity. The number and
        // password decide which outcome the fake server gives, and right is the password it
        // accepts.
        login.edit().putString("stu_num", number).putString("password", password).putString("stu_name", "张三").commit();
        ActivityController<MainActivity> controller = Host.main(0);
        mains.add(controller);
        click(controller.get().findViewById(R.id.performance));
        return controller.get();
    }

    /**
     * Reads the adapter's items rather than its views, as "title score" strings.
     */
    private List<String> cards(ListView list) {
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Performance grade = (Performance) list.getAdapter().getItem(i);
            cards.add(grade.getPerformance_title() + " " + grade.getPerformance_score());
        }
        return cards;
    }

    private boolean bannerShows(MainActivity main, String line) {
        TextSwitcher banner = main.findViewById(R.id.aitext);
        // A TextSwitcher alternates between its two TextViews, so the line in question may be in
        // either child.
        return ((TextView) banner.getChildAt(0)).getText().toString().equals(line)
                || ((TextView) banner.getChildAt(1)).getText().toString().equals(line);
    }

    /** 更多, 切换学期, then the term at that place in the list (8: a date). */
    private void switchTerm(MainActivity main, int term) {
        click(main.findViewById(R.id.titlebar_second_button));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(dialog()).clickOnItem(term);
    }

    @Test
    public void theGradesTabShowsTheTermInTheChosenOrderAndOpensAGrade() {
        // With the setting p at 1, the cards of a term come out by score, highest first: 91, 72,
        // 55.
        Host.app().getSharedPreferences("settings", 0).edit().putInt("p", 1).commit();
        MainActivity main = gradesTab("04203001", "right");
        ListView list = main.findViewById(R.id.performance_list);
        // Three cards means one term has loaded. Which term it is depends on today's date, so it
        // is taken from the first card.
        until(() -> list.getAdapter().getCount() == 3);
        // A title begins with year-term and a space, so the text before the first space is the
        // term.
        String term = cards(list).get(0).substring(0, cards(list).get(0).indexOf(' '));
        assertEquals(List.of(term + " 课程91 91", term + " 课程72 72", term + " 课程55 55"), cards(list));
        // Position 2 holds the 55, which its card labels as failed, in the warning colour.
        TextView state = list.getAdapter().getView(2, null, list).findViewById(R.id.p_state_text);
        assertEquals("挂 科", state.getText().toString());
        assertEquals(main.getColor(R.color.state_text_warnning), state.getCurrentTextColor());
        // The banner rotates, so within 20 s either the failed-course line or the credit line must
        // show.
        until(20000, () -> bannerShows(main, "当前有 1 个科目未通过") || bannerShows(main, "累计 2.0 学分"));
        // Pausing stops the banner until the term with no grades below, whose lines are watched
        // from a fresh start.
        mains.get(0).pause();

        // Opening the 55 gives a red score in the details, and opening the 91 at position 0 gives
        // a green one.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        P_details details = Robolectric.buildActivity(P_details.class, opened).setup().get();
        assertEquals(term + " 课程55", text(details, R.id.p_details_title));
        assertEquals(Color.rgb(209, 0, 0), ((TextView) details.findViewById(R.id.p_details_score)).getCurrentTextColor());
        list.performItemClick(null, 0, 0);
        details = Robolectric.buildActivity(P_details.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(Color.rgb(51, 204, 51), ((TextView) details.findViewById(R.id.p_details_score)).getCurrentTextColor());

        // Item 0 of the term list is ENTRY's term 3, as the first card then shows.
        switchTerm(main, 0);
        until(() -> list.getAdapter().getCount() == 3 && cards(list).get(0).startsWith(ENTRY + "-3 "));

        switchTerm(main, 8);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A date in June of ENTRY+1 picks ENTRY's term 12.
        date.updateDate(ENTRY + 1, Calendar.JUNE, 20);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> list.getAdapter().getCount() == 3 && cards(list).get(0).startsWith(ENTRY + "-12 "));

        // The first title button reloads behind a progress dialog that neither back nor an outside
        // touch can close.
        click(main.findViewById(R.id.titlebar_first_button));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertFalse(shadowOf(loading).isCancelable() || shadowOf(loading).isCancelableOnTouchOutside());
        // This waits until that same dialog closes with the term's three cards back.
        until(() -> !loading.isShowing() && list.getAdapter().getCount() == 3);

        // A term with no grades after one with a failed course: its banner has that one line.
        switchTerm(main, 8);
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Six years after entry is past every term with grades, so the app reports that there are
        // none.
        date.updateDate(ENTRY + 6, Calendar.JUNE, 20);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> !loading.isShowing() && "当前没有成绩可以查询".equals(ShadowToast.getTextOfLatestToast()));
        TextSwitcher banner = main.findViewById(R.id.aitext);
        // Only the lines shown from here on count.
        ((TextView) banner.getChildAt(0)).setText("");
        ((TextView) banner.getChildAt(1)).setText("");
        // Resuming restarts the banner, so the lines it shows come from the empty term.
        mains.get(0).resume();
        // Each line stays 7 s, so 15 s show at least two lines of the banner's three.
        Set<String> shown = new HashSet<>(List.of(""));
        long end = System.currentTimeMillis() + 15000;
        until(20000, () -> {
            shown.add(((TextView) banner.getChildAt(0)).getText().toString());
            shown.add(((TextView) banner.getChildAt(1)).getText().toString());
            return System.currentTimeMillis() > end;
        });
        // Only the one no-grades line appears; no line from the earlier failed term carries over.
        assertEquals(Set.of("", "没有可查询成绩"), shown);
    }

    /**
     * Waits for the loading text to begin with the message and then, when opensLogin is set, for
     * LoginActivity to be started.
     */
    private void tells(MainActivity main, String text, boolean opensLogin) {
        until(() -> text(main, R.id.loadingtext).startsWith(text));
        if (opensLogin) {
            until(() -> {
                Intent next = shadowOf(main).getNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
            });
        }
    }

    @Test
    public void theGradesTabTellsWhyItHasNoGrades() {
        // A stored number of "null" is reported as not logged in, and the login screen is opened.
        tells(gradesTab("null", "null"), "当前未登录", true);
        // A stored password that the server rejects is reported as out of date, and login opens
        // again.
        tells(gradesTab("04203001", "changed"), "密码过时", true);
        // With no active network the tab reports it and does not open the login screen.
        shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tells(gradesTab("04203001", "right"), "当前无网络连接", false);
    }

    @Test
    public void theGradesTabTellsOfAServerError() throws IOException {
        // Binding and then closing a socket gives a port where nothing listens, so connections to
        // it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Host.app().getSharedPreferences("settings", 0).edit().putString("server", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        tells(gradesTab("04203001", "right"), "当前网络异常", false);
    }

    @Test
    public void thePasswordIsEncryptedUnderTheKeyAsSentInBase64() throws Exception {
        // The round trip shows that both conversions agree and that the leading zero byte is kept.
        assertEquals("00ff10", B64.b64tohex("AP8Q"));
        assertEquals("AP8Q", B64.hex2b64("00ff10"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        String encrypted = RSAEncoder.RSAEncrypt("密码 right", key.getModulus().toString(16), key.getPublicExponent().toString(16));
        // A 1024-bit key gives 128 bytes of ciphertext, which is 256 hex digits. B64.hex pads with
        // leading zeros, so the length stays fixed even when the top byte is small.
        assertEquals(256, encrypted.length());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Going from hex to base64, then decrypting with the private key, gives back the UTF-8
        // text, Chinese characters included.
        assertEquals("密码 right", new String(cipher.doFinal(Base64.getDecoder().decode(B64.hex2b64(encrypted))), StandardCharsets.UTF_8));
    }
}
