/*
 * Drives the chat screens against a relay that the test reaches through Peer objects. Each test
 * sets up the phones with AppTest helpers, then acts through views or Peer.send. It then polls
 * with Host.waitFor until the database or a list adapter reaches the expected count, and only then
 * asserts. Sent and received texts are checked in three places: the frame the other peer sees, the
 * stored ChatMessage rows and the single message session.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.syvenia.common.util.MyListView;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text messages between this phone and a second one, through the relay. */
public class MessagingTest extends AppTest {
    @Test
    public void sentTextReachesTheFriendAndIsSaved() throws Exception {
        twoPhones();
        ChatActivity chat = chatWith(bobAsFriend());
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello bob");
        chat.findViewById(R.id.btn_send).performClick();
        // Polls until exactly one row exists for bob, because the assertions below read that row
        // and the frame and must not run before the send has finished.
        Host.waitFor("the saved message", () -> messagesWith(bob.id).size() == 1);
        String frame = bob.receive();
        ChatMessage sent = messagesWith(bob.id).get(0);
        // The frame starts with "ivmmsgv1:text:83:", then the sender id, the receiver id and the
        // message id, then "|" and the body. The frame is passed as the assertion message, so a
        // failure shows what actually arrived.
        assertTrue(frame, frame.startsWith("ivmmsgv1:text:83:" + me.getUserId() + ":" + bob.id + ":" + sent.getMsgID() + ":|"));
        assertTrue(frame.endsWith("hello bob|ivmmsgend"));
        // The message id is a millisecond clock reading, so it must lie within 60 seconds of the
        // test's own clock.
        assertTrue(Math.abs(Long.parseLong(sent.getMsgID()) - System.currentTimeMillis()) < 60000);
        assertEquals("hello bob", onlySession().getLatestMsgBody());
        assertEquals(1, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void receivedTextFromAStrangerIsSavedAndShown() throws Exception {
        twoPhones();
        // The session list is opened before the message arrives, so the test checks that it
        // refreshes while it is open.
        Chat sessions = start(Chat.class, new Intent());
        // The chat is opened with friend type 1, the same type the received message gives the
        // unknown sender below.
        ChatActivity chat = chatWith(new Friend(bob.id, 1, bob.name, null, 0, 0));
        // The last argument is the message id, and it comes back as the session id in the final
        // assertion.
        bob.send(me.getUserId(), "text", "hi alice", "1700000000000");
        // the screens first, as the user sees them
        Host.waitFor("the open chat and list", () ->
                ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount() == 1
                        && ((ListView) sessions.findViewById(R.id.mainchatListview)).getAdapter().getCount() == 1);
        assertEquals(1, messagesWith(bob.id).size());
        ChatMessage got = messagesWith(bob.id).get(0);
        assertEquals("hi alice", got.getTextContent());
        // A received message is stored with in-or-out 0.
        assertEquals(0, (int) got.getMsgInOrOut());
        Friend stranger = new FriendDao(app).getFriendByID(bob.id).get(0);
        assertEquals(1, (int) stranger.getFriendType());
        // The stranger's record takes bob's registered name, not the name used to open the chat.
        assertEquals("bobby", stranger.getFriendDisplayName());
        assertEquals("bobby", onlySession().getFriendDisplayName());
        assertEquals("1700000000000", onlySession().getSessionId());
    }

    @Test
    public void messagesHeldForThePhoneArriveTogetherAndWhole() throws Exception {
        // Alice is registered but never connected, so bob's two messages have to be held for her
        // phone until she signs in.
        Peer alice = Peer.register("phone-of-alice" + System.nanoTime(), "alice");
        bob = Peer.register("bobs-phone" + System.nanoTime(), "bobby").connect();
        bobAsFriend();
        // A 1200-character body checks that a longer text arrives whole rather than cut.
        String longer = "x".repeat(1200);
        bob.send(alice.id, "text", "first", "1700000000001");
        bob.send(alice.id, "text", longer, "1700000000002");
        // Gives the relay time to accept both messages before alice's phone comes up.
        Thread.sleep(200);
        // Alice is signed in by hand: the user is stored and the profile is filled before the
        // service is obtained, so the service sees alice as the user.
        User u = new User();
        u.setUserId(alice.id);
        new UserDao(app).insert(u);
        MyProfile.getInstance().user = u;
        MyProfile.getInstance().myContext = app;
        HttpConnService.getInstance();
        Host.waitFor("both messages", () -> messagesWith(bob.id).size() == 2);
        // Sorting drops any check of arrival order; "first" sorts before the run of x's.
        assertEquals(java.util.List.of("first", longer), messagesWith(bob.id).stream()
                .map(ChatMessage::getTextContent).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void pullingDownLoadsThreeOlderMessages() throws Exception {
        signIn("alice");
        Friend bobby = new Friend("701", 0, "bobby", null, 0, 0);
        new FriendDao(app).insertFriend(bobby);
        // Saves nine messages m0 to m8 with rising ids, so m8 is the newest.
        for (int i = 0; i < 9; i++) {
            new ChatMessageDAO(app).SaveMessage(new ChatMessage(String.valueOf(1700000000000L + i), "701", 0, 0, 0,
                    "m" + i, null, null, null, null, null, null, null, null));
        }
        ChatActivity chat = chatWith(bobby);
        MyListView list = chat.findViewById(R.id.listview);
        // The chat opens with only the five newest, m4 to m8.
        assertEquals(5, list.getAdapter().getCount());
        // Scrolls to the top and lets the main looper settle, so the drag below starts from the
        // top of the list.
        list.setSelection(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        // A drag from y 5 to y 150 within 200 ms makes the pull-down gesture on MyListView.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20, 150, 0));
        // Three older messages are added, so the count goes from 5 to 8. The first row is then m1,
        // and m0 stays unloaded.
        Host.waitFor("older messages", () -> list.getAdapter().getCount() == 8);
        assertEquals("m1", ((ChatMessage) list.getAdapter().getItem(0)).getTextContent());
    }
}
