package com.telvorio.api.views;

/**
 * A layout that keeps its content at a width-to-height ratio.
 */
public interface IAspectRatio {

    double getAspectRatio();

    /**
     * Sets ratio between width and height (e.g. 4:3 -> 4.0/3.0)
     */
    void setAspectRatio(double aspectRatio);

    /**
     * Called when the device configuration changes, so the layout can size itself again.
     */
    void onConfigurationChanged();
}
