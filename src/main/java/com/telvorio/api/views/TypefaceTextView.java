/*
 * A TextView that, outside the layout editor, reads a typeface name from its XML attributes and
 * applies the font from TypefaceCache using the app's assets. setTypefaceByName does the same at
 * runtime.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.utils.TypefaceCache;

public class TypefaceTextView extends TextView {
	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			// Don't load custom fonts in edit mode.
			return;
		}

		TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
		String typefaceName = typedAttrs.getString(R.styleable.TypefaceTextView_typeface);
		typedAttrs.recycle();

		// Without the attribute, the default TextView typeface stays.
		if (typefaceName != null) {
			setTypefaceByName(typefaceName);
		}
	}

	public void setTypefaceByName(String typefaceName) {
		setTypeface(TypefaceCache.get(getContext().getAssets(), typefaceName));
	}

}
