package com.priberio.mit2globaldemo;

import com.priberio.mit2jni.Microphone;
import com.priberio.rsmit.RSMIT2;
import com.priberio.settings.Static_Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The SDK's example, not part of the test run: under Robolectric, with a sound file as the
 * microphone, launches the SDK, switches to server mode, receives once and prints the answer.
 * The content server must be running at Static_Var's default address.
 * mvn -q test -Dtest=SdkExample -Dsound=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(Microphone.playing(System.getProperty("sound")));
        Mit2GlobalDemo sdk = new RSMIT2(RuntimeEnvironment.getApplication());
        Static_Var.isID = false;
        System.out.println(sdk.receive());
    }
}
