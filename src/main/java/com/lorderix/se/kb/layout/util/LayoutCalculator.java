package com.lorderix.se.kb.layout.util;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorderix.se.BlueMath;

import java.io.Serializable;
import java.lang.reflect.Type;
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
    public final EmojiGroup[] emojiCategories;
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

        List<EmojiSpec> specs = BlueMath.gson.fromJson(
                AssetFiles.read(BlueMath.appContext, "components/emoji-list.json").toString(),
                new EmojiSpecListType().getType());
        emojiCategories = EmojiGroup.load().toArray(new EmojiGroup[0]);
        emojiLayouts = new KeyRowLayout[emojiCategories.length];
        for (int g = 0; g < emojiCategories.length; g++) {
            List<String> subGroups = Arrays.asList(emojiCategories[g].getChildren());
            List<Key> keys = new ArrayList<>();
            for (EmojiSpec spec : specs) {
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
    private static Key emojiKey(EmojiSpec spec) {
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

    public static class EmojiGroup implements Serializable {
        private static final String TAG = "EmojiGroup";

        @SerializedName("name")
        String name;
        @SerializedName("children")
        private String[] children;

        /**
         * An unreadable asset or a null parse result throws IllegalStateException. An empty list
         * is returned as is.
         */
        public static List<EmojiGroup> load() {
            final StringBuilder builder = AssetFiles.read(BlueMath.appContext, "components/emoji-groups.json");
            if (builder != null) {
                // The anonymous subclass keeps the generic element type at runtime.
                Type listType = new TypeToken<List<EmojiGroup>>() {}.getType();
                List<EmojiGroup> groups = BlueMath.gson.fromJson(
                        builder.toString(), listType);
                if (groups != null) {
                    return groups;
                }
            }

            throw new IllegalStateException("Failed to load emoji from assets folder");
        }

        public EmojiGroup() {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns the stored array itself, so changes by the caller affect this group.
         */
        public String[] getChildren() {
            return children;
        }

        public void setChildren(String[] children) {
            this.children = children;
        }
    }

    /**
     * One emoji entry. Variants are entries of the same type, so they can nest.
     */
    static class EmojiSpec implements Serializable {
        @SerializedName("char")
        String glyph;
        @SerializedName("name")
        String name;
        @SerializedName("category")
        private String category;
        @SerializedName("group")
        String group;
        @SerializedName("subgroup")
        String subGroup;
        /**
         * The JSON key "codes" fills a single String, not a list.
         */
        @SerializedName("codes")
        private String code;

        @SerializedName("variants")
        List<EmojiSpec> variants;

        public EmojiSpec() { }

        /**
         * Creates the variants list on first use. The same spec added twice is stored twice.
         */
        public void addChild(EmojiSpec sub){
            if(variants == null){
                variants = new ArrayList<>();
            }
            variants.add(sub);
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getGlyph() {
            return glyph;
        }

        public void setGlyph(String glyph) {
            this.glyph = glyph;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubGroup() {
            return subGroup;
        }

        public void setSubGroup(String subGroup) {
            this.subGroup = subGroup;
        }

        /**
         * May be null when no variants were loaded, added or set.
         */
        public List<EmojiSpec> getVariants() {
            return variants;
        }

        public void setVariants(List<EmojiSpec> variants) {
            this.variants = variants;
        }
    }

    /**
     * The subclass captures List<EmojiSpec> so the element type survives erasure for
     * Gson.
     */
    static class EmojiSpecListType extends TypeToken<List<EmojiSpec>> {
        public EmojiSpecListType() { super(); }
    }
}
