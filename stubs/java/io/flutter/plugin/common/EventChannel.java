/*
 * Stand-in for Flutter's embedding: a named stream of events to the Dart side.
 */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class EventChannel {

    private final FlutterView messenger;
    private final String name;

    public EventChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this one only success.
     */
    public interface EventSink {
        void success(Object event);
    }
}
