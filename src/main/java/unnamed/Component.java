/*
 * Each track adds itself to the engine's musicTracks on construction, even when loading fails, so
 * the engine can pause and resume all tracks with its activity. playing records whether the track
 * should sound: play and stop set it even with no player. onPause and onResume use it to halt and
 * restart only the tracks meant to be playing.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/** A music track from the assets on a MediaPlayer; it pauses and resumes with the engine. */
public class Component {
    public MediaPlayer player = null;
    public boolean playing = false;

    public Component(String file, boolean playOnce) {
        try (AssetFileDescriptor descriptor = EngineCore.instance.getActivity().getAssets().openFd(file)) {
            MediaPlayer media = new MediaPlayer();
            media.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            media.setLooping(!playOnce);
            // prepare blocks until the file is ready, so play can start at once.
            media.prepare();
            player = media;
        } catch (Exception e) {
            EngineCore.logError("Music", "can not load " + file);
        }
        EngineCore.instance.musicTracks.add(this);
    }

    public void play() {
        // A second play does not restart a track that is already playing.
        if (!playing && player != null) {
            player.start();
        }
        playing = true;
    }

    public void stop() {
        if (playing && player != null) {
            player.pause();
            // Stop also rewinds, so the next play starts from the beginning; a pause alone would
            // resume where it left off.
            player.seekTo(0);
        }
        playing = false;
    }

    /** 0..100 */
    public void setVolume(int percent) {
        if (player != null) {
            player.setVolume(percent / 100.0F, percent / 100.0F);
        }
    }

    public void onPause() {
        if (playing && player != null) {
            player.pause();
        }
    }

    public void onResume() {
        if (playing && player != null) {
            player.start();
        }
    }
}
