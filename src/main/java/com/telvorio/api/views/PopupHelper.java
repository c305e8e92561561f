/*
 * Base for drop-down popups: a subclass supplies the layout resource and wires up the inflated
 * view, and showPopup builds a focusable PopupWindow and shows it below the anchor view. The popup
 * field is set from showPopup until the dismiss callback clears it, and isPopupShowing reports
 * exactly that. Dismissal is then forwarded to the optional listener.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.telvorio.api.R;

public abstract class PopupHelper implements OnDismissListener {
	protected PopupWindow popup;
	protected OnDismissListener onPopupListener;
	protected View popupView;
	protected FragmentManager fragmentManager;

	public void setOnPopupListener(OnDismissListener onPopupListener) {
		this.onPopupListener = onPopupListener;
	}

	public boolean isPopupShowing() {
		return popup != null;
	}

	public void showPopup(Context context, View parentView, int xOffset, int yOffset) {
		LayoutInflater inflater = LayoutInflater.from(context);

		int layoutId = getResourceId();
		popupView = inflater.inflate(layoutId, null);
		// The context must be a FragmentActivity; any other context makes this cast throw.
		fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

		// Runs before the window exists, with popupView and fragmentManager already set for the
		// subclass to use.
		setupInnerView(popupView);
		Resources resources = context.getResources();

		popup = new PopupWindow(context);
		popup.setContentView(popupView);
		popup.setBackgroundDrawable(resources.getDrawable(R.drawable.popout_border));
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setOnDismissListener(this);

		showAsDropDown(context, parentView, xOffset, yOffset);
	}

	/**
	 * Overridable hook; the default shows the popup below parentView at the given offsets.
	 */
	protected void showAsDropDown(Context context, View parentView, int xOffset, int yOffset) {
		popup.showAsDropDown(parentView, xOffset, yOffset);
	}

	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		// Cleared before notifying the listener, so the listener already sees isPopupShowing as
		// false.
		popup = null;
		if (onPopupListener != null) onPopupListener.onDismiss();
	}

	protected abstract int getResourceId();

	protected abstract void setupInnerView(View parentView);
}
