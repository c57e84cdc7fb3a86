/*
 * Starts the whole app on a GameHost and checks it after loading: every atlas layer has sprites
 * and a GL texture, the sounds have ids, and levels are counted per argument. The second test
 * starts the app twice in one test, so the age stored by the first start decides whether the
 * second shows the dialog.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.NumberPicker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AgeGateDialog;
import unnamed.EngineCore;
import unnamed.GameLevel;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchLoadsEveryAtlasSoundAndLevelCountAndReachesTheMainMenu() {
        GameHost host = new GameHost();
        assertTrue(host.runUntilLoaded(30000));
        // About 300 ms more of frames after loading, before reading the menu state.
        host.run(300);
        EngineCore engine = host.app.engine;
        // Eight atlas layers, 0 to 7, must each hold sprites and have a nonzero GL texture name.
        for (int layer = 0; layer < 8; layer++) {
            assertTrue(engine.atlasCounts[layer] > 0);
            assertNotEquals(0, engine.textureIds[layer]);
        }
        App game = host.game;
        for (int id : new int[] {game.fadeOutSoundId, game.fadeInSoundId, game.clickSoundId, game.loseSoundId, game.winSoundId, game.starSoundId}) {
            // AssetSoundPool numbers loads from 1, so an id above 0 means the sound was loaded.
            assertTrue(id > 0);
        }
        GameLevel level = game.levelManager;
        // Expected count for each argument, -4 included, as the game data gives it.
        assertEquals(2, level.getLevelCount(-4));
        assertEquals(16, level.getLevelCount(0));
        assertEquals(3, level.getLevelCount(1));
        assertEquals(3, level.getLevelCount(2));
        assertEquals(3, level.getLevelCount(3));
        assertEquals(0, game.state);
    }

    @Test
    public void theAgeGateShowsOnTheFirstStartOnlyAndConfirmsOnlyAPickedYear() {
        new GameHost().runUntilLoaded(30000);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate instanceof AgeGateDialog && gate.isShowing());
        Button confirm = gate.findViewById(R.id.confirmAgeButton);
        NumberPicker picker = gate.findViewById(R.id.yearPicker);
        // Confirm starts disabled until a year has been picked.
        assertFalse(confirm.isEnabled());

        int old = picker.getValue();
        picker.setValue(90);
        // NumberPicker.setValue does not call the value-change listener, so the test calls it
        // through the shadow the way a user's scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, 90);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertFalse(gate.isShowing());
        // Picker value 90 is stored as the year 1990 under the age preference.
        assertEquals(1990, EngineCore.instance.getPrefInt("as_core_user_age", -1));

        // Clears the latest dialog, so null after the second start shows that no dialog was
        // opened.
        ShadowDialog.reset();
        new GameHost().runUntilLoaded(30000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
