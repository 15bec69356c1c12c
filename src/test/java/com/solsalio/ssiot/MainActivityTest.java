/*
 * Robolectric tests of MainActivity's ID polling as the Dart side sees it, through the stub
 * FlutterView. Before each test the microphone loops id 1234, the activity is set up, and every ID
 * on the event channel is collected into ids. The tests send an interval in seconds on the
 * controller channel, with 0 to stop, and then run the main looper so that posted IDs reach the
 * list.
 */
package com.solsalio.ssiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priberio.mit2jni.Microphone;
import com.priberio.mit2jni.SoundMaker;

import io.flutter.view.FlutterView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;
    private FlutterView dart;
    private final List<Object> ids = new CopyOnWriteArrayList<>();

    @Before
    public void launch() {
        ShadowAudioRecord.setSource(new Microphone(SoundMaker.samples(1234, 1, 0)));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        dart = app.get().getFlutterView();
        dart.listen("samples.flutter.io/test", ids::add);
    }

    /** Runs the main looper, where the poll posts each ID, until count IDs came or millis passed. */
    private void runUntil(int count, long millis) throws InterruptedException {
        // The loop ends on whichever comes first; a timeout returns quietly and leaves the outcome
        // to the assertions.
        for(long end = System.currentTimeMillis() + millis; ids.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anIntervalListensAndSendsEachIdThatManySecondsApart() throws Exception {
        dart.send("wtmg.scm/controller", 1);
        runUntil(1, 5000);
        long first = System.currentTimeMillis();
        runUntil(2, 5000);
        // 900 ms is just under the 1 s interval between the two IDs.
        assertTrue(System.currentTimeMillis() - first >= 900);
        assertEquals(List.of("1234", "1234"), ids);
        dart.send("wtmg.scm/controller", 0);
    }

    @Test
    public void aNewIntervalWhileListeningReplacesThePoll() throws Exception {
        // A 60 s interval gives only one ID within these waits, so the second and third must come
        // from the new 1 s poll.
        dart.send("wtmg.scm/controller", 60);
        runUntil(1, 5000);
        dart.send("wtmg.scm/controller", 1);
        runUntil(3, 5000);
        // Half a second more must bring no fourth ID, so the replaced 60 s poll adds nothing.
        runUntil(4, 500);
        assertEquals(3, ids.size());
        dart.send("wtmg.scm/controller", 0);
    }

    @Test
    public void destroyingTheActivityStopsListening() throws Exception {
        dart.send("wtmg.scm/controller", 1);
        runUntil(1, 5000);
        // At a 1 s interval, 2.5 s would bring another ID if polling had gone on after destroy.
        app.pause().stop().destroy();
        runUntil(2, 2500);
        assertEquals(1, ids.size());
    }

    @Test
    public void zeroStopsListening() throws Exception {
        CountDownLatch listening = new CountDownLatch(1);
        // This source fills nothing and only signals that it was read, showing that the recorder
        // is listening without giving an ID to decode.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                listening.countDown();
                return sizeInShorts;
            }
        });
        dart.send("wtmg.scm/controller", 1);
        listening.await(5, TimeUnit.SECONDS);
        dart.send("wtmg.scm/controller", 0);
        // With a real sound back, 1.5 s would bring 1234 if listening had gone on after 0.
        ShadowAudioRecord.setSource(new Microphone(SoundMaker.samples(1234, 1, 0)));
        runUntil(1, 1500);
        assertTrue(ids.isEmpty());
    }
}
