/*
 * Stand-in for the maker's native decoder, a JNI wrapper that no registry serves. It reads a frame
 * of its own, not the real signal: each bit lasts sampleRate / 25 samples, a 1 kHz sine for 0 and
 * a 2 kHz sine for 1; a frame is one unbroken burst of 24 bits, most significant first: group (4
 * bits), type (2 bits), id (18 bits), with silence before and after. SoundMaker writes it.
 */
package com.priberio.mit2jni;

public class Mit2JNI {

    static final int BAUD_RATE = 25;        // bits per second
    static final int FRAME_BITS = 24;       // group, type, id
    static final int LOUD = 1000;           // samples above this are sound
    static final int CROSSINGS_OF_ONE = 120;// per bit: 1 kHz gives 80, 2 kHz gives 160

    private String licence;
    private String head;
    private String rtype;

    public void setLicence(String key) {
        licence = key;
    }

    /**
     * The id of the first burst in the wave that is one frame long, or null; keeps its group and
     * type for getHead and getRtype.
     */
    public String waveToData(short[] wave, int sampleRate) {
        int bit = sampleRate / BAUD_RATE;
        int start = 0;
        while(true) {
            while(start < wave.length && Math.abs(wave[start]) <= LOUD) start++;
            if(start == wave.length) return null;

            // the burst ends where a quarter bit of silence begins
            int end = start;
            for(int i = start; i < wave.length && i - end < bit / 4; i++) {
                if(Math.abs(wave[i]) > LOUD) end = i;
            }
            // a burst cut by the window's edge is shorter than a frame
            if(Math.abs(end + 1 - start - FRAME_BITS * bit) < bit / 8) {
                int frame = 0;
                for(int b = 0; b < FRAME_BITS; b++) {
                    frame = frame << 1 | (crossings(wave, start + b * bit, bit) > CROSSINGS_OF_ONE ? 1 : 0);
                }
                head = String.valueOf(frame >> 20);
                rtype = String.valueOf(frame >> 18 & 3);
                return String.valueOf(frame & 0x3FFFF);
            }
            start = end + 1;
        }
    }

    private static int crossings(short[] wave, int from, int count) {
        int crossings = 0;
        for(int i = from + 1; i < from + count && i < wave.length; i++) {
            if((wave[i - 1] < 0) != (wave[i] < 0)) crossings++;
        }
        return crossings;
    }

    public String getHead() {
        return head;
    }

    public String getRtype() {
        return rtype;
    }
}
