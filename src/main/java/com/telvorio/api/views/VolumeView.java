/*
 * Shows a volume level as blocks inflated into this layout, filled from the last child backwards.
 * Full blocks are opaque, the next block is partly transparent by the fractional remainder, and
 * the rest are invisible. Each call to init appends five more blocks.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telvorio.api.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VolumeView extends LinearLayout {
	float volume = 0;
	
	public VolumeView(Context context) {
		super(context);
		init(context);
	}

	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int blockCount = 5;
		for (int i = 0; i < blockCount; i++) {
			inflater.inflate(R.layout.view_volume_block, this, true);
		}
	}
	
	public void setVolume(float volume) {
		int blockCount = getChildCount();
		volume = volume * 100;
		float volPerBlock = 100 / (float) blockCount;
		// With volume 0.5 and 5 blocks: 50 / 20 = 2.5, so two blocks are opaque, the third has
		// alpha 0.5 and two are invisible.
		float darkBlocksFloat = volume / volPerBlock;
		int darkBlocks = (int) darkBlocksFloat;
		float lastBlockVol = Math.min(darkBlocksFloat - darkBlocks, 1);
		for (int i = 0; i < blockCount; i++) {
			View v = getChildAt(blockCount - i - 1);
			if (i < darkBlocks) {
				v.setVisibility(View.VISIBLE);
				v.setAlpha(1);
			} else if (i == darkBlocks) {
				v.setVisibility(View.VISIBLE);
				v.setAlpha(lastBlockVol);
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}
	}
}
