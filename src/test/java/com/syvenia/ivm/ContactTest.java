/*
 * Checks that the contact details screen refreshes a friend from the server. The server holds a
 * newer name and gender and an uploaded avatar, while the phone still has the friend and a session
 * under the old name. Opening the screen must show the new details and store them in both tables.
 * It must also download the avatar to storage and open ViewHead when the avatar is tapped.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics make the bitmap really compress to PNG and decode back into a drawable.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactTest extends AppTest {
    @Test
    public void detailsAreRefreshedFromTheServerAndTheAvatarShownLarge() throws Exception {
        signIn("alice");
        Peer bob = Peer.register("bobs-phone" + System.nanoTime(), "bobby");
        // Gender 1 must be shown as the male label.
        Peer.saveProfile(bob.id, "robert", 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        PictureTest.picture(64).compress(Bitmap.CompressFormat.PNG, 100, png);
        String avatar = "profilepic_" + bob.id + "_small.png";
        Peer.upload(avatar, png.toByteArray());
        // The local rows keep the old name bobby, so the later asserts show that the refresh
        // reached both the friend and session tables.
        ChatTest.talked(app, bob.id, "bobby", 0, "hi", 1700000000000L);

        ViewContactInformation details = start(ViewContactInformation.class, new Intent().putExtra("contactid", bob.id));
        TextView name = details.findViewById(R.id.contact_displayname);
        Host.waitFor("the refreshed name", () -> name.getText().toString().equals("robert"));
        assertEquals(app.getString(R.string.male), ((TextView) details.findViewById(R.id.contact_gender)).getText().toString());
        Friend stored = new FriendDao(app).getFriendByID(bob.id).get(0);
        assertEquals("robert", stored.getFriendDisplayName());
        assertEquals(1, (int) stored.getGender());
        assertEquals("robert", new MessageSessionDB(app).allSessionsOrderById().get(0).getFriendDisplayName());

        ImageView head = details.findViewById(R.id.contact_userhead);
        // Waits for both the picture and its click listener before tapping.
        Host.waitFor("the downloaded avatar", () -> head.getBackground() != null && head.hasOnClickListeners());
        assertTrue(new File(Host.STORAGE, avatar).exists());
        head.performClick();
        Intent large = nextScreen(details);
        ViewHead view = start(ViewHead.class, large);
        assertNotNull(((ImageView) view.findViewById(R.id.image1)).getBackground());
    }
}
