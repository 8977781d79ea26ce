package com.lorderix.se.kb.layout.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One emoji entry. Variants are entries of the same type, so they can nest.
 */
class KeyboardLayouts$EmojiSpec implements Serializable {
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
        List<KeyboardLayouts$EmojiSpec> variants;

        public KeyboardLayouts$EmojiSpec() { }

        /**
         * Creates the variants list on first use. The same spec added twice is stored twice.
         */
        public void addChild(KeyboardLayouts$EmojiSpec sub){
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
        public List<KeyboardLayouts$EmojiSpec> getVariants() {
            return variants;
        }

        public void setVariants(List<KeyboardLayouts$EmojiSpec> variants) {
            this.variants = variants;
        }
    }
