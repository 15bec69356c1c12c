/*
 * Stand-in for Flutter's embedding: a named channel for messages from the Dart side.
 */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class BasicMessageChannel<T> {

    private final FlutterView messenger;
    private final String name;

    /**
     * Flutter's channel encodes messages with the codec; this stub ignores it.
     */
    public BasicMessageChannel(FlutterView messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.messageHandlers.put(name, (MessageHandler<Object>) handler);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
