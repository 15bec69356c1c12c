/*
 * Feeds a fixed sample array to Robolectric's AudioRecord shadow as the microphone, looping it so
 * that every read is filled however long the recorder listens. playing loads the array from a WAV
 * file.
 */
package com.priberio.mit2jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone under Robolectric: plays a sound over and over, as a broadcast would.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final short[] sound;
    private int position;

    public Microphone(short[] sound) {
        this.sound = sound;
    }

    /** The samples of a WAV file that SoundMaker wrote. */
    public static Microphone playing(String wavFile) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wavFile))).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 44-byte header that SoundMaker writes before the samples.
        wav.position(44);
        short[] sound = new short[wav.remaining() / 2];
        wav.asShortBuffer().get(sound);
        return new Microphone(sound);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for(int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = sound[position];
            // Wraps to the start so reads never run out: a 3-sample sound read 5 at a time gives
            // indexes 0,1,2,0,1, and the next read resumes at 2.
            position = (position + 1) % sound.length;
        }
        return sizeInShorts;
    }
}
