/*
 * Drives the search screen against the backend. Each test registers a uniquely named peer through
 * Peer, starts Serch, types into editText1, then checks the results list, the dialog that a row
 * click opens, and the toasts the screen shows. Names carry System.nanoTime(), so runs that share
 * one backend never match each other's users.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SerchTest extends AppTest {
    private Serch serch;

    private ListView search(String name) throws Exception {
        // Toasts are cleared first, so the latest-toast checks that follow see only what this
        // search produced.
        ShadowToast.reset();
        ((EditText) serch.findViewById(R.id.editText1)).setText(name);
        serch.serch(null);
        // Every search is expected to start LoadingActivity, even one that draws a refusal toast,
        // such as "sam" in refusals.
        assertEquals(LoadingActivity.class.getName(), shadowOf(serch).getNextStartedActivity().getComponent().getClassName());
        return serch.findViewById(R.id.listview);
    }

    private void pick(ListView list, int item) {
        // Clicks list position 0, the first result row, then answers the dialog that click opens
        // with the given item index.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void foundPersonIsAddedAsFriend() throws Exception {
        signIn("alice" + System.nanoTime());
        String name = "bobby" + System.nanoTime();
        Peer bob = Peer.register("bobs-phone" + name, name);
        serch = start(Serch.class, new Intent());
        // The first 12 characters are "bobby" plus seven digits of the timestamp, a prefix only
        // this run's peer has, so exactly one row is expected.
        ListView list = search(name.substring(0, 12));
        Host.waitFor("a result", () -> list.getAdapter().getCount() == 1);
        pick(list, 0);
        Friend added = new FriendDao(app).getFriendByID(bob.id).get(0);
        assertEquals(name, added.getFriendDisplayName());
        assertEquals(0, (int) added.getFriendType());
    }

    @Test
    public void refusals() throws Exception {
        String me = "alice" + System.nanoTime();
        signIn(me);
        String name = "sammy" + System.nanoTime();
        Peer sam = Peer.register("sams-phone" + name, name);
        // Sam is made a friend before the screen opens, which sets up the friendexist refusal
        // below.
        new FriendDao(app).insertFriend(new Friend(sam.id, 0, name, null, 0, 0));
        serch = start(Serch.class, new Intent());

        // The atlfc toast is read without waiting, so the screen shows it before any server reply.
        search("sam");
        assertEquals(app.getString(R.string.atlfc), ShadowToast.getTextOfLatestToast());

        ListView list = search(name);
        Host.waitFor("a result", () -> list.getAdapter().getCount() == 1);
        pick(list, 1);
        assertEquals(app.getString(R.string.friendexist), ShadowToast.getTextOfLatestToast());

        ListView own = search(me);
        Host.waitFor("a result", () -> own.getAdapter().getCount() == 1);
        pick(own, 1);
        assertEquals(app.getString(R.string.caddy), ShadowToast.getTextOfLatestToast());
        // Only the friend inserted above remains, so neither refusal added a row.
        assertEquals(1, new FriendDao(app).getAllFriend().size());

        search("nobody" + System.nanoTime());
        Host.waitFor("the no-result toast", () -> app.getString(R.string.noresult).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadingScreenClosesByItself() {
        LoadingActivity loading = start(LoadingActivity.class, new Intent());
        // Two seconds of looper time passes LoadingActivity's one-second delay, so its finish has
        // run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(loading.isFinishing());
    }
}
