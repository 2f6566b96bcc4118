/*
 * Base for the app's Robolectric tests. Each test starts from a reset app and a running backend
 * under a new device name, and helpers build the usual situations on top of that. signIn stores a
 * registered user, twoPhones adds a live relay connection and a second phone, chatWith opens a
 * chat, and nextScreen, messagesWith and onlySession read back what the screens did.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each test is a fresh phone, with the backend stand-in running, and a fresh app process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected User me;
    protected Peer bob;

    @Before
    public void startPhone() throws Exception {
        Host.resetApp();
        Host.ensureBackend();
        app = RuntimeEnvironment.getApplication();
        // nanoTime makes the device name differ from test to test, so each test registers as a new
        // phone.
        Host.device(app, "phone-" + System.nanoTime());
    }

    @After
    public void endApp() throws Exception {
        Host.resetApp();
    }

    /** Signs in, brings up the app's relay connection and a second phone with its own. */
    protected void twoPhones() throws Exception {
        me = signIn("alice");
        // Boolean.TRUE.equals keeps a null value from throwing while the connection is still
        // coming up.
        Host.waitFor("the app's relay connection", () ->
                Boolean.TRUE.equals(Host.get(HttpConnService.class, HttpConnService.getInstance(), "isConnected")));
        // A separately registered phone with its own connection; the tests read the frames sent to
        // it with receive.
        bob = Peer.register("bobs-phone" + System.nanoTime(), "bobby").connect();
    }

    protected Friend bobAsFriend() {
        Friend f = new Friend(bob.id, 0, bob.name, null, 0, 0);
        new FriendDao(app).insertFriend(f);
        return f;
    }

    protected static ChatActivity chatWith(Friend f) {
        return start(ChatActivity.class, new Intent().putExtra("friend", f));
    }

    protected List<ChatMessage> messagesWith(String id) {
        return new ChatMessageDAO(app).getMessage(id);
    }

    protected MessageSession onlySession() {
        List<MessageSession> sessions = new MessageSessionDB(app).allSessionsOrderById();
        // Fails the test unless exactly one session row exists, so index 0 is that session.
        assertEquals(1, sessions.size());
        return sessions.get(0);
    }

    /** A stored, registered user of this phone, as Prepare leaves it. */
    protected User signIn(String name) throws Exception {
        String id = Peer.register("phone-of-" + name + System.nanoTime(), name).id;
        User u = new User();
        u.setUserId(id);
        u.setDisplayName(name);
        new UserDao(app).insert(u);
        // The profile singleton is filled directly; HttpConnService.getInstance is called only for
        // its effect, and its result is dropped.
        MyProfile.getInstance().user = u;
        MyProfile.getInstance().myContext = app;
        HttpConnService.getInstance();
        // Returns the row read back from the table rather than u, so the test sees what was
        // actually stored.
        return new UserDao(app).getUser().get(0);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // setup runs create, start and resume, so the returned activity already has its views.
        return c.setup().get();
    }

    /** Waits for the activity to start another screen and returns its intent. */
    protected static Intent nextScreen(Activity from) throws Exception {
        // peek waits without taking the intent and getNext then removes it, so a second call waits
        // for a further screen.
        Host.waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }
}
