/*
 * Models a video record parsed from JSON, with a typed kind and nested download-link objects.
 * Static blocks build each class's key map once, and a custom parser turns the type string into
 * the Type enum. getBestVideoUrl hands the stream link and the mp4 link to a utility that chooses
 * between them.
 */
package com.telvorio.api.model;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends JSONifiable {

    private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

	/**
	 * Reads the raw string at key and passes it to Type.Parse, so an unknown type raises
	 * ParseException during parseAllKeys.
	 */
	private static final JsonObjectParser<Type> typeParser = new JsonObjectParser<Type>() {
		@Override
		public Type parseObject(Object object, JSONObject json, String key) throws ParseException {
			return Type.Parse(json.optString(key));
		}
	};

    static {
        generateJsonVariables(Video.class, jsonKeys, null);
	    // Must follow generateJsonVariables, because the type entry is looked up in the map that
	    // call has just filled.
	    jsonKeys.get("type").setJsonParser(typeParser);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

	public static enum Type {

		INVALID, QUESTION, SCENARIO, ON_DEMAND, LIVE;

		private static final String TYPE_INVALID = "invalid";
		private static final String TYPE_QUESTION = "question";
		private static final String TYPE_SCENARIO = "scenario";
		private static final String TYPE_ON_DEMAND = "on-demand";
		private static final String TYPE_LIVE = "live";

		/**
		 * Parse passed-in string type into a Type reference
		 *
		 * @param type Type string
		 * @return Matching Type enum value, or INVALID
		 * @throws ParseException No match for type
		 */
		public static Type Parse(String type) throws ParseException {
			// Tries enum constant names first, so "ON_DEMAND" parses directly; lowercase wire
			// forms such as "on-demand" fail valueOf and are matched in the catch block.
			try {
				return Type.valueOf(type);
			}
			catch (IllegalArgumentException e) {

				if (type == null || type.equals(TYPE_INVALID)) {
					return INVALID;
				} else if (type.equals(TYPE_QUESTION)) {
					return QUESTION;
				} else if (type.equals(TYPE_SCENARIO)) {
					return SCENARIO;
				} else if (type.equals(TYPE_ON_DEMAND)) {
					return ON_DEMAND;
				} else if (type.equals(TYPE_LIVE)) {
					return LIVE;
				} else {
					throw new ParseException("Unhandled type: " + type);
				}
			}
		}

		/**
		 * INVALID falls through to its constant name "INVALID", which Parse accepts through
		 * valueOf, so each value round-trips through Parse.
		 */
		@Override
		public String toString() {

            if (this == QUESTION) {
                return TYPE_QUESTION;
            } else if (this == SCENARIO) {
                return TYPE_SCENARIO;
            } else if (this == ON_DEMAND) {
                return TYPE_ON_DEMAND;
            } else if (this == LIVE) {
                return TYPE_LIVE;
            }

			return super.toString();
		}
	}

    /**
     * Holds the mp4 download link; its own key map, built once, lets parseAllKeys fill mp4 from
     * the nested JSON.
     */
    public static class DownloadUrls extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        @Override
	    protected Map<String, JsonKey> getJsonKeyArray() {
	        return jsonKeys;
	    }

        public String mp4;

        static {
            generateJsonVariables(DownloadUrls.class, jsonKeys, null, null);
        }

        public DownloadUrls(JSONObject json) {
            parseAllKeys(json);
        }
    }

    /**
     * Has the same shape as DownloadUrls but is kept as a separate type with its own key map.
     */
    public static class DownloadHeadUrls extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        @Override
	    protected Map<String, JsonKey> getJsonKeyArray() {
	        return jsonKeys;
	    }

        public String mp4;

        static {
            generateJsonVariables(DownloadHeadUrls.class, jsonKeys, null, null);
        }

        public DownloadHeadUrls(JSONObject json) {
            parseAllKeys(json);
        }
    }

	public String id = null;
	public Type type = null;
	public String name = null;
	public String transcript = null;
	public String thumbnailUrl = null;
	public String hlsUrl = null;
	public DownloadUrls downloadUrls = null;
	public DownloadHeadUrls downloadHeadUrls = null;

    public Video(JSONObject json) {
        parseAllKeys(json);
    }

    public String getBestVideoUrl() {
        // Passes null for the mp4 link when downloadUrls was absent, leaving the choice to
        // Utils.getCorrectVideoUrl.
        return Utils.getCorrectVideoUrl(hlsUrl, (downloadUrls != null) ? downloadUrls.mp4 : null);
    }

    @Override
    protected void serializeToJson(JSONObject json, boolean withLinksOrShouldIncludeIgnores) throws JSONException, IllegalAccessException {

        // Writes only the generated variables through serializeJsonVariables and does not call
        // super.serializeToJson.
        serializeJsonVariables(json, withLinksOrShouldIncludeIgnores);
    }

	@Override
	public String getLogTag() {
		return "Video";
	}
}
