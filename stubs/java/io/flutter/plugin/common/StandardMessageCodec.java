/*
 * Stand-in for Flutter's embedding: the codec's name only, as messages go as plain objects.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
