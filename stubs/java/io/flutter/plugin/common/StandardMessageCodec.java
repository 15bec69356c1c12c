package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's embedding: the codec's name only, as messages go as plain objects.
 */
public class StandardMessageCodec {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
