package com.lorderix.se.kb.layout.util;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lorderix.se.BlueMath;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import unnamed.AssetFiles;

public class KeyboardLayouts$EmojiGroup implements Serializable {
        private static final String TAG = "KeyboardLayouts$EmojiGroup";

        @SerializedName("name")
        String name;
        @SerializedName("children")
        private String[] children;

        /**
         * An unreadable asset or a null parse result throws IllegalStateException. An empty list
         * is returned as is.
         */
        public static List<KeyboardLayouts$EmojiGroup> load() {
            final StringBuilder builder = AssetFiles.read(BlueMath.appContext, "components/emoji-groups.json");
            if (builder != null) {
                // The anonymous subclass keeps the generic element type at runtime.
                Type listType = new TypeToken<List<KeyboardLayouts$EmojiGroup>>() {}.getType();
                List<KeyboardLayouts$EmojiGroup> groups = (List<KeyboardLayouts$EmojiGroup>) BlueMath.gson.fromJson(
                        builder.toString(), TypeToken.get(listType));
                if (groups != null) {
                    return groups;
                }
            }

            throw new IllegalStateException("Failed to load emoji from assets folder");
        }

        public KeyboardLayouts$EmojiGroup() {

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
