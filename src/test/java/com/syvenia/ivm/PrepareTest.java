/*
 * Checks where the Prepare start screen leads. A device the backend doesn't know goes to Registe,
 * carrying the user id the backend issued for its ANDROID_ID. A registered device stores its user
 * from the backend, fills MyProfile and opens MainIvm. A user already stored locally opens MainIvm
 * at once.
 */
package com.syvenia.ivm;

import android.content.Intent;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PrepareTest extends AppTest {
    @Test
    public void newDeviceGoesToRegistrationWithItsNewId() throws Exception {
        Intent next = nextScreen(start(Prepare.class, new Intent()));
        assertEquals(Registe.class.getName(), next.getComponent().getClassName());
        String id = next.getStringExtra("userid");
        // The id handed to Registe must equal the one the backend returns for this device's
        // ANDROID_ID.
        assertEquals(id, Peer.backend("getuid", "Deviceuuid", deviceId()).getHeaderField("Userid"));
    }

    @Test
    public void knownDeviceStoresItsUserAndOpensMain() throws Exception {
        Peer me = Peer.register(deviceId(), "alice");
        Intent next = nextScreen(start(Prepare.class, new Intent()));
        assertEquals(MainIvm.class.getName(), next.getComponent().getClassName());
        User stored = new UserDao(app).getUser().get(0);
        assertEquals(me.id, stored.getUserId());
        assertEquals("alice", stored.getDisplayName());
        assertEquals(me.id, MyProfile.getInstance().user.getUserId());
    }

    @Test
    public void storedUserOpensMainAtOnce() throws Exception {
        User u = new User();
        u.setUserId("42");
        new UserDao(app).insert(u);
        Prepare prepare = start(Prepare.class, new Intent());
        // The next activity is read straight after start with no waiting, so a stored user is
        // routed without any backend round trip.
        assertEquals(MainIvm.class.getName(), org.robolectric.Shadows.shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
        assertEquals("42", MyProfile.getInstance().user.getUserId());
    }

    private String deviceId() {
        return android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
