import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: short square-wave tunes made into WAV data and played through
 * javax.microedition.media. Effects play over the music; one music tune plays at a time.
 * A sound the phone cannot play (no sound device, no free line) is skipped without a word.
 * All methods are static; the screens also call them through their audio field.
 */
public class AudioPlayer {
    /** Samples a second of the WAV data. */
    private static final int RATE = 8000;
    /** Frequencies in Hz of the notes 60..71 (middle C up to B); other octaves double or halve. */
    private static final int[] SCALE = {262, 277, 294, 311, 330, 349, 370, 392, 415, 440, 466, 494};
    /**
     * Amplitude of a square wave in 16-bit sample units, so it must stay within -32768..32767.
     * Effects use more than twice the music's amplitude, so they stand out over it.
     */
    private static final int EFFECT_VOLUME = 6000;
    private static final int MUSIC_VOLUME = 2500;

    // Tunes are pairs of a note number (60 = middle C, 0 = rest) and a length in ms.
    private static final int[] KICK = {48, 40};
    private static final int[] BOUNCE = {60, 30};
    private static final int[] TACKLE = {43, 60, 40, 80};
    private static final int[] PICKUP = {72, 60, 76, 60, 79, 90};
    private static final int[] HIT = {38, 90};
    private static final int[] WHISTLE = {96, 150, 0, 60, 96, 400};
    private static final int[] GOAL = {72, 120, 76, 120, 79, 120, 84, 360};
    private static final int[] WIN = {67, 150, 72, 150, 76, 150, 79, 300, 76, 150, 79, 600};
    private static final int[] LOSE = {67, 300, 66, 300, 65, 300, 64, 900};
    private static final int[] MENU = {
        60, 200, 64, 200, 67, 200, 72, 200, 71, 200, 67, 200, 64, 400,
        62, 200, 65, 200, 69, 200, 74, 200, 72, 200, 69, 200, 65, 400};
    private static final int[] MATCH = {
        48, 150, 0, 100, 55, 150, 0, 100, 48, 150, 0, 100, 55, 150, 52, 250,
        45, 150, 0, 100, 52, 150, 0, 100, 43, 150, 0, 100, 50, 150, 55, 250};
    private static final int[] DUEL = {45, 120, 0, 30, 45, 120, 0, 30, 48, 150, 44, 150, 45, 300};

    /** The music now playing, or null. */
    private static Player music;

    public static void playKick() {
        play(KICK, EFFECT_VOLUME, false, false);
    }

    public static void playBounce() {
        play(BOUNCE, EFFECT_VOLUME, false, false);
    }

    public static void playTackle() {
        play(TACKLE, EFFECT_VOLUME, false, false);
    }

    public static void playPickup() {
        play(PICKUP, EFFECT_VOLUME, false, false);
    }

    public static void playHit() {
        play(HIT, EFFECT_VOLUME, false, false);
    }

    public static void playWhistle() {
        play(WHISTLE, EFFECT_VOLUME, false, false);
    }

    public static void playGoal() {
        play(GOAL, EFFECT_VOLUME, false, false);
    }

    /** The end-of-match tune after a win. */
    public static void playWinMusic() {
        play(WIN, MUSIC_VOLUME, true, false);
    }

    /** The end-of-match tune after a loss. */
    public static void playLoseMusic() {
        play(LOSE, MUSIC_VOLUME, true, false);
    }

    public static void playMenuMusic() {
        play(MENU, MUSIC_VOLUME, true, true);
    }

    /** The match music, from kick-off. */
    public static void playMusic() {
        play(MATCH, MUSIC_VOLUME, true, true);
    }

    public static void playDuel() {
        play(DUEL, MUSIC_VOLUME, true, true);
    }

    /** Stops the music. */
    public static synchronized void stop() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void stopMusic() {
        stop();
    }

    /** Stops all sound; effects are too short to need stopping, so this stops the music. */
    public static void stopAll() {
        stop();
    }

    /**
     * Synchronized so that play and stop never change the music field at the same time.
     */
    private static synchronized void play(int[] tune, int volume, boolean isMusic, boolean loop) {
        if (isMusic) {
            // Only music replaces music. Effects are neither kept nor stopped, so several can
            // sound together.
            stop();
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(toWave(tune, volume)), "audio/x-wav");
            if (isMusic) {
                // Kept before start, so a player whose start throws is still closed by the next
                // stop.
                music = player;
            }
            if (loop) {
                // A count of -1 loops until stop closes the player.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // No sound this time.
        }
    }

    /** Makes 16-bit mono WAV data of the tune as square waves. */
    private static byte[] toWave(int[] tune, int volume) {
        int samples = 0;
        for (int i = 1; i < tune.length; i += 2) {
            // This uses the same formula as each note's length below, so the header sizes match
            // the samples written. For example, 40 ms gives 40 * 8000 / 1000 = 320 samples.
            samples += tune[i] * RATE / 1000;
        }
        // The header takes 44 bytes, and each 16-bit sample adds 2 more.
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * samples);
        writeText(out, "RIFF");
        // The RIFF size leaves out its own 8 bytes ("RIFF" and this field), which leaves 36 header
        // bytes plus the data.
        writeInt(out, 36 + 2 * samples, 4);
        writeText(out, "WAVEfmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);            // PCM
        writeInt(out, 1, 2);            // mono
        writeInt(out, RATE, 4);
        writeInt(out, RATE * 2, 4);     // bytes a second
        writeInt(out, 2, 2);            // bytes a sample
        writeInt(out, 16, 2);           // bits a sample
        writeText(out, "data");
        writeInt(out, 2 * samples, 4);
        for (int i = 0; i < tune.length; i += 2) {
            int length = tune[i + 1] * RATE / 1000;
            int frequency = tune[i] == 0 ? 0 : frequency(tune[i]);
            for (int s = 0; s < length; s++) {
                // The wave is high in even half periods and low in odd ones.
                int half = s * 2 * frequency / RATE;
                writeInt(out, frequency == 0 ? 0 : half % 2 == 0 ? volume : -volume, 2);
            }
        }
        return out.toByteArray();
    }

    private static int frequency(int note) {
        int octave = note / 12 - 5;
        // Note 48 is one octave down: 262 >> 1 = 131 Hz. Note 96 is three octaves up: 262 << 3 =
        // 2096 Hz.
        return octave >= 0 ? SCALE[note % 12] << octave : SCALE[note % 12] >> -octave;
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is written as one byte, so tags must be ASCII.
            out.write(text.charAt(i));
        }
    }

    /** Writes the low bytes of value, least significant first. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // write keeps the low 8 bits, so negative samples come out in two's complement.
            out.write(value >> (8 * i));
        }
    }
}
