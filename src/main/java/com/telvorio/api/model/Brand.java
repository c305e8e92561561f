/*
 * Builds a brand from a JSON object by walking its keys and copying the five known ones into
 * public fields, and writes them back through serializeToJson. Colour strings go through
 * Utils.parseColor. Any key whose handling throws IllegalArgumentException is logged and skipped,
 * while later keys are still read.
 */
package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Brand extends JSONifiable
{
	private static final String TAG = "Brand";

	/** {@value} */
	private static final String KEY_LOGO = "logo";

	/** {@value} */
	private static final String KEY_LOCAL_LOGO = "localLogo";

	/** {@value} */
	private static final String KEY_SLOGAN = "slogan";

	/** {@value} */
	private static final String KEY_PRIMARY_COLOR = "primaryColor";

	/** {@value} */
	private static final String KEY_SECONDARY_COLOR = "secondaryColor";

	public String logo = null;
	public String localLogo = null;
	public String slogan = null;
	public Integer primaryColor = null;
	public Integer secondaryColor = null;

	public Brand(JSONObject brandJson)
	{
		// A null object leaves every field null instead of failing.
		if (brandJson != null)
		{
			Iterator<String> iter = brandJson.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				try
				{
					if (key.equals(KEY_LOGO))
						logo = brandJson.optString(key);
					else if (key.equals(KEY_LOCAL_LOGO))
						localLogo = brandJson.optString(key);
					else if (key.equals(KEY_SLOGAN))
						slogan = brandJson.optString(key);
					else if (key.equals(KEY_PRIMARY_COLOR))
						primaryColor = Utils.parseColor(brandJson.optString(key));
					else if (key.equals(KEY_SECONDARY_COLOR))
						secondaryColor = Utils.parseColor(brandJson.optString(key));
					else if (Log.doK)
						Log.i(TAG, "Unhandled json key: " + key);
				}
				catch (IllegalArgumentException e)
				{
					// Only the failing key is lost: its field keeps its earlier value and the loop
					// goes on.
					if (Log.isE)
						Log.e(TAG, "Error parsing json: " + e.getMessage());
				}
			}
		}
	}

	/*************************************
	 * JSON
	 *************************************/

	@Override
	protected void serializeToJson(JSONObject json, boolean forNetwork) throws JSONException
	{
		// The org.json put method removes the key when given a null value, so unset fields are
		// simply left out of the output.
		json.put(KEY_SECONDARY_COLOR, secondaryColor);
		json.put(KEY_LOGO, logo);
		json.put(KEY_LOCAL_LOGO, localLogo);
		json.put(KEY_SLOGAN, slogan);
		json.put(KEY_PRIMARY_COLOR, primaryColor);
	}
}
