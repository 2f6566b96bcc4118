/*
 * Exercises the settings screen, both as a tab of MainIvm and on its own. It covers the profile
 * refreshed from the server, renaming through a dialog, choosing a gender in SetGender, and
 * setting an avatar through the gallery and crop intents. Each result is checked on screen, in the
 * local UserDao row and on the server. Intents started for a result are answered by hand through
 * the shadow activity. Server-side changes are polled with Host.waitFor because they arrive
 * asynchronously.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real bitmaps for the cropped picture and for the avatar background drawn
 * from it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest extends AppTest {
    private Setting setting;

    private String shown(int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    private JSONObject serverProfile(String id) throws Exception {
        // Reads the profile the server holds, as the JSON body of the getuserprofile action keyed
        // by the Userid header.
        return new JSONObject(new String(Peer.backend("getuserprofile", "Userid", id).getInputStream().readAllBytes()));
    }

    private Setting settingsTab(MainIvm main) {
        ((RadioButton) main.findViewById(R.id.radio_button3)).setChecked(true);
        return (Setting) main.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void showsTheProfileRefreshedFromTheServerAndExits() throws Exception {
        User me = signIn("alice");
        // The server's name, alicia, differs from the signed-in name alice, so the text awaited
        // below can only come from the refresh.
        Peer.saveProfile(me.getUserId(), "alicia", 2);
        MainIvm main = start(MainIvm.class, new Intent());
        setting = settingsTab(main);
        // The user id is shown at once, without waiting for the server.
        assertEquals(me.getUserId(), shown(R.id.tv_1));
        Host.waitFor("the refreshed profile", () -> shown(R.id.tv_2).equals("alicia"));
        assertEquals(app.getString(R.string.female), shown(R.id.tv_3));
        // The refreshed gender 2 is also written to the local user row, not just shown.
        assertEquals(2, (int) new UserDao(app).getUser().get(0).getGender());
        setting.exit_settings(null);
        // Exit in the settings finishes the main screen too, not only the tab.
        assertTrue(main.isFinishing());
    }

    @Test
    public void nameAndGenderAreSavedLocallyAndOnTheServer() throws Exception {
        User me = signIn("alice");
        setting = start(Setting.class, new Intent());
        ((View) setting.findViewById(R.id.tv_2).getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.newDispalyname);
        name.setText("abc");
        dialog.findViewById(R.id.logindialog_loginButton).performClick();
        // A three-letter name is refused with the atlfc toast, and the same dialog then takes a
        // second try.
        assertEquals(app.getString(R.string.atlfc), ShadowToast.getTextOfLatestToast());
        name.setText("alice2");
        dialog.findViewById(R.id.logindialog_loginButton).performClick();
        // Idling lets the accepted name reach the screen before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("alice2", shown(R.id.tv_2));
        assertEquals("alice2", new UserDao(app).getUser().get(0).getDisplayName());
        Host.waitFor("the name on the server", () -> serverProfile(me.getUserId()).getString("name").equals("alice2"));

        ((View) setting.findViewById(R.id.tv_3).getParent()).performClick();
        Intent gender = shadowOf(setting).getNextStartedActivity();
        SetGender chooser = start(SetGender.class, gender);
        ListView choices = chooser.findViewById(R.id.genderListview);
        // List position 1 is the choice that is stored as gender 2 and shown as female.
        choices.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        // Choosing closes SetGender, and its result reaches Setting once the looper has idled.
        assertTrue(chooser.isFinishing());
        assertEquals(app.getString(R.string.female), shown(R.id.tv_3));
        assertEquals(2, (int) new UserDao(app).getUser().get(0).getGender());
        Host.waitFor("the gender on the server", () -> serverProfile(me.getUserId()).getInt("gender") == 2);
        ((View) setting.findViewById(R.id.tv_2).getParent()).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newDispalyname)).setText("alice3");
        // Two renames follow without waiting. The server must end with the later one, and the
        // gender check after it shows that a rename keeps the gender saved earlier.
        dialog.findViewById(R.id.logindialog_loginButton).performClick();
        ((View) setting.findViewById(R.id.tv_2).getParent()).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newDispalyname)).setText("alice4");
        dialog.findViewById(R.id.logindialog_loginButton).performClick();
        Host.waitFor("the second new name on the server", () -> serverProfile(me.getUserId()).getString("name").equals("alice4"));
        assertEquals(2, serverProfile(me.getUserId()).getInt("gender"));
    }

    @Test
    public void avatarFromGalleryIsCroppedSavedAndUploaded() throws Exception {
        User me = signIn("alice");
        setting = start(Setting.class, new Intent());
        setting.findViewById(R.id.add_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult gallery = shadowOf(setting).getNextStartedActivityForResult();
        // The gallery reply carries a content URI, and the screen is then expected to ask for a
        // crop of it.
        shadowOf(setting).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        IntentForResult crop = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop reply holds the bitmap in the "data" extra, here a 320-pixel picture from
        // PictureTest.
        shadowOf(setting).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", PictureTest.picture(320)));
        // The avatar file is named from the user id and is looked for both in Host.STORAGE and on
        // the media server.
        String avatar = "profilepic_" + me.getUserId() + "_small.png";
        assertTrue(new File(Host.STORAGE, avatar).exists());
        assertNotNull(((ImageView) setting.findViewById(R.id.add_pic)).getBackground());
        Host.waitFor("the uploaded avatar", () -> Peer.media(avatar) != null);
    }

    @Test
    public void photoWithoutStorageLeavesTheAvatar() throws Exception {
        signIn("alice");
        setting = start(Setting.class, new Intent());
        // Storage is removed after the screen has started, so only the camera path finds it
        // missing.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        setting.findViewById(R.id.add_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult camera = shadowOf(setting).getNextStartedActivityForResult();
        // The camera reply carries no data, and the screen must still not finish.
        shadowOf(setting).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertFalse(setting.isFinishing());
    }
}
