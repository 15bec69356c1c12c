/*
 * Stand-in for Flutter's embedding: the view is the messenger between the app and the Dart side.
 * Messages go as plain objects. send and listen are the Dart side's part.
 */
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {

    public final Map<String, BasicMessageChannel.MessageHandler<Object>> messageHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    /** Hands message to the handler set for channel. */
    public void send(String channel, Object message) {
        messageHandlers.get(channel).onMessage(message, reply -> { });
    }

    /** Opens the event stream of channel; each event goes to listener. */
    public void listen(String channel, EventChannel.EventSink listener) {
        streamHandlers.get(channel).onListen(null, listener);
    }
}
