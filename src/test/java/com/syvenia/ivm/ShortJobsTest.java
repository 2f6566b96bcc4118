/*
 * Covers two small jobs. In the first, the Movie tab's shake button opens ShakeActivity. In the
 * second, RequestSingle fetches this app's own user from the server and broadcasts it as
 * GetUserInfoFinished. For that, a Peer is registered whose device name is the app's uid, so the
 * backend holds a user for this install.
 */
package com.syvenia.ivm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syvenia.ivm.host.Peer;
import com.syvenia.requestManager.RequestSingle;
import com.syvenia.requestManager.RequestTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ShortJobsTest extends AppTest {
    @Test
    public void movieTabShakeOpensTheShakeScreen() throws Exception {
        Movie movie = start(Movie.class, new Intent());
        movie.btn_shake(null);
        Intent shake = shadowOf(movie).getNextStartedActivity();
        assertEquals(ShakeActivity.class.getName(), shake.getComponent().getClassName());
        // ShakeActivity has no code of its own, so starting it is checked only for not finishing
        // at once.
        assertFalse(start(ShakeActivity.class, shake).isFinishing());
    }

    @Test
    public void requestSingleBroadcastsTheUserOfThisApp() throws Exception {
        // RequestSingle is given its context through MyProfile before anything else runs.
        MyProfile.getInstance().myContext = app;
        RequestSingle.getInstance().addDownloadTask(new RequestTask());
        RequestSingle requests = start(RequestSingle.class, new Intent());
        int uid = app.getPackageManager().getApplicationInfo(app.getPackageName(), 1).uid;
        // The app's uid becomes the peer's device name, so the user the server finds for this app
        // is me.
        Peer me = Peer.register(String.valueOf(uid), "rsuser" + System.nanoTime());
        List<Intent> finished = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("GetUserInfoFinished"));
        requests.GetUserInfoFromServer();
        // Idling the looper delivers the broadcast before the receiver's list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, finished.size());
        assertEquals(me.id, finished.get(0).getStringExtra("Userid"));
        assertEquals(me.name, finished.get(0).getStringExtra("Displayname"));
        // The singleton's own call must broadcast too, giving a second intent with the same user.
        RequestSingle.getInstance().GetUserInfoFromServer();
        ShadowLooper.idleMainLooper();
        assertEquals(2, finished.size());
        assertEquals(me.id, finished.get(1).getStringExtra("Userid"));
    }
}
