/*
 * Recolors an inflated view tree with a brand color and loads a brand logo into it. applyTheme
 * walks the tree depth-first from a root view. On its first call it checks the whole subtree for a
 * logo view, and if one exists it decodes the logo before any child is visited. That decode also
 * records whether the logo is effectively white, and the banner views read that flag while they
 * are being colored. Each instance keeps the decoded bitmap, that flag and a searched-once marker
 * across the recursive calls, so every theme run starts from a new instance.
 */
package com.telvorio.api.themes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.widgets.StyleableButton;

import java.io.FileInputStream;
import java.io.IOException;

public class CustomTheme {
    private static final String TAG = CustomTheme.class.getSimpleName();
    /**
     * A channel counts as white when its value is at or above this; the logo scan reads the red,
     * green and blue channels separately.
     */
    final int WHITE_THRESHOLD = 240;
    protected
    @Nullable
    String mLogoPath = null;
    protected
    @Nullable
    Integer mColor = 0;
    /**
     * Starts true, so when there is no logo or decoding fails, banner_color_always is hidden and
     * banner_color_maybe_white takes the brand color.
     */
    protected boolean mIsLogoPureWhite = true;
    protected boolean mThemeButtons = true;
    protected boolean mThemeProgressBar = true;
    private Bitmap mLogoImage = null;
    /**
     * Makes the early logo search run once per instance, at the first view passed in (the root),
     * instead of in every recursive call.
     */
    private boolean mHasSearchedForLogo = false;

    public CustomTheme(@Nullable String logoPath, @Nullable Integer color) {
        mLogoPath = logoPath;
        mColor = color;
    }

    @SuppressWarnings("occam-has-no-data")
    public static void applyCustomTheme(@NonNull final Activity activity, @Nullable Interview interview) {
        if (interview != null && interview.brand != null) {
            final String logo = interview.brand.localLogo;
            final Integer color = interview.brand.primaryColor;
            CustomTheme theme = new CustomTheme(logo, color);
            theme.applyTheme(activity);
        }
    }

    protected boolean isLogoPureWhite() {
        return mIsLogoPureWhite;
    }

    public void applyTheme(@NonNull final Activity activity) {
        applyTheme(activity.getWindow().getDecorView());
    }

    public void applyTheme(@NonNull final View v) {
        // findViewById searches the whole subtree, so at the root this finds a logo anywhere below
        // it. Decoding here, before the recursion, sets isLogoPureWhite before the banner views
        // are colored. The marker is set even when no logo view exists, so deeper calls skip the
        // search.
        if (isAbleLoadLogoEarly() && !mHasSearchedForLogo) {
            if (v.findViewById(R.id.imgLogo) != null) {
                loadLogoIntoBitmap(v.getContext());
            }
            mHasSearchedForLogo = true;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                applyTheme(parent.getChildAt(i));
            }
        } else if (mColor != null) {
            if (v.getId() == R.id.banner_color) {
                v.setBackgroundColor(mColor);
            }
            if (v.getId() == R.id.banner_color_always) {
                v.setBackgroundColor(mColor);
                // A white logo would be invisible on this banner's color, so the banner is hidden;
                // a logo with other colors shows it.
                v.setVisibility(isLogoPureWhite() ? View.GONE : View.VISIBLE);
            }
            if (v.getId() == R.id.banner_color_maybe_white) {
                // A white logo sits on the brand color; any other logo sits on plain white.
                v.setBackgroundColor(isLogoPureWhite() ? mColor : Color.WHITE);
            }
            applyRippleThemeColor(v, mColor);
            if (mThemeButtons && v instanceof Button) {
                // we should color the button text <OR> we should color the button background
                final Button b = (Button) v;
                // A button with a background goes through stylizeButton, which only changes
                // StyleableButton; a button without a background gets brand-colored text instead.
                if (v.getBackground() != null) {
                    stylizeButton(b, mColor);
                } else {
                    b.setTextColor(mColor);
                }
            } else if (mThemeProgressBar && v instanceof ProgressBar) {
                final Drawable drawable = ((ProgressBar) v).getProgressDrawable();
                if (drawable instanceof LayerDrawable) {
                    final LayerDrawable layerDrawable = (LayerDrawable) drawable;
                    // Only a LayerDrawable progress drawable is changed. Both layers are clipped
                    // from the left. The secondary layer keeps the RGB and sets the alpha to 0x20,
                    // so 0xFF3366CC becomes 0x203366CC.
                    layerDrawable.setDrawableByLayerId(android.R.id.progress,
                            new ClipDrawable(new ColorDrawable(mColor), Gravity.LEFT, ClipDrawable.HORIZONTAL));
                    layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress,
                            new ClipDrawable(new ColorDrawable((mColor & 0x00FFFFFF) | 0x20000000), Gravity.LEFT, ClipDrawable.HORIZONTAL));
                }
            }
        }
        // This sits outside the color branch, so the logo loads even when no brand color is set.
        if (v instanceof ImageView && v.getId() == R.id.imgLogo) {
            loadLogo((ImageView) v);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyRippleThemeColor(final View v, final int color) {
        // Ripple drawables only exist from Lollipop on; on older versions the background is left
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Drawable background = v.getBackground();
            // Keeps the RGB and sets the alpha to 0x40. Example: 0xFF3366CC becomes
            // 0x403366CC.
            if (background instanceof RippleDrawable) {
                final RippleDrawable ripple = (RippleDrawable) background;
                // 0x40 == 25% alpha
                ripple.setColor(ColorStateList.valueOf((color & 0x00ffffff) | 0x40000000));
            }
        }
    }

    /**
     * Opens the logo by name from the app's private files, decodes it and scans every pixel. It is
     * synchronized because it writes the shared bitmap and flag. If decoding returns null the flag
     * keeps its old value. A read failure is only logged.
     */
    protected synchronized void loadLogoIntoBitmap(@NonNull Context ctx) {
        if (mLogoPath == null) {
            return;
        }
        try {
            FileInputStream fis = ctx.openFileInput(mLogoPath);
            mLogoImage = BitmapFactory.decodeStream(fis);
            if (mLogoImage != null) {
                // The pixel copy costs one int per pixel, so a 1000x1000 logo needs 1,000,000 ints
                // (about 4 MB).
                int[] pixels = new int[mLogoImage.getWidth() * mLogoImage.getHeight()];
                mLogoImage.getPixels(pixels, 0, mLogoImage.getWidth(), 0, 0, mLogoImage.getWidth(), mLogoImage.getHeight());
                boolean isPureWhite = true;
                for (int i = 0; i < pixels.length; i++) {
                    // Pixels with alpha of 10 or less are nearly transparent and are skipped, so a
                    // transparent background doesn't stop a logo from counting as white.
                    if (((pixels[i] >> 24) & 0xFF) <= 10) {
                        continue;
                    }
                    // A pixel spoils "pure white" when any channel is below 240. So
                    // pure red (255, 0, 0) does not count as white here.
                    if (((pixels[i] >> 16) & 0xFF) < WHITE_THRESHOLD
                            || ((pixels[i] >> 8) & 0xFF) < WHITE_THRESHOLD
                            || (pixels[i] & 0xFF) < WHITE_THRESHOLD) {
                        isPureWhite = false;
                        break;
                    }
                }
                mIsLogoPureWhite = isPureWhite;
            }
            fis.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not read file stream");
        }
    }

    /**
     * Reuses the bitmap from the early decode when there is one; otherwise it decodes now. If
     * decoding still fails, the ImageView keeps its current image.
     */
    protected void loadLogo(ImageView imgView) {
        if (mLogoImage == null) {
            loadLogoIntoBitmap(imgView.getContext());
        }
        if (mLogoImage != null) {
            imgView.setImageBitmap(mLogoImage);
        }
    }

    /**
     * Delegates only for StyleableButton; other Button types are left unchanged.
     */
    public static void stylizeButton(final Button b, final int color) {
        if (b instanceof StyleableButton) {
            ((StyleableButton) b).stylizeButton(color);
        }
    }

    /**
     * Overriding this to return false skips the early decode. The logo is then decoded only when
     * its ImageView is reached, so banners visited before it see the default white flag.
     */
    protected boolean isAbleLoadLogoEarly() {
        return true;
    }
}
