/*
 * Loads named sound clips from bundled resource banks into a table and plays them by name through
 * the com.nokia.mid.sound Sound class. Each bank starts with an entry count, followed for each
 * entry by a 20-byte name, a length and that many data bytes. The tone bank stores its data as hex
 * text, which is decoded before use. play adds the loaded bank's extension to the name, while
 * playTone passes the stored value unchanged to a MIDP tone player.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public class SoundManager {

    public boolean enabled;
    public boolean loopEnabled;
    public boolean muted;
    public Hashtable sounds;
    private boolean useWav;

    // Decodes a text of uppercase hex digit pairs into bytes.
    private byte[] decodeHex(byte[] data) {
        String text = new String(data);
        byte[] result = new byte[text.length() / 2];
        int pos = 0;

        while (true) {
            if (pos >= text.length()) {
                return result;
            }

            // The low nibble comes from the second character and the high nibble from the first;
            // digits subtract 48 and letters subtract 65 and add 10, so "3F" gives 3*16 + 15 = 63.
            int value = text.charAt(pos + 1);
            if (value >= 48 && value <= 57) {
                value -= 48;
            } else {
                value = value - 65 + 10;
            }

            if (text.charAt(pos) >= 48 && text.charAt(pos) <= 57) {
                value += (text.charAt(pos) - 48) * 16;
            } else {
                value += (text.charAt(pos) - 65 + 10) * 16;
            }

            result[pos / 2] = (byte) value;
            pos += 2;
        }
    }

    /**
     * Returns true only when at least one entry loads. An entry that throws is skipped, its error
     * is kept in MainApp.lastError, and the loop goes on reading from wherever the stream stopped.
     */
    private boolean loadSounds(String path, int format) {
        int count = 0;
        byte[] data = null;
        int loaded = 0;
        byte[] nameBytes = new byte[20];
        boolean result;
        DataInputStream in;
        // A break from this block means the stream opened and the count was read. Falling out of
        // the try means that step failed, so the stream is closed and false is returned.
        opened:
        {
            in = null;
            try {
                in = new DataInputStream(this.getClass().getResourceAsStream(path));
                count = in.readInt();
                loaded = 0;
                result = false;
                break opened;
            } catch (Exception e) {
            }

            try {
                in.close();
            } catch (Exception e) {
            }
            return false;
        }

        int index = 0;

        while (true) {
            if (index >= count) {
                if (loaded > 0) {
                    result = true;
                }
                break;
            }

            try {
                int read = 0;

                // A single read may return fewer bytes than asked for, so this loops until all 20
                // name bytes have been collected; the same holds for the data loop below.
                do {
                    read += in.read(nameBytes, read, 20 - read);
                } while (read < 20);

                read = in.readInt();
                data = new byte[read];

                int offset = 0;

                do {
                    offset += in.read(data, offset, read - offset);
                } while (offset < read);

                // Format 1 marks the hex-text tone bank, which is turned into raw bytes before the
                // Sound is built; the trimmed name becomes the key.
                this.sounds.put((new String(nameBytes)).trim(),
                        new Sound(format == 1 ? this.decodeHex(data) : data, format));
                ++loaded;
            } catch (Exception e) {
                MainApp.lastError = e.toString();
            }

            ++index;
        }

        try {
            in.close();
        } catch (Exception e) {
        }
        return result;
    }

    public SoundManager() {
        this.enabled = true;
        this.sounds = new Hashtable();
        this.loopEnabled = true;
        this.useWav = false;
        this.muted = false;
        // useWav is true only when at least one entry from wav.res loads; play then looks for
        // ".wav" names, otherwise the ".ton" names of the tone bank ton.res, loaded in its place.
        this.useWav = this.loadSounds("wav.res", 5);
        if (!this.useWav) {
            this.loadSounds("ton.res", 1);
        }
    }

    public void play(String name, boolean flag) {
        if (this.enabled) {
            try {
                Sound sound = (Sound) this.sounds.
                        get((new StringBuffer()).append(name).append(this.useWav ? ".wav" : ".ton").toString());
                // A name missing from the table gives null, and the exception from that is
                // swallowed, so nothing plays; the flag is not used.
                sound.play(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays the tone sequence registered under the name through the device's tone player. The flag
     * is ignored; a missing name or player, or a refused sequence, stays silent.
     */
    public void playTone(String name, boolean flag) {
        if (this.enabled) {
            try {
                Player player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                player.realize();
                ToneControl tones = (ToneControl) player.getControl("ToneControl");
                tones.setSequence((byte[]) this.sounds.get(name));
                player.start();
            } catch (Exception e) {
            }
        }
    }

}
