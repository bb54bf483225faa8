/*
 * Stand-in for Nokia's sound API (com.nokia.mid.sound), which no package registry serves.
 * It is a device: this plain replacement holds only what SoundManager calls and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public byte[] data;
    public int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Empty here, whereas Nokia's Sound starts playback and honours loops.
     */
    public void play(int loops) {
    }
}
