/*
 * Tests the Scroll contact screen and its three list pages: all contacts, friends (type 0) and
 * strangers (type 1). page reads the screen's private lists by reflection. longPress calls a
 * list's long-click listener directly, picks a dialog item and runs the main looper so the change
 * is applied. The tests check counts and the stored friend type, the data a delete removes, the
 * page life cycle and the UPdateall refresh broadcast, and that each stranger row shows its own
 * downloaded picture.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScrollTest extends AppTest {
    /**
     * Set by each test before page is called.
     */
    private Scroll scroll;

    @SuppressWarnings("unchecked")
    private ListView page(int index, int listId) throws Exception {
        return ((List<View>) Host.get(Scroll.class, scroll, "lists")).get(index).findViewById(listId);
    }

    private void longPress(ListView list, int position, int item) {
        // Calls the listener with a null view, then clicks the chosen item in the dialog that
        // opens.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private int typeOf(String id) {
        return new FriendDao(app).getFriendByID(id).get(0).getFriendType();
    }

    @Test
    public void pagesListContactsAndClickOpensChat() throws Exception {
        signIn("alice");
        ChatTest.talked(app, "601", "bob", 0, "hi", 1700000000000L);
        new FriendDao(app).insertFriend(new Friend("602", 1, "sam", null, 0, 0));
        scroll = start(Scroll.class, new Intent());
        // Both contacts appear on the all page; sam, of type 1, is the only stranger.
        assertEquals(2, page(0, R.id.alllistview).getAdapter().getCount());
        assertEquals(1, page(1, R.id.friendlistview).getAdapter().getCount());
        ListView strangers = page(2, R.id.strangerlistview);
        assertEquals(1, strangers.getAdapter().getCount());

        // Clicking a stranger starts ChatActivity with that contact passed as the "friend" extra.
        strangers.performItemClick(null, 0, 0);
        Intent chatting = shadowOf(scroll).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatting.getComponent().getClassName());
        assertEquals("602", ((Friend) chatting.getSerializableExtra("friend")).getFriendUserId());

        // addfriends opens Serch.
        scroll.addfriends(null);
        assertEquals(Serch.class.getName(), shadowOf(scroll).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressMovesBetweenFriendsAndStrangers() throws Exception {
        signIn("alice");
        new FriendDao(app).insertFriend(new Friend("601", 0, "bob", null, 0, 0));
        new FriendDao(app).insertFriend(new Friend("602", 1, "sam", null, 0, 0));
        scroll = start(Scroll.class, new Intent());
        // Item 0 on a stranger moves it to friends, giving type 0 and two friend rows. On a
        // friend, the same item moves it to strangers.
        longPress(page(2, R.id.strangerlistview), 0, 0);
        assertEquals(0, typeOf("602"));
        assertEquals(2, page(1, R.id.friendlistview).getAdapter().getCount());
        longPress(page(1, R.id.friendlistview), 0, 0);
        assertEquals(1, typeOf("601"));
        assertEquals(1, page(2, R.id.strangerlistview).getAdapter().getCount());
    }

    @Test
    public void deleteRemovesContactMessagesSessionAndMedia() throws Exception {
        signIn("alice");
        ChatTest.talked(app, "601", "bob", 0, "hi", 1700000000000L);
        // A small picture file named for contact 601 must be deleted with the contact.
        File picture = new File(Host.STORAGE, "mediamsg_601_1700000000001_small.png");
        picture.createNewFile();
        ChatMessage pic = new ChatMessage("1700000000001", "601", 0, 1, 0, "url", null, null, null, null,
                picture.getName(), null, null, null);
        new ChatMessageDAO(app).SaveMessage(pic);
        scroll = start(Scroll.class, new Intent());
        longPress(page(0, R.id.alllistview), 0, 0);
        assertTrue(new FriendDao(app).getAllFriend().isEmpty());
        assertTrue(new ChatMessageDAO(app).getMessage("601").isEmpty());
        // 1 means no session remains for 601.
        assertEquals(1, new MessageSessionDB(app).getSessionByid(new String[] { "601" }));
        assertFalse(picture.exists());
        assertEquals(0, page(0, R.id.alllistview).getAdapter().getCount());
    }

    @Test
    public void pagesEndWithTheScreenAndRefreshAfterComingBack() throws Exception {
        signIn("alice");
        ActivityController<Scroll> screen = Robolectric.buildActivity(Scroll.class, new Intent()).setup();
        scroll = screen.get();
        // The All page is hosted in the screen's LocalActivityManager, and destroying the screen
        // must destroy it too.
        Activity all = ((LocalActivityManager) Host.get(Scroll.class, scroll, "manager")).getActivity("All");
        screen.pause().resume().pause().stop().destroy();
        assertTrue(all.isDestroyed());

        // Each page is built on its own and taken through stop and restart, to check that it still
        // refreshes after coming back.
        List<ActivityController<? extends Activity>> pages = List.of(Robolectric.buildActivity(AllActivity.class).setup(),
                Robolectric.buildActivity(FriendsActivity.class).setup(), Robolectric.buildActivity(StrangerActivity.class).setup());
        for (ActivityController<? extends Activity> page : pages) {
            page.pause().stop().restart().start().resume();
        }
        new FriendDao(app).insertFriend(new Friend("601", 0, "bob", null, 0, 0));
        new FriendDao(app).insertFriend(new Friend("602", 1, "sam", null, 0, 0));
        // Contacts are added only after the pages are up, so the counts can change only through
        // the UPdateall broadcast.
        app.sendBroadcast(new Intent("UPdateall"));
        ShadowLooper.idleMainLooper();
        int[] lists = { R.id.alllistview, R.id.friendlistview, R.id.strangerlistview };
        // Expected rows on each page: both contacts, one friend, one stranger.
        int[] shown = { 2, 1, 1 };
        for (int i = 0; i < lists.length; i++) {
            assertEquals(shown[i], ((ListView) pages.get(i).get().findViewById(lists[i])).getAdapter().getCount());
            pages.get(i).pause().stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strangerRowsShowTheirOwnDownloadedPictures() throws Exception {
        signIn("alice");
        // nanoTime makes the ids and picture names new on each run.
        String[] ids = { "71" + System.nanoTime(), "72" + System.nanoTime() };
        for (int i = 0; i < ids.length; i++) {
            new FriendDao(app).insertFriend(new Friend(ids[i], 1, "s" + i, null, 0, 0));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Widths of 20 and 40 tell the two uploaded pictures apart.
            PictureTest.picture(20 + 20 * i).compress(Bitmap.CompressFormat.PNG, 100, png);
            Peer.upload("profilepic_" + ids[i] + "_small.png", png.toByteArray());
        }
        ListView list = start(StrangerActivity.class, new Intent()).findViewById(R.id.strangerlistview);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < ids.length; i++) {
            ImageView header = list.getChildAt(i).findViewById(R.id.iv_header);
            int width = 20 + 20 * i;
            // Each row's header must end up with the picture of its own id, checked by its width.
            Host.waitFor("the picture of row " + i, () -> ((BitmapDrawable) header.getBackground()).getBitmap().getWidth() == width);
        }
    }
}
