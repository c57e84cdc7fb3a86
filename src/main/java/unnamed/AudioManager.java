/*
 * Wraps a single SoundPool with at most eight streams for game sounds. load turns an asset name
 * into a pool id. play fires one-shot streams, while start keeps each looping stream's id in
 * loopStreams so stop and setVolume can reach it later. Volumes are stored per sound id and
 * applied to both channels.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

/** Sound effects on a SoundPool: ids are the pool's sound ids; volumes are 0..100. */
public class AudioManager {
    public Context context;
    public SoundPool pool;
    /**
     * Maps a sound id to the stream of its running loop, one loop per sound.
     */
    public HashMap<Integer, Integer> loopStreams = new HashMap<>();
    public HashMap<Integer, Float> volumes = new HashMap<>();

    public AudioManager(Context context) {
        this.context = context;
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attributes).build();
    }

    /** Returns the sound id, or 0 when the file cannot be read. */
    public int load(String name) {
        try (AssetFileDescriptor file = context.getAssets().openFd(EngineCore.resolveAssetName(name))) {
            // The pool loads the sound in the background, so playing it right after load may make
            // no sound.
            return pool.load(file, 1);
        } catch (IOException e) {
            EngineCore.logError("Audio", "can not load " + name);
            return 0;
        }
    }

    public float volume(int id) {
        Float volume = volumes.get(id);
        // Sounds with no volume set play at full volume.
        return volume == null ? 1.0F : volume;
    }

    /** Plays the sound in a loop until stop. */
    public void start(int id) {
        // Stopping first keeps one loop per id; otherwise the old stream would play on with no
        // stored id left to stop it.
        stop(id);
        // Loop -1 repeats until stopped, at priority 1 and normal rate.
        loopStreams.put(id, pool.play(id, volume(id), volume(id), 1, -1, 1.0F));
    }

    public void stop(int id) {
        Integer stream = loopStreams.remove(id);
        if (stream != null) {
            pool.stop(stream);
        }
    }

    /** Plays the sound once. */
    public void play(int id) {
        pool.play(id, volume(id), volume(id), 1, 0, 1.0F);
    }

    public void setVolume(int id, int percent) {
        // For example 50 becomes 0.5; a running loop changes at once, and other sounds use it on
        // their next play.
        volumes.put(id, percent / 100.0F);
        Integer stream = loopStreams.get(id);
        if (stream != null) {
            pool.setVolume(stream, volume(id), volume(id));
        }
    }

    public void pauseAll() {
        // autoPause pauses every active stream, loops and one-shots alike, and autoResume restarts
        // what it paused.
        pool.autoPause();
    }

    public void resumeAll() {
        pool.autoResume();
    }
}
