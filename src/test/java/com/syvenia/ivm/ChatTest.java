/*
 * Tests the chat list screen against stored data. talked writes a friend, one received message and
 * a matching session straight through the DAOs, and the tests then open Chat and drive its rows.
 * They check the row order, the row texts, where a tap or a head tap leads, and the long-press
 * menu's delete and view-contact choices, and then read the session table back.
 */
package com.syvenia.ivm;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {
    /** A friend with one message and its session, as sending or receiving leaves them. */
    static void talked(android.content.Context c, String id, String name, int type, String body, long time) {
        new FriendDao(c).insertFriend(new Friend(id, 0, name, null, 0, 0));
        // msgInOrOut 0 marks the message as received, and the same time serves as msgID and,
        // below, as sessionId.
        new ChatMessageDAO(c).SaveMessage(new ChatMessage(String.valueOf(time), id, 0, type, 0, body,
                null, null, null, null, null, null, null, null));
        MessageSession s = new MessageSession();
        s.setSessionId(String.valueOf(time));
        s.setFriendUserId(id);
        s.setFriendDisplayName(name);
        s.setLatestMsgBody(body);
        new MessageSessionDB(c).insertAMessageSession(s);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionsShowNewestFirstAndOpenChatOrContact() throws Exception {
        signIn("alice");
        // Type 1 is a picture, so this row should show the image label instead of its body.
        talked(app, "501", "bob", 1, "http://media.example/cast/mediamessages/mediamsg_501_1_small.png", 1700000000000L);
        // carol's later time puts her session first; both ids have thirteen digits, so ordering
        // sessionId as text matches time order.
        talked(app, "502", "carol", 0, "hi there", 1700000100000L);
        Chat chat = start(Chat.class, new Intent());
        ListView list = chat.findViewById(R.id.mainchatListview);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("carol", text(first, R.id.mainchat_displayname));
        assertEquals("hi there", text(first, R.id.mainchat_lastmessage));
        // The time cell must be the session id read as milliseconds and formatted with this
        // pattern in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm").format(new java.util.Date(1700000100000L)),
                text(first, R.id.mainchat_lasttalktime));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.image), text(second, R.id.mainchat_lastmessage));

        // Tapping a row opens ChatActivity with that row's Friend, here carol.
        list.performItemClick(first, 0, 0);
        Intent chatting = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chatting.getComponent().getClassName());
        assertEquals("502", ((Friend) chatting.getSerializableExtra("friend")).getFriendUserId());

        // Tapping the head in bob's row opens his contact by contactid instead of a chat.
        second.findViewById(R.id.mainchat_userhead).performClick();
        assertEquals("501", shadowOf(chat).getNextStartedActivity().getStringExtra("contactid"));
    }

    @Test
    public void longPressDeletesTheSessionOrViewsTheContact() throws Exception {
        signIn("alice");
        talked(app, "501", "bob", 0, "old", 1700000000000L);
        talked(app, "502", "carol", 0, "new", 1700000100000L);
        Chat chat = start(Chat.class, new Intent());
        ListView list = chat.findViewById(R.id.mainchatListview);

        // Position 1 is bob's older session; menu item 1 views his contact.
        assertTrue("the long press is consumed, no click follows", list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent contact = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewContactInformation.class.getName(), contact.getComponent().getClassName());
        assertEquals("501", contact.getStringExtra("contactid"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 on carol's row deletes her session, and the list drops to one row.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(1, list.getAdapter().getCount());
        // getSessionByid answers 1 for a missing friend and 0 for a present one, so carol's
        // session is gone and bob's remains.
        assertEquals(1, new MessageSessionDB(app).getSessionByid(new String[] { "502" }));
        assertEquals(0, new MessageSessionDB(app).getSessionByid(new String[] { "501" }));
    }
}
