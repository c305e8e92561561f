/*
 * Carries the consent texts and flags for accepting terms, plus an array of nested CustomTerms
 * entries. Each of the two classes builds its own key and link maps once in a static block, and
 * each constructor fills its public fields through parseAllKeys.
 */
package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Terms extends JSONifiable {

	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

	static {
		generateJsonVariables(Terms.class, jsonKeys, jsonLinks, null);
	}

	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}

	@Override
	protected Map<String, JsonKey> getJsonLinkArray() {
		return jsonLinks;
	}

    /**
     * Keeps separate static maps, so its enable and text fields stay out of the outer class's key
     * set and the outer fields stay out of its own.
     */
    public static class CustomTerms extends JSONifiable {

        private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
        private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

        static {
            generateJsonVariables(Terms.CustomTerms.class, jsonKeys, jsonLinks, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        @Override
        protected Map<String, JsonKey> getJsonLinkArray() {
            return jsonLinks;
        }

        public boolean enable;
        public String text;

        public CustomTerms(JSONObject json) {
            parseAllKeys(json);
        }
    }

	public String termsDeclinedText;

    public boolean explicitAgreementRequired;
    public String gdprTermsText;
    public String baseTermsText;
    public CustomTerms[] customTerms;
    public String euDataSubject;

	public Terms(JSONObject json) {
		parseAllKeys(json);
	}

	@Override
	public String getLogTag() {
		return "Terms";
	}
}
