/*
 * Supplies keyboard settings from stored preferences: the meta-key flag is read straight from
 * Prefs, and each text size scales a dimension resource by a stored factor where 50 leaves it
 * unchanged.
 */
package com.lorderix.se.kb.component.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.annotation.Keep;

import com.lorderix.se.R;

import unnamed.Prefs;
import unnamed.StateUpdate;

@Keep
public class KbDynamicKbConfig extends ContextWrapper implements StateUpdate {

    final Resources res;

    public KbDynamicKbConfig(Context base) {
        super(base);

        res = base.getResources();
    }

    @Override
    public boolean metaKeyAfterEnter() {
        // false is passed as the default.
        return Prefs.getBoolean("KMKAE", false);
    }

    @Override
    public float mainTextSize() {
        // The float cast before multiplying avoids integer truncation: a 30px dimension with
        // stored 75 gives 30 * 75 / 50 = 45.0, stored 25 gives 15.0, and 0 gives 0.
        int original = res.getDimensionPixelSize(R.dimen.key_text_size);
        int current = Prefs.getInt("KKMTF", 50);

        // A stored value of 50 keeps the original size
        return ((float) original) * current / 50.0F;
    }

    @Override
    public float altTextSize() {
        // Same 50-based scaling as mainTextSize, with its own stored factor and base dimension.
        int original = res.getDimensionPixelSize(R.dimen.key_alt_text_size);
        int current = Prefs.getInt("KKATF", 50);

        return ((float) original) * current / 50.0F;
    }

    @Override
    public float specialTextSize() {
        int original = res.getDimensionPixelSize(R.dimen.key_special_text_size);
        int current = Prefs.getInt("KKSTF", 50);

        return ((float) original) * current / 50.0F;
    }

    @Override
    public float emojiTextSize() {
        int original = res.getDimensionPixelSize(R.dimen.key_emoji_text_size);
        int current = Prefs.getInt("KKETF", 50);

        return ((float) original) * current / 50.0F;
    }
}
