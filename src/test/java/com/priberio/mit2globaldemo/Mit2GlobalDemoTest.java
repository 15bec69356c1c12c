/*
 * Robolectric tests of the SDK's receive. Each test launches the SDK through RSMIT2 with the
 * application context, feeds the shadow recorder a sound from SoundMaker, and checks the map that
 * receive returns. Static_Var keeps the mode flags in static fields that every test shares, so
 * launch puts back ID mode and turns off the package check before each one.
 */
package com.priberio.mit2globaldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;

import com.priberio.mit2jni.Microphone;
import com.priberio.mit2jni.SoundMaker;
import com.priberio.rsmit.RSMIT2;
import com.priberio.settings.Static_Var;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class Mit2GlobalDemoTest {

    @Before
    public void launch() {
        Static_Var.isID = true;
        Static_Var.isPackageNameCheck = false;
    }

    /**
     * Every later AudioRecord read gets these samples, looped by Microphone, so the next receive
     * decodes this id, group and type.
     */
    private static void play(int id, int group, int type) {
        ShadowAudioRecord.setSource(new Microphone(SoundMaker.samples(id, group, type)));
    }

    @Test
    public void idModeGivesIdGroupAndTypeWithType0AsType3() {
        Mit2GlobalDemo sdk = new RSMIT2(RuntimeEnvironment.getApplication());
        play(201234, 9, 0);
        HashMap<String, String> got = sdk.receive();
        assertEquals("201234", got.get("id"));
        assertEquals("9", got.get("group"));
        assertEquals("3", got.get("type"));

        play(77, 15, 2);
        assertEquals("2", sdk.receive().get("type"));
    }

    @Test
    public void guardsRefuseAnUnlaunchedSdkAndAnotherAppsId() {
        // Earlier launches leave isWork true, so it is cleared here to make the bare, unlaunched
        // SDK fail its launch check.
        Static_Var.isWork = false;
        assertEquals("Error in initLaunch", new Mit2GlobalDemo().receive().get("errorMessage"));

        Mit2GlobalDemo sdk = new RSMIT2(RuntimeEnvironment.getApplication());
        Static_Var.isPackageNameCheck = true;
        // An empty appID fails the check just as a foreign one does, because checkPackageName is
        // true whenever appID differs from the package name.
        Static_Var.appID = "";
        assertEquals("Error in PackageName", sdk.receive().get("errorMessage"));
        Static_Var.appID = "com.other.app";
        assertEquals("Error in PackageName", sdk.receive().get("errorMessage"));

        // This matches the Robolectric application's package name, so the check passes and
        // decoding goes ahead.
        Static_Var.appID = "com.solsalio.ssiot";
        play(42, 1, 1);
        assertEquals("42", sdk.receive().get("id"));
    }

    @Test
    public void timeoutGivesNullWhenNothingIsDecoded() {
        Mit2GlobalDemo sdk = new RSMIT2(RuntimeEnvironment.getApplication());
        // A 1 ms timeout counted from now leaves receive no time to decode, so it gives null.
        sdk.timeout = 1;
        sdk.lastJobTime = System.currentTimeMillis();
        assertNull(sdk.receive());
    }

    @Test
    public void interruptEndsARunningReceiveAndCloseAndReleaseMakesANewRecorder() throws Exception {
        Mit2GlobalDemo sdk = new RSMIT2(RuntimeEnvironment.getApplication());
        // receive runs on another thread, and the loop waits until it has the shared static
        // recorder recording before interrupting it.
        CompletableFuture<HashMap<String, String>> running = CompletableFuture.supplyAsync(sdk::receive);
        while(Mit2GlobalDemo.recordUnit.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(10);
        sdk.interruptReceive();
        assertNull(running.get());

        // The static recorder is dropped to null, so the next receive must build a new one to
        // decode id 3.
        sdk.closeAndRelease();
        assertNull(Mit2GlobalDemo.recordUnit);
        play(3, 2, 1);
        assertEquals("3", sdk.receive().get("id"));
    }
}
