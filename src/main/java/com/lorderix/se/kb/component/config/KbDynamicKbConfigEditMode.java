/*
 * Gives the same settings as the preference-backed config but fixed: text sizes are the unscaled
 * dimension resources and metaKeyAfterEnter is always false, so nothing here reads stored
 * preferences.
 */
package com.lorderix.se.kb.component.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.annotation.Keep;

import com.lorderix.se.R;

import unnamed.StateUpdate;

@Keep
public class KbDynamicKbConfigEditMode extends ContextWrapper implements StateUpdate {

    final Resources res;

    public KbDynamicKbConfigEditMode(Context base) {
        super(base);

        res = base.getResources();
    }

    @Override
    public boolean metaKeyAfterEnter() {
        return false;
    }

    @Override
    public float altTextSize() {
        // The int pixel size widens to float, matching what KbDynamicKbConfig returns when its
        // stored factor is 50.
        return res.getDimensionPixelSize(R.dimen.key_alt_text_size);
    }

    @Override
    public float mainTextSize() {
        return res.getDimensionPixelSize(R.dimen.key_text_size);
    }

    @Override
    public float specialTextSize() {
        return res.getDimensionPixelSize(R.dimen.key_special_text_size);
    }

    @Override
    public float emojiTextSize() {
        return res.getDimensionPixelSize(R.dimen.key_emoji_text_size);
    }
}
