/*
 * Builds a theme from an interview's brand logo URL and primary color and applies it to a view
 * tree or an activity, loading the logo with Picasso straight into an ImageView instead of through
 * a bitmap.
 */
package com.telvorio.api.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.squareup.picasso.Picasso;

public class CustomThemeWithPicasso extends CustomTheme {

	/**
	 * Returns null when the interview or its brand is missing, so both applyCustomTheme overloads
	 * then do nothing; logo and color may still be null individually.
	 */
	private static CustomThemeWithPicasso getCustomTheme(Interview interview) {
		if (interview != null && interview.brand != null) {
			String logoUrl = interview.brand.logo;
			Integer color = interview.brand.primaryColor;
			return new CustomThemeWithPicasso(logoUrl, color);
		} else {
			return null;
		}
	}

	/**
	 * @param rootView The root of the layout
	 * @param interview The interview json object
	 * @param withLogo If false, the brand color is not applied.
	 */
	public static void applyCustomTheme(View rootView, Interview interview, boolean withLogo) {
		CustomThemeWithPicasso theme = getCustomTheme(interview);
		if (theme != null) {
			// Clearing the inherited color before applyTheme is how withLogo=false keeps the brand
			// color off the view tree.
			if (!withLogo) {
				theme.mColor = null;
			}
			theme.applyTheme(rootView);
		}
	}

	public static void applyCustomTheme(Activity activity, Interview interview, boolean withLogo) {
		CustomThemeWithPicasso theme = getCustomTheme(interview);
		if (theme != null) {
			theme.mThemeProgressBar = withLogo;
			theme.mThemeButtons = withLogo;
			theme.applyTheme(activity);
		}
	}

	public CustomThemeWithPicasso(String logoPath, Integer color) {
		super(logoPath, color);
	}

	@Override
	protected synchronized void loadLogoIntoBitmap(Context c) {
		// Every call throws, so this theme loads its logo only through loadLogo.
		throw new RuntimeException("Cannot load into bitmap this should be overridden by loadLogo");
	}

	@Override
	protected void loadLogo(final ImageView imageView ) {
		Picasso.with(imageView.getContext())
		.load(mLogoPath)
		.into(imageView);
	}

	@Override
	protected boolean isLogoPureWhite() {
		return false;
	}

	@Override
	protected boolean isAbleLoadLogoEarly() {
		return false;
	}
}
