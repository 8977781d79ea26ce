package com.lorderix.se.kb.layout.util;

import com.lorderix.se.BlueMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.AssetFiles;
import unnamed.ExecutorHolder;
import unnamed.KbState;
import unnamed.Key;
import unnamed.KeyRowLayout;
import unnamed.KeyboardCategory;
import unnamed.KeyboardConfig;
import unnamed.ManagerHolder;
import unnamed.RecentHistory;

/**
 * The keyboard's pages: the layouts of assets/layouts, the recent histories (loaded in the
 * background) and one page per emoji group. The EMOJI page is the group at categoryIndex.
 */
public class LayoutCalculator {
    public final KeyboardCategory[] categories = KeyboardCategory.values();
    public final KeyboardLayouts$EmojiGroup[] emojiCategories;
    public final HashMap<String, ManagerHolder> holders = new HashMap<>();
    private final KeyRowLayout[] emojiLayouts;

    public LayoutCalculator(KeyboardConfig config) {
        holders.put(KeyboardCategory.ALPHA_NUMERIC.key(), new ManagerHolder(load("layouts/alpha_numeric.json")));
        holders.put(KeyboardCategory.GREEK.key(), new ManagerHolder(load("layouts/greek.json")));
        RecentHistory math = new RecentHistory(RecentHistory.Mode.MATH);
        RecentHistory emoji = new RecentHistory(RecentHistory.Mode.EMOJI);
        holders.put(KeyboardCategory.RECENT_MATH.key(), new ManagerHolder(math));
        holders.put(KeyboardCategory.RECENT_EMOJI.key(), new ManagerHolder(emoji));
        ExecutorHolder.executor().execute(math.data);
        ExecutorHolder.executor().execute(emoji.data);

        List<KeyboardLayouts$EmojiSpec> specs = BlueMath.gson.fromJson(
                AssetFiles.read(BlueMath.appContext, "components/emoji-list.json").toString(),
                new KeyboardLayouts$1().getType());
        emojiCategories = KeyboardLayouts$EmojiGroup.load().toArray(new KeyboardLayouts$EmojiGroup[0]);
        emojiLayouts = new KeyRowLayout[emojiCategories.length];
        for (int g = 0; g < emojiCategories.length; g++) {
            List<String> subGroups = Arrays.asList(emojiCategories[g].getChildren());
            List<Key> keys = new ArrayList<>();
            for (KeyboardLayouts$EmojiSpec spec : specs) {
                if (subGroups.contains(spec.subGroup)) {
                    keys.add(emojiKey(spec));
                }
            }
            List<Key[]> rows = new ArrayList<>();
            rows.add(KeyRowLayout.navigationRow());
            for (int i = 0; i < keys.size(); i += config.rowCount) {
                rows.add(keys.subList(i, Math.min(keys.size(), i + config.rowCount)).toArray(new Key[0]));
            }
            emojiLayouts[g] = new KeyRowLayout(rows.toArray(new Key[0][]));
        }
        holders.put(KeyboardCategory.EMOJI.key(), new ManagerHolder(emojiLayouts[0]));
    }

    private static KeyRowLayout load(String asset) {
        return new KeyRowLayout(BlueMath.gson.fromJson(
                AssetFiles.read(BlueMath.appContext, asset).toString(), Key[][].class));
    }

    /** An emoji types its glyph; its variants are its alternatives. */
    private static Key emojiKey(KeyboardLayouts$EmojiSpec spec) {
        Key key = new Key(spec.glyph, 0, 0);
        key.value = spec.glyph;
        if (spec.variants != null) {
            key.alternatives = new Key[spec.variants.size()];
            for (int i = 0; i < key.alternatives.length; i++) {
                key.alternatives[i] = emojiKey(spec.variants.get(i));
            }
        }
        return key;
    }

    /** The page for the state; the EMOJI page starts at the first group when it is entered. */
    public KeyRowLayout layoutFor(KbState state) {
        KeyRowLayout layout;
        if (state.category == KeyboardCategory.EMOJI) {
            if (!state.emojiMode) {
                state.emojiMode = true;
                state.categoryIndex = 0;
            }
            layout = emojiLayouts[state.categoryIndex];
        } else {
            state.emojiMode = false;
            layout = holders.get(state.category.key()).manager;
        }
        layout.state = state;
        return layout;
    }

    public void addRecentEmoji(Key key) {
        ((RecentHistory) holders.get(KeyboardCategory.RECENT_EMOJI.key()).manager).add(key);
    }

    public void addRecentMath(Key key) {
        ((RecentHistory) holders.get(KeyboardCategory.RECENT_MATH.key()).manager).add(key);
    }
}
