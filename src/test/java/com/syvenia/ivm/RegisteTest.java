/*
 * Covers the Registe screen. open() gets an id from the backend for the device's ANDROID_ID and
 * passes it as the userid extra. A valid name is stored on the server and locally, fills MyProfile
 * and leads to MainIvm. A name that is too short or a failed request stores nothing.
 */
package com.syvenia.ivm;

import android.content.Intent;
import android.widget.EditText;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisteTest extends AppTest {
    /**
     * Gets the same id for this device that Prepare would pass on, so registration is accepted by
     * the backend.
     */
    private Registe open() throws Exception {
        String device = android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String id = Peer.backend("getuid", "Deviceuuid", device).getHeaderField("Userid");
        return start(Registe.class, new Intent().putExtra("userid", id));
    }

    @Test
    public void nameIsSavedOnServerAndLocallyThenMainOpens() throws Exception {
        Registe registe = open();
        ((EditText) registe.findViewById(R.id.reg_name)).setText("alice");
        registe.findViewById(R.id.register_btn).performClick();
        assertEquals(MainIvm.class.getName(), nextScreen(registe).getComponent().getClassName());
        User stored = new UserDao(app).getUser().get(0);
        assertEquals(registe.userid, stored.getUserId());
        assertEquals("alice", stored.getDisplayName());
        assertEquals(registe.userid, MyProfile.getInstance().user.getUserId());
        String device = android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The backend now returns the chosen name as the Displayname header for this device.
        assertEquals("alice", Peer.backend("getuid", "Deviceuuid", device).getHeaderField("Displayname"));
    }

    @Test
    public void shortNameIsRefusedAndBackExits() throws Exception {
        Registe registe = open();
        ((EditText) registe.findViewById(R.id.reg_name)).setText("al");
        registe.findViewById(R.id.register_btn).performClick();
        assertEquals(app.getString(R.string.atlfc), ShadowToast.getTextOfLatestToast());
        assertTrue(new UserDao(app).getUser().isEmpty());
        registe.findViewById(R.id.reg_back_btn).performClick();
        assertTrue(registe.isFinishing());
    }

    @Test
    public void failedRegistrationIsReported() throws Exception {
        // No userid extra is given, so the registration request fails.
        Registe registe = start(Registe.class, new Intent());
        ((EditText) registe.findViewById(R.id.reg_name)).setText("alice");
        registe.findViewById(R.id.register_btn).performClick();
        // Polls because the failure toast appears only after the request has come back.
        Host.waitFor("the failure toast", () -> app.getString(R.string.registefail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new UserDao(app).getUser().isEmpty());
    }
}
