/*
 * Drives ConversationFragment end to end against a CsServer stub on port 8686 that serves the FAQ
 * from stubs/cs/faq.txt. Requests run on real threads while the main looper is Robolectric's, so
 * waitFor alternates advancing the looper with short real sleeps until a condition holds.
 * ChatService is a process-wide singleton, so tearDown disconnects it and resets its history and
 * status before the next test. The tests cover stored messages and the FAQ, failures in the tips
 * bar, FAQ answers, queueing for an agent, sending, agent replies, the server closing the session
 * and the two ways of leaving.
 */
package com.tortatix.sdk.core.cs.conversation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tortatix.sdk.R;
import com.tortatix.sdk.core.cs.model.Message;
import com.tortatix.sdk.core.cs.service.ChatService;
import com.tortatix.sdk.core.storage.MessageStore;

import cs.CsServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
    /**
     * The singleton the fragment uses, so tests read and reset its state directly.
     */
    private final ChatService chat = ChatService.getInstance();
    private CsServer server;
    private Activity activity;
    private ConversationFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = new CsServer(8686, Paths.get("stubs/cs/faq.txt"));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        chat.disconnect(activity);
        chat.setHistory(null);
        chat.setStatus(0, "");
        // Removes the fragment through its own back path if a test left it on screen.
        if (fragment.isAdded()) {
            fragment.handleBack();
        }
        server.stop();
    }

    /**
     * Up to 400 rounds, each moving the looper 50 ms ahead: 20 s of looper time, so the 2 s poll
     * fires every 40 rounds, while the 10 ms sleep lets the HTTP threads answer. Fails if the
     * condition still does not hold.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void open() throws Exception {
        fragment = new ConversationFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Either messages arrived or a failure put up the tips bar.
        waitFor(() -> !fragment.messages.isEmpty() || view(R.id.tips_layout).isShown());
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void send(String text) {
        ((TextView) view(R.id.reply_editText)).setText(text);
        view(R.id.submit_btn).performClick();
    }

    private void connect() throws Exception {
        open();
        // Submit with nothing typed starts the connection; then waits for status 6.
        view(R.id.submit_btn).performClick();
        waitFor(chat::isReady);
    }

    private static String post(String path) throws Exception {
        // Raw POST straight to the stub, acting as a second user outside the SDK.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8686/" + path).openConnection();
        connection.setRequestMethod("POST");
        return new String(connection.getInputStream().readAllBytes(), "UTF-8");
    }

    private Message last() {
        return fragment.messages.get(fragment.messages.size() - 1);
    }

    @Test
    public void opensWithStoredMessagesThenAddsTheFaq() throws Exception {
        // Stored before open, so the fragment loads it ahead of the FAQ message.
        MessageStore.getInstance(activity).saveMessage(chat.newMessage(false, "上次的回复", null));
        open();
        waitFor(() -> fragment.messages.size() == 2);

        assertEquals("上次的回复", fragment.messages.get(0).getContent());
        // The stub's FAQ file holds three questions.
        assertEquals(3, last().getFaq().getItems().size());
        // One list row per message.
        assertEquals(2, ((ViewGroup) view(R.id.conversation_listview)).getChildCount());
    }

    @Test
    public void withNoServerTheFaqAndThenConnectFailWithRetry() throws Exception {
        // With the stub down, the FAQ request fails with Volley's NoConnectionError.
        server.stop();
        open();
        assertTrue(text(R.id.tips_textview).contains("NoConnectionError"));
        view(R.id.retry_textview).performClick();
        // Retry tries to connect; status 3 is a failed connect, and its error also goes into the
        // tips bar.
        waitFor(() -> chat.getStatus().getCode() == 3);
        assertTrue(text(R.id.tips_textview).contains("NoConnectionError"));
        assertTrue(view(R.id.retry_textview).isShown());
    }

    @Test
    public void faqAnswerWithAnErrorCodeShowsItInTheTipsBar() throws Exception {
        server.stop();
        // A server on the same port that answers every path with code 5 and msg busy; the tips bar
        // then shows the code and the msg separated by a space.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8686), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"code\":5,\"msg\":\"busy\"}".getBytes());
            exchange.close();
        });
        failing.start();
        open();
        // Stopped once open returns, since the tips bar already holds the result.
        failing.stop(0);
        assertEquals("5 busy", text(R.id.tips_textview));
        assertTrue(view(R.id.retry_textview).isShown());
    }

    @Test
    public void tappingAFaqItemAddsItsAnswer() throws Exception {
        open();
        ListView list = (ListView) view(R.id.conversation_listview);
        // Row 0 is the FAQ message; binding it directly gives access to its question lines without
        // laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        ((ViewGroup) row.findViewById(R.id.message_faq_layout)).getChildAt(0).performClick();
        waitFor(() -> fragment.messages.size() == 2);
        // The answer the stub holds for the first question, appended as a new message.
        assertEquals("请在登录页点“忘记密码”，用绑定的手机号找回账号。", last().getContent());
    }

    @Test
    public void connectQueuesBehindAnotherUserThenGetsTheAgent() throws Exception {
        // A second session opened outside the SDK occupies the agent, so ours is queued; the regex
        // pulls the session id out of the JSON.
        String other = post("chat/connect").replaceAll(".*\"session\":\"([^\"]+)\".*", "$1");
        open();
        send("在吗");
        waitFor(() -> chat.getStatus().getCode() == 1);
        assertEquals("正在排队，前面还有 1 人", text(R.id.tips_textview));
        assertEquals("", text(R.id.reply_editText));
        // Submitting while queued shows a toast and sends nothing.
        view(R.id.submit_btn).performClick();
        assertEquals("正在排队，请稍候", ShadowToast.getTextOfLatestToast());

        // Closing the other session frees the agent, so our next poll reports status 6.
        post("chat/close?session=" + other);
        waitFor(chat::isReady);
        // The title shows the agent name from the chat answer.
        assertEquals("小美", text(R.id.title_name_textview));
        assertFalse(view(R.id.tips_layout).isShown());
    }

    @Test
    public void sendMarksTheMessageSentOrFailed() throws Exception {
        connect();
        int before = fragment.messages.size();
        // An empty reply adds no message.
        send("");
        assertEquals(before, fragment.messages.size());

        send("你好");
        assertEquals("你好", last().getContent());
        // The message is listed as sending before the server answers, and the reply box is
        // cleared.
        assertEquals(Message.Status.sending, last().getStatus());
        assertEquals("", text(R.id.reply_editText));
        waitFor(() -> last().getStatus() == Message.Status.sendOk);

        // With the stub down, the send fails and the same message turns sendFailed.
        server.stop();
        send("还在吗");
        waitFor(() -> last().getStatus() == Message.Status.sendFailed);
    }

    @Test
    public void agentRepliesArriveUntilTheServerClosesTheSession() throws Exception {
        connect();
        // Queues a reply on the stub; the next poll appends it as a message from the other side.
        server.reply("请问有什么可以帮您？");
        waitFor(() -> "请问有什么可以帮您？".equals(last().getContent()));
        assertFalse(last().isSelf());
        // Each test starts with an empty store, so the agent reply is its first row.
        assertEquals("请问有什么可以帮您？", MessageStore.getInstance(activity).loadMessages().get(0).getContent());

        server.stop();
        // A new stub knows no session, so the next poll gets 404 and ChatService closes the chat
        // with status 7; polls made while the port was down failed in other ways and kept
        // retrying.
        server = new CsServer(8686, Paths.get("stubs/cs/faq.txt"));
        server.start();
        waitFor(() -> chat.getStatus().getCode() == 7);
        assertEquals("对话已结束", text(R.id.tips_textview));
        assertTrue(view(R.id.retry_textview).isShown());
    }

    @Test
    public void leavingDuringASessionAsksFirst() throws Exception {
        connect();
        // Leaving with a live session asks first, and the positive button ends the chat.
        view(R.id.custom_service_minimize).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(fragment.isAdded());
        // Ending the chat resets status and history, and the closed session frees the agent, so a
        // fresh connect is served at once with code 6.
        assertEquals(0, chat.getStatus().getCode());
        assertTrue(chat.getHistory().isEmpty());
        assertTrue(post("chat/connect").contains("\"code\":6"));

        open();
        // Without a session, back returns false and closes the screen without asking.
        assertFalse(fragment.handleBack());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void backToGameKeepsTheSessionForTheNextScreen() throws Exception {
        connect();
        // True means the confirm dialog is up; its negative button leaves the screen but keeps the
        // session.
        assertTrue(fragment.handleBack());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertTrue(chat.isReady());

        ConversationFragment first = fragment;
        open();
        // Lets pending answers arrive and be handled before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Both fragments show ChatService's single history list.
        assertSame(first.messages, fragment.messages);
        assertEquals(1, fragment.messages.size());
        assertFalse(view(R.id.tips_layout).isShown());

        TextView tips = (TextView) view(R.id.tips_textview);
        // Once removed, the fragment no longer listens, so a status change leaves its old tips
        // text empty.
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        chat.setStatus(1, "排队");
        assertEquals("", tips.getText().toString());
    }
}
