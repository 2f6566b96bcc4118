/*
 * Covers picture messages, from the Jia screen's gallery and camera buttons to upload, the relay
 * frame and display in chat rows and the image screens. Jia's outgoing intents are answered with
 * Robolectric's receiveResult, and pictureArrives then checks what the friend, the media host and
 * local storage hold. Native graphics mode gives the test Bitmaps with real pixels, so pictures
 * can be compressed, decoded and measured. Downloads happen in the background, so the tests poll
 * with Host.waitFor before asserting.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.Friend;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets compress, decode and getWidth work on real pixel data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTest {
    /**
     * Builds a solid red size-by-size square. ScrollTest also uses it, with different sizes to
     * tell its pictures apart.
     */
    static Bitmap picture(int size) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    /** Waits for the picture message and checks what the friend, the backend and the phone hold. */
    private ChatMessage pictureArrives() throws Exception {
        Host.waitFor("the picture message", () -> messagesWith(bob.id).size() == 1);
        ChatMessage sent = messagesWith(bob.id).get(0);
        String small = sent.getSmallImageFileName();
        // The large name comes from the small one by swapping the suffix, so
        // mediamsg_<me>_<n>_small.png becomes mediamsg_<me>_<n>_large.png.
        String large = small.replace("_small.png", "_large.png");
        assertTrue(small, small.startsWith("mediamsg_" + me.getUserId() + "_"));
        String frame = bob.receive();
        // The frame has the pic type and ends with the small file's URL on the media host rather
        // than with image data.
        assertTrue(frame, frame.contains(":pic:") && frame.endsWith("http://media.example/cast/mediamessages/" + small + "|ivmmsgend"));
        // Both sizes must have been uploaded, while only the large file is checked in local
        // storage.
        assertNotNull(Peer.media(small));
        assertNotNull(Peer.media(large));
        assertTrue(new File(Host.STORAGE, large).exists());
        // The session shows the "[Image]" placeholder as its latest body.
        assertEquals("[Image]", onlySession().getLatestMsgBody());
        return sent;
    }

    @Test
    public void galleryPictureIsCroppedSavedUploadedAndSent() throws Exception {
        twoPhones();
        Jia jia = start(Jia.class, new Intent().putExtra("friend", bobAsFriend()));
        // The jia3 button asks for a picture with ACTION_GET_CONTENT.
        jia.findViewById(R.id.jia3).performClick();
        IntentForResult gallery = shadowOf(jia).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Answers with a content Uri, after which the screen must ask for a crop.
        shadowOf(jia).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(jia).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries a 400-pixel bitmap in the "data" extra, and handling it closes
        // the screen.
        shadowOf(jia).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(400)));
        assertTrue(jia.isFinishing());
        pictureArrives();
    }

    @Test
    public void cameraPictureIsShrunkSavedUploadedAndSent() throws Exception {
        twoPhones();
        Jia jia = start(Jia.class, new Intent().putExtra("friend", bobAsFriend()));
        jia.findViewById(R.id.jia2).performClick();
        IntentForResult camera = shadowOf(jia).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera answer carries no data, so the picture is read from faceImage.jpg in storage.
        // The test writes a 1000-pixel JPEG there before answering.
        try (FileOutputStream out = new FileOutputStream(new File(Host.STORAGE, "faceImage.jpg"))) {
            picture(1000).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(jia).receiveResult(camera.intent, Activity.RESULT_OK, null);
        pictureArrives();
    }

    @Test
    public void cameraWithoutStorageLeavesTheScreenOpen() throws Exception {
        signIn("alice");
        // With storage removed, the camera result is handled without closing the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Jia jia = start(Jia.class, new Intent().putExtra("friend", new Friend("9", 0, "bob", null, 0, 0)));
        jia.findViewById(R.id.jia2).performClick();
        shadowOf(jia).receiveResult(shadowOf(jia).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(jia.isFinishing());
    }

    @Test
    public void reusedChatRowsShowOnlyTheirOwnMessage() throws Exception {
        signIn("alice");
        // This picture exists locally, while the absent one exists only on the media host, so
        // showing it starts a download.
        File small = new File(Host.STORAGE, "mediamsg_9_1_small.png");
        try (FileOutputStream out = new FileOutputStream(small)) {
            picture(40).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String absent = "mediamsg_9_" + System.nanoTime() + "_small.png";
        Peer.upload(absent, java.nio.file.Files.readAllBytes(small.toPath()));
        List<ChatMessage> messages = new ArrayList<>();
        // The fourth argument is 1 for picture messages, whose body is a URL, and 0 for the text
        // message.
        messages.add(new ChatMessage("1", "9", 0, 1, 0, "http://media.example/cast/mediamessages/" + small.getName(), null, null, null, null, null, null, null, null));
        messages.add(new ChatMessage("2", "9", 0, 0, 0, "hello", null, null, null, null, null, null, null, null));
        messages.add(new ChatMessage("3", "9", 0, 1, 0, "http://media.example/cast/mediamessages/" + absent, null, null, null, null, null, null, null, null));
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("friend", new Friend("9", 0, "bob", null, 0, 0)));
        ChatMsgViewAdapter rows = new ChatMsgViewAdapter(chat, messages);
        // One view is built for the picture row and then reused for the text row. Clicking the
        // text afterwards must start no activity, so the picture's click handling has not stayed
        // on the row.
        View row = rows.getView(0, null, null);
        rows.getView(1, row, null);
        TextView content = row.findViewById(R.id.tv_chatcontent);
        content.performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());

        // Reuses the row for the absent picture, which starts its download, then hands it back to
        // the text message.
        rows.getView(2, row, null);
        rows.getView(1, row, null);
        Host.waitFor("the downloaded picture", () -> new File(Host.STORAGE, absent).length() > 0);
        // The file is written before the download finishes, so a short sleep and a main-looper run
        // let any late update reach the row.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The late download must not put the picture back on the reused row: it must show only
        // "hello" with no left drawable.
        assertEquals("hello", content.getText().toString());
        assertNull(content.getCompoundDrawables()[0]);
    }

    @Test
    public void largePictureIsShownAndDownloadedWhenAbsent() throws Exception {
        signIn("alice");
        File large = new File(Host.STORAGE, "mediamsg_9_1_large.png");
        try (FileOutputStream out = new FileOutputStream(large)) {
            picture(200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Image shows a large picture that is already in local storage.
        Image shown = start(Image.class, new Intent().putExtra("image", large.getName()));
        assertNotNull(((ImageView) shown.findViewById(R.id.image)).getBackground());

        Peer.upload("mediamsg_9_2_large.png", java.nio.file.Files.readAllBytes(large.toPath()));
        // Image1 is given a file that exists only on the media host; it downloads the file, keeps
        // it locally and then shows it.
        Image1 fetched = start(Image1.class, new Intent().putExtra("image", "mediamsg_9_2_large.png"));
        Host.waitFor("the downloaded picture", () -> ((ImageView) fetched.findViewById(R.id.image1)).getBackground() != null);
        assertTrue(new File(Host.STORAGE, "mediamsg_9_2_large.png").exists());
    }
}
