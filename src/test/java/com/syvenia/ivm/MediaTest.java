/*
 * Tests sending and receiving voice and movie messages against a second phone. On the sending side
 * the test gives the recording known bytes, and the asserts compare the stored message, the frame
 * bob receives and the uploaded file. On the receiving side an incoming message points at an
 * uploaded file, and tapping its row makes the app download it and then play or open it.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.ivm.host.Host;
import com.syvenia.ivm.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice and video messages: the microphone's file and the recorder's answer are the host's. */
public class MediaTest extends AppTest {
    /**
     * One byte array serves as both voice and video content, so any uploaded, downloaded or copied
     * file can be compared with it.
     */
    private static final byte[] SOUND = "sound of a voice".getBytes(StandardCharsets.UTF_8);

    /**
     * Sends a single event at the view's visible centre, with the down time equal to the event
     * time.
     */
    private static void touch(View v, int action) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.centerX(), r.centerY(), 0));
    }

    private ListView rowsOf(ChatActivity chat) {
        return chat.findViewById(R.id.listview);
    }

    private ChatMessage incoming(String id, int type, String body) {
        ChatMessage m = new ChatMessage("1700000000000", id, 0, type, 0, body, null, null, null, null, null, null, null, null);
        new ChatMessageDAO(app).SaveMessage(m);
        return m;
    }

    @Test
    public void heldVoiceIsUploadedAndSentWithItsLength() throws Exception {
        twoPhones();
        ChatActivity chat = chatWith(bobAsFriend());
        // The voice button swaps in the hold-to-record button, which must then be visible.
        chat.findViewById(R.id.voice_send).performClick();
        View record = chat.findViewById(R.id.et_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        touch(record, MotionEvent.ACTION_DOWN);
        // Read with a null instance, as a static field, after ACTION_DOWN so that it names this
        // recording.
        File recorded = new File((String) Host.get(ChatActivity.class, null, "mFileName"));
        Files.write(recorded.toPath(), SOUND);
        // Holding for just over two seconds makes the sent length 2, which appears as 2'' near the
        // end of the frame.
        Thread.sleep(2100);
        touch(record, MotionEvent.ACTION_UP);
        Host.waitFor("the voice message", () -> messagesWith(bob.id).size() == 1);
        ChatMessage sent = messagesWith(bob.id).get(0);
        assertEquals(2, (int) sent.getType());
        assertEquals(recorded.getName(), sent.getVoiceFileName());
        String frame = bob.receive();
        // The frame must carry the voice type and end with the uploaded file's address, a bar, the
        // length and the end marker.
        assertTrue(frame, frame.contains(":voice:") && frame.endsWith("http://media.example/cast/mediamessages/" + recorded.getName() + "|2''|ivmmsgend"));
        assertArrayEquals(SOUND, Peer.media(recorded.getName()));
        assertEquals("[Voice]", onlySession().getLatestMsgBody());
    }

    @Test
    public void voiceIsSentFromStorageOneDirectoryDeep() throws Exception {
        twoPhones();
        // Moves external storage to /sdcard, repeats the held-voice steps and checks only the
        // uploaded bytes.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ChatActivity chat = chatWith(bobAsFriend());
        chat.findViewById(R.id.voice_send).performClick();
        View record = chat.findViewById(R.id.et_record);
        touch(record, MotionEvent.ACTION_DOWN);
        Files.write(Paths.get((String) Host.get(ChatActivity.class, null, "mFileName")), SOUND);
        Thread.sleep(2100);
        touch(record, MotionEvent.ACTION_UP);
        Host.waitFor("the voice message", () -> messagesWith(bob.id).size() == 1);
        assertArrayEquals(SOUND, Peer.media(messagesWith(bob.id).get(0).getVoiceFileName()));
    }

    @Test
    public void tappedVoiceIsDownloadedThenPlayed() throws Exception {
        signIn("alice");
        Friend bob = new Friend("801", 0, "bob", null, 0, 0);
        String name = "801_" + System.nanoTime() + ".mp3";
        Peer.upload(name, SOUND);
        // Stored as received with type 2, and its body is the file's address followed by a bar and
        // a 3-second length.
        incoming("801", 2, "http://media.example/cast/mediamessages/" + name + "|3''");
        File local = new File(Host.STORAGE, name);
        // Registers a 3000 ms length for the local path so that Robolectric's MediaPlayer shadow
        // can prepare and start the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatActivity chat = chatWith(bob);
        View row = rowsOf(chat).getAdapter().getView(0, null, rowsOf(chat));
        row.findViewById(R.id.tv_imgv).performClick();
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) Host.get(HttpConnService.class, HttpConnService.getInstance(), "mHighPool");
        // Waits until the local file has every byte and the pool has no running task, so the
        // download and first play are done before the second tap.
        Host.waitFor("the downloaded voice and its first play", () -> local.length() == SOUND.length && pool.getActiveCount() == 0);
        row.findViewById(R.id.tv_imgv).performClick();
        MediaPlayer player = (MediaPlayer) Host.get(HttpConnService.class, HttpConnService.getInstance(), "mPlayer");
        // The second tap plays the file that is now local, leaving the player STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    private void recordVideo(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        IntentForResult recorder = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), SOUND);
        // Answers the capture request with RESULT_OK and the clip's file Uri.
        shadowOf(screen).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordedVideoIsCopiedUploadedAndSent() throws Exception {
        twoPhones();
        Friend friend = bobAsFriend();
        // Jia and Vedio each start recording from their own button, so both paths are covered.
        recordVideo(start(Jia.class, new Intent().putExtra("friend", friend)), R.id.jia1);
        Host.waitFor("the first movie message", () -> messagesWith(bob.id).size() == 1);
        Thread.sleep(1000); // message ids are the server's time, to the second
        recordVideo(start(Vedio.class, new Intent().putExtra("friend", friend)), R.id.start);
        Host.waitFor("two movie messages", () -> messagesWith(bob.id).size() == 2);
        for (ChatMessage sent : messagesWith(bob.id)) {
            assertEquals(3, (int) sent.getType());
            String name = sent.getTextContent().substring("http://media.example/cast/mediamessages/".length());
            // Sent movie files are named with the sender's user id, an underscore and .mp4.
            assertTrue(name, name.startsWith(me.getUserId() + "_") && name.endsWith(".mp4"));
            assertArrayEquals(SOUND, Files.readAllBytes(new File(Host.STORAGE, name).toPath()));
            assertArrayEquals(SOUND, Peer.media(name));
            // Each pass takes the next frame that bob received.
            assertTrue(bob.receive().contains(":movie:"));
        }
    }

    @Test
    public void videoIsSentFromStorageOneDirectoryDeep() throws Exception {
        twoPhones();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        recordVideo(start(Jia.class, new Intent().putExtra("friend", bobAsFriend())), R.id.jia1);
        Host.waitFor("the movie message", () -> messagesWith(bob.id).size() == 1);
        String name = messagesWith(bob.id).get(0).getTextContent().substring("http://media.example/cast/mediamessages/".length());
        assertArrayEquals(SOUND, Peer.media(name));
    }

    @Test
    public void eachSentVideoOpensItself() throws Exception {
        signIn("alice");
        for (String name : new String[] { "a_1.mp4", "a_2.mp4" }) {
            // name.substring(2, 3) gives msgIDs 1 and 2; msgInOrOut 1 marks both as sent and type
            // 3 as movies.
            new ChatMessageDAO(app).SaveMessage(new ChatMessage(name.substring(2, 3), "803", 1, 3, 0,
                    "http://media.example/cast/mediamessages/" + name, null, null, null, null, null, null, null, null));
            Files.write(new File(Host.STORAGE, name).toPath(), SOUND);
        }
        ChatActivity chat = chatWith(new Friend("803", 0, "bob", null, 0, 0));
        View first = rowsOf(chat).getAdapter().getView(0, null, rowsOf(chat));
        // Building the second row after the first must not change what the first row opens.
        rowsOf(chat).getAdapter().getView(1, null, rowsOf(chat));
        first.findViewById(R.id.tv_chatcontent).performClick();
        // The first row must open a_1.mp4 under /mnt/sdcard, not the later row's file.
        assertEquals("/mnt/sdcard/a_1.mp4", nextScreen(chat).getData().toString());
    }

    @Test
    public void tappedVideoIsDownloadedThenOpenedInThePlayer() throws Exception {
        signIn("alice");
        String name = "802_" + System.nanoTime() + ".mp4";
        Peer.upload(name, SOUND);
        incoming("802", 3, "http://media.example/cast/mediamessages/" + name);
        ChatActivity chat = chatWith(new Friend("802", 0, "bob", null, 0, 0));
        // Tapping an incoming movie downloads it and then starts a viewer with the local file.
        rowsOf(chat).getAdapter().getView(0, null, rowsOf(chat)).findViewById(R.id.tv_chatcontent).performClick();
        Intent player = nextScreen(chat);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals("/mnt/sdcard/" + name, player.getData().toString());
        assertArrayEquals(SOUND, Files.readAllBytes(new File(Host.STORAGE, name).toPath()));
    }
}
