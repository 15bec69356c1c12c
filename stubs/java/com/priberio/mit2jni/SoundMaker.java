/*
 * Part of the decoder's stand-in: makes sound in Mit2JNI's frame and writes it as a 16-bit mono
 * 44100 Hz WAV file: half a second of silence, the frame, half a second of silence.
 * Run: java -cp target/classes com.priberio.mit2jni.SoundMaker ID GROUP TYPE FILE
 */
package com.priberio.mit2jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SoundMaker {

    public static final int SAMPLE_RATE = 44100;

    public static short[] samples(int id, int group, int type) {
        int bit = SAMPLE_RATE / Mit2JNI.BAUD_RATE;
        int silence = SAMPLE_RATE / 2;
        int frame = group << 20 | type << 18 | id;
        short[] wave = new short[silence + Mit2JNI.FRAME_BITS * bit + silence];
        for(int b = 0; b < Mit2JNI.FRAME_BITS; b++) {
            int hz = (frame >> (Mit2JNI.FRAME_BITS - 1 - b) & 1) == 1 ? 2000 : 1000;
            for(int n = 0; n < bit; n++) {
                wave[silence + b * bit + n] = (short) (16000 * Math.sin(2 * Math.PI * hz * n / SAMPLE_RATE));
            }
        }
        return wave;
    }

    public static void main(String[] args) throws IOException {
        short[] wave = samples(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * wave.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * wave.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * wave.length);
        for(short sample : wave) wav.putShort(sample);
        Files.write(Paths.get(args[3]), wav.array());
    }
}
