/*
 * Connects a Flutter app to an RSMIT2 receiver: Dart sends commands over a message channel, and
 * each received result's "id" goes back over an event channel. A nonzero command builds a fresh
 * RSMIT2 and a one-thread executor, replacing any running loop; zero stops it. The loop receives,
 * posts the id on the UI thread, then sleeps mInterval seconds, reading the shared fields rsmit2,
 * mEventSink and mInterval.
 */
package com.solsalio.ssiot;

import android.os.Bundle;

import com.priberio.rsmit.RSMIT2;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FlutterActivity {
  private RSMIT2 rsmit2;
  private ScheduledThreadPoolExecutor executor;
  private EventChannel.EventSink mEventSink;
  /**
   * Read by the loop before every sleep, so 15 seconds applies until a nonzero command replaces
   * it.
   */
  private int mInterval = 15;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);

    new BasicMessageChannel<>(getFlutterView(), "wtmg.scm/controller", StandardMessageCodec.INSTANCE)
            .setMessageHandler((o, reply) -> {
              // 0 stops listening, any other value is the polling interval in seconds
              int v = Integer.valueOf(String.valueOf(o));
              if(v == 0) StopSound();
              else{
                mInterval = v;
                StartSound(v);
              }
            });

    StartListen();

  }

  private void StartListen() {
    new EventChannel(getFlutterView(), "samples.flutter.io/test").setStreamHandler(
            new EventChannel.StreamHandler() {

              @Override
              public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Stored so the background loop can emit results after the Dart side starts
                // listening.
                mEventSink = eventSink;
              }

              @Override
              public void onCancel(Object o) {

              }
            }
    );
  }

  private class Sound implements Runnable {

    @Override
    public void run() {
      while(true) {
        HashMap<String, String> decode = rsmit2.receive();
        // An interrupted receive gives null: this poll was stopped or replaced, so it ends.
        if(decode == null) return;
        rsmit2.interruptReceive();

        // Flutter channel calls must run on the main thread, so the result is posted there instead
        // of sent from the executor thread.
        runOnUiThread(() -> mEventSink.success(decode.get("id")));
        try {
          Thread.sleep(mInterval * 1000L);
        } catch (InterruptedException e) {
          // shutdownNow interrupts the sleep of a stopped or replaced poll.
          return;
        }
      }
    }
  }

  private void StartSound(int second){
    rsmit2 = new RSMIT2(getApplicationContext());
    if(executor != null) {
      executor.shutdownNow();
      executor=null;
    }
    // A zero delay starts the loop at once; repetition comes from the loop itself.
    executor = new ScheduledThreadPoolExecutor(1);
    executor.schedule(new Sound(), 0, TimeUnit.SECONDS);

  }

  private void StopSound(){
    if(rsmit2 != null) {
      rsmit2.interruptReceive();
      rsmit2 = null;

      // StartSound sets rsmit2 and executor together, so a non-null rsmit2 means an executor
      // exists.
      executor.shutdownNow();
      executor = null;
    }
  }

  @Override
  protected void onDestroy() {
    // Ends the background loop so it does not outlive the activity.
    StopSound();
    super.onDestroy();
  }

}
