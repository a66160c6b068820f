/*
 * Parses a JSON array of terms-and-conditions sections into a list with Gson. Each section has a
 * header and a list of subtopics, and each subtopic has a header and a list of description
 * strings. The nested classes are read-only holders that Gson fills by reflection, and get reads
 * the whole stream in one call.
 */
package com.jalvera.game.client.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.List;

public class TermConditionsProvider {

    private static final Gson GSON = new Gson();

    public static class TermsAndCondition {
        private final String header;
        /**
         * The JSON key is the lowercase "subtopics", not the field name.
         */
        @SerializedName("subtopics")
        private final List<SubTopic> subTopics;

        TermsAndCondition(String header, List<SubTopic> subTopics) {
            this.header = header;
            this.subTopics = subTopics;
        }

        public String getHeader() {
            return header;
        }

        public List<SubTopic> getSubTopics() {
            return subTopics;
        }
    }

    public static class SubTopic {
        private final String header;
        private final List<String> desc;

        SubTopic(String header, List<String> desc) {
            this.header = header;
            this.desc = desc;
        }

        public String getHeader() {
            return header;
        }

        public List<String> getDesc() {
            return desc;
        }
    }

    public static List<TermsAndCondition> get(Reader reader) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TermsAndCondition objects instead of generic maps.
        return GSON.fromJson(reader, new TypeToken<List<TermsAndCondition>>(){}.getType());
    }
}
