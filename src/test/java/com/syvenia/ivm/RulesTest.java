/*
 * Checks the data-layer rules and the failure paths that the screens depend on. Covered are
 * UserDao updates, message and session ordering, the DAOs used from two threads at once,
 * Size.computeSampleSize, and failed upload, profile and registration requests. settle waits on
 * the AsyncTask pool and on the service's private mHighPool, read by reflection, so the failure
 * tests assert only once background work has ended.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends AppTest {
    /** Waits until the app's background work (AsyncTasks and the service's pool) is done. */
    private void settle() throws Exception {
        // Reads the private mHighPool field of the service through Host.get. Settling means both
        // pools show no active threads and empty queues.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Host.get(HttpConnService.class, HttpConnService.getInstance(), "mHighPool");
        Host.waitFor("background work", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    @Test
    public void userUpdateWritesOnlyTheFieldsThatAreSet() {
        User u = new User();
        u.setUserId("1");
        u.setDisplayName("alice");
        u.setGender(1);
        UserDao dao = new UserDao(app);
        dao.insert(u);
        User change = new User();
        change.setUserId("1");
        change.setDisplayName("alicia");
        // The new name is written while the unset gender keeps its stored 1.
        dao.update(change);
        assertEquals(1, (int) dao.getUser().get(0).getGender());
        change.setDisplayName(null);
        change.setGender(2);
        // A null name leaves "alicia" in place while gender 2 is written.
        dao.update(change);
        assertEquals("alicia", dao.getUser().get(0).getDisplayName());
        change.setGender(null);
        // With neither field set, the update leaves a null name and gender 0, as asserted below.
        dao.update(change);
        assertNull(dao.getUser().get(0).getDisplayName());
        assertEquals(0, (int) dao.getUser().get(0).getGender());
    }

    @Test
    public void newestMessagesComeOldestFirstAndSessionsNewestFirst() {
        ChatMessageDAO messages = new ChatMessageDAO(app);
        for (int i = 0; i < 6; i++) {
            // Saves ids 1700000000000 to 1700000000005, whose type alternates 0 and 1 through i %
            // 2, so m5 has type 1.
            messages.SaveMessage(new ChatMessage("170000000000" + i, "5", 0, i % 2, 0, "m" + i, null, null, null, null, null, null, null, null));
        }
        // The three newest messages come back oldest first: m3, m4, m5.
        List<ChatMessage> last = messages.getMessageById("5", 3);
        assertEquals(3, last.size());
        assertEquals("m3", last.get(0).getTextContent());
        assertEquals("m5", last.get(2).getTextContent());
        assertEquals(1, messages.getMsgType("5"));

        MessageSessionDB sessions = new MessageSessionDB(app);
        // getSessionByid returns 1 when the friend has no session and 0 once one exists.
        assertEquals(1, sessions.getSessionByid(new String[] { "5" }));
        for (String friend : new String[] { "5", "6" }) {
            MessageSession s = new MessageSession();
            s.setSessionId("170000000000" + friend);
            s.setFriendUserId(friend);
            s.setFriendDisplayName("f" + friend);
            s.setLatestMsgBody("hi");
            sessions.insertAMessageSession(s);
        }
        assertEquals(0, sessions.getSessionByid(new String[] { "5" }));
        // Sessions are ordered newest id first, and 1700000000006 is greater than 1700000000005,
        // so friend 6 leads.
        assertEquals("6", sessions.allSessionsOrderById().get(0).getFriendUserId());
        MessageSession newer = new MessageSession();
        newer.setSessionId("1700000000009");
        newer.setFriendUserId("5");
        newer.setFriendDisplayName("five");
        newer.setLatestMsgBody("later");
        // The update gives friend 5 a newer id, which moves it to the top and replaces its name
        // and body without adding a third session.
        sessions.update(newer);
        MessageSession top = sessions.allSessionsOrderById().get(0);
        assertEquals("five", top.getFriendDisplayName());
        assertEquals("later", top.getLatestMsgBody());
        assertEquals(2, sessions.allSessionsOrderById().size());
    }

    @Test
    public void daoCallsOnTwoThreadsAtOnceAllTakeEffect() throws Exception {
        new com.syvenia.db.FriendDao(app).insertFriend(new Friend("1", 0, "bob", null, 0, 0));
        // One thread saves 300 messages while this one reads the friend 300 times. Each read that
        // misses the friend counts as lost.
        Thread saver = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                new ChatMessageDAO(app).SaveMessage(new ChatMessage(String.valueOf(i), "1", 0, 0, 0, "m", null, null, null, null, null, null, null, null));
            }
        });
        saver.start();
        int lost = 0;
        for (int i = 0; i < 300; i++) {
            lost += 1 - new com.syvenia.db.FriendDao(app).getFriendByID("1").size();
        }
        saver.join();
        assertEquals(0, lost);
        assertEquals(300, new ChatMessageDAO(app).getMessage("1").size());
    }

    @Test
    public void sampleSizeKeepsPicturesWithinTheirLimits() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With no dimensions in the options, the sample size is 1.
        assertEquals(1, Size.computeSampleSize(opts, -1, 38400));
        opts.outWidth = 640;
        opts.outHeight = 480;
        // 640 by 480 is 307200 pixels, eight times the 38400 limit, which gives 4. Adding a
        // minimum side of 200 gives 2, and a limit equal to the pixel count gives 1.
        assertEquals(4, Size.computeSampleSize(opts, -1, 38400));
        assertEquals(2, Size.computeSampleSize(opts, 200, 38400));
        assertEquals(1, Size.computeSampleSize(opts, -1, 640 * 480));
    }

    @Test
    public void failedUploadSendsNothing() throws Exception {
        twoPhones();
        // Names a small picture that was never written, so the upload fails.
        String small = "mediamsg_" + me.getUserId() + "_1700000000000_small.png";
        HttpConnService.getInstance().startCommand(Constants.UploadImage,
                new Intent().putExtra("filename", small).putExtra("friend", bobAsFriend()));
        settle();
        assertTrue(messagesWith(bob.id).isEmpty());
        // Neither a stored message nor a file on the media host may appear.
        assertNull(Peer.media(small));
    }

    @Test
    public void failedProfileRequestKeepsTheStoredProfile() throws Exception {
        User me = new User();
        // The backend doesn't know this id, so the profile request fails and the stored name must
        // still be shown and kept.
        me.setUserId("no-such-user");
        me.setDisplayName("alice");
        new UserDao(app).insert(me);
        MyProfile.getInstance().user = me;
        MyProfile.getInstance().myContext = app;
        Setting setting = start(Setting.class, new Intent());
        settle();
        assertEquals("alice", ((TextView) setting.findViewById(R.id.tv_2)).getText().toString());
        assertEquals("alice", new UserDao(app).getUser().get(0).getDisplayName());
    }

    @Test
    public void refusedRegistrationStoresNothing() throws Exception {
        // An id the backend refuses means no user is stored and no next screen starts.
        Registe registe = start(Registe.class, new Intent().putExtra("userid", "no-such-user"));
        ((android.widget.EditText) registe.findViewById(R.id.reg_name)).setText("alice");
        registe.findViewById(R.id.register_btn).performClick();
        settle();
        assertTrue(new UserDao(app).getUser().isEmpty());
        assertNull(org.robolectric.Shadows.shadowOf(registe).getNextStartedActivity());
    }
}
