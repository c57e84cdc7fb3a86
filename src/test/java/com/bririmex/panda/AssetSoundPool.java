/*
 * Replaces SoundPool's load from a file descriptor with a counter, so each asset sound load gets
 * the next id from 1 and no audio is read.
 */
package com.bririmex.panda;

import android.media.SoundPool;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's sound device: Robolectric loads no sound from an asset's file descriptor, so this
 * gives each such load a sound id as the device would.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
    /**
     * Held per shadow, so each SoundPool numbers its own sounds from 1.
     */
    private int lastId;

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        return ++lastId;
    }
}
