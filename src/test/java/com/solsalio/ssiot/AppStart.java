package com.solsalio.ssiot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.priberio.mit2jni.Microphone;

import io.flutter.view.FlutterView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The app's start, not part of the test run: launches MainActivity under Robolectric with a sound
 * file as the microphone and plays the Dart side: listens for IDs, sends the interval, prints each
 * ID as it arrives, then sends 0.
 * mvn -q test -Dtest=AppStart -Dsound=FILE -Dinterval=SECONDS -Dids=COUNT
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(Microphone.playing(System.getProperty("sound")));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solsalio.ssiot");
        FlutterView dart = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getFlutterView();

        long start = System.currentTimeMillis();
        AtomicInteger received = new AtomicInteger();
        dart.listen("samples.flutter.io/test", id -> {
            received.incrementAndGet();
            System.out.printf("%5.1f s  ID %s%n", (System.currentTimeMillis() - start) / 1000.0, id);
        });
        dart.send("wtmg.scm/controller", Integer.getInteger("interval", 5));
        while(received.get() < Integer.getInteger("ids", 3)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        dart.send("wtmg.scm/controller", 0);
        System.out.println("stopped");
    }
}
