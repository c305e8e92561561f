package com.telvorio.candidate.utils;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CameraSizeOptimizer
{
    private static final String TAG = CameraSizeOptimizer.class.getSimpleName();

    private interface Constraint
    {
        public boolean isValid(Camera.Size cs);

        public boolean relaxConstraint();
    }

    List<Camera.Size> supportedPreviewSizes;
    List<Camera.Size> supportedVideoSizes;
    boolean allowRelaxingConstraints = true;
    int maxWidth, maxHeight;
    int targetWidth, targetHeight;
    int maxRecordWidth, maxRecordHeight;
    int targetRecordWidth, targetRecordHeight;
    Camera.Size preferredSize = null;

    Camera.Size optimalPreviewSize = null;
    Camera.Size optimalRecordSize = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CameraSizeOptimizer(Camera.Parameters params)
    {
        supportedPreviewSizes = params.getSupportedPreviewSizes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            supportedVideoSizes = params.getSupportedVideoSizes();
        }
    }

    public CameraSizeOptimizer(List<Camera.Size> supportedPreviewSizes)
    {
        this.supportedPreviewSizes = supportedPreviewSizes;
    }

    /**
     * @param sizes leave null for cameras that don't have specific supportedVideoSizes
     */
    public CameraSizeOptimizer setSupportedVideoSizes(List<Camera.Size> sizes)
    {
        resetResults();
        supportedVideoSizes = sizes;
        return this;
    }

    /**
     * The target size - measured in pixels, ie. from Display metrics
     *
     * @return this
     */
    public CameraSizeOptimizer setTargetSize(int width, int height)
    {
        resetResults();
        targetWidth = width;
        targetHeight = height;
        return this;
    }

    /**
     * The target record size - measured in pixels
     *
     * @return this
     */
    public CameraSizeOptimizer setTargetRecordSize(int w, int h)
    {
        resetResults();
        targetRecordWidth = w;
        targetRecordHeight = h;
        return this;
    }

    /**
     * The maximum size of the viewfinder. Setting this to a huge number
     * ensures that it will match the target size every time.
     *
     * @param w Maximum width, in pixels
     * @param h Maximum height, in pixels
     * @return this
     */
    public CameraSizeOptimizer setMaxSize(int w, int h)
    {
        resetResults();
        maxWidth = w;
        maxHeight = h;
        return this;
    }

    /**
     * Similar to the viewfinder, usually ensure that the record size is large enough, and only
     * high enough in resolution to meet the needs.
     *
     * @param w Maximum width, in pixels
     * @param h Maximum height, in pixels
     * @return this
     */
    public CameraSizeOptimizer setMaxRecordSize(int w, int h)
    {
        resetResults();
        maxRecordWidth = w;
        maxRecordHeight = h;
        return this;
    }

    /**
     * Specifies a preferred video size. Preview sizes with more pixels than this size are
     * excluded unless the constraint has to be relaxed.
     */
    public CameraSizeOptimizer setPreferredVideoSize(Camera.Size size)
    {
        resetResults();
        preferredSize = size;
        return this;
    }

    public CameraSizeOptimizer printLog()
    {
        Log.d(TAG, "Supported preview sizes:");
        for (Camera.Size cs : supportedPreviewSizes)
        {
            Log.d(TAG, String.format("    %d x %d", cs.width, cs.height));
        }
        if (supportedVideoSizes != null)
        {
            Log.d(TAG, "Supported record sizes:");
            for (Camera.Size cs : supportedVideoSizes)
            {
                Log.d(TAG, String.format("    %d x %d", cs.width, cs.height));
            }
        }
        return this;
    }

    private void resetResults()
    {
        optimalRecordSize = optimalPreviewSize = null;
    }

    public Camera.Size getOptimalPreviewSize()
    {
        if (optimalPreviewSize != null)
        {
            return optimalPreviewSize;
        }
        optimalPreviewSize = getOptimalSize(supportedPreviewSizes, true, false);
        if (optimalPreviewSize == null)
        {
            throw new RuntimeException("Could not find a valid preview size");
        }
        Log.d(TAG, String.format("Optimal preview size for window (%d x %d): (w: %d) (h: %d)", targetWidth, targetHeight, optimalPreviewSize.width, optimalPreviewSize.height));
        return optimalPreviewSize;
    }

    /**
     * Specifically searches for and returns a supported video size. If no video sizes exist, it will
     * return a preview size with the aspect ratio of the video size. Throws if no size is found.
     */
    public Camera.Size getOptimalRecordSize()
    {
        if (optimalRecordSize != null)
        {
            return optimalRecordSize;
        }
        if (supportedVideoSizes != null)
        {
            optimalRecordSize = getOptimalSize(supportedVideoSizes, false, true);
        }
        if (optimalRecordSize == null)
        {
            optimalRecordSize = getOptimalSize(supportedPreviewSizes, true, true);
        }
        if (optimalRecordSize == null)
        {
            throw new RuntimeException("Could not find a valid preview size");
        }
        Log.d(TAG, String.format("Optimal record size for window (%d x %d): (w: %d) (h: %d)", targetWidth, targetHeight, optimalRecordSize.width, optimalRecordSize.height));
        return optimalRecordSize;
    }

    /**
     * Returns the size closest to the target among those meeting the constraints, relaxing
     * constraints until at least one size is left.
     *
     * @param isPreview if true, check for preview sizes, otherwise check for video sizes
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes, boolean isPreview, boolean isRecord)
    {
        final boolean useWindow = isPreview && !isRecord;
        double minDiff = Double.MAX_VALUE;

        int w = useWindow ? targetWidth : targetRecordWidth;
        int h = useWindow ? targetHeight : targetRecordHeight;

        if (!isRecord)
        {
            Log.v(TAG, "Trying to match preview size: " + w + ", " + h);
        }
        else
        {
            Log.v(TAG, "Trying to match record size: " + w + ", " + h);
        }

        List<Constraint> constraints = generateConstraints(isPreview, w, h);
        ListIterator<Constraint> iterator = constraints.listIterator(constraints.size());
        List<Camera.Size> tempSizes;
        boolean relaxedConstraint = true;
        do
        {
            // Prune off all the sizes that fail to meet the desired constraints
            tempSizes = new ArrayList<Camera.Size>(sizes);
            pruneList(tempSizes, constraints);
            if (tempSizes.size() == 0 && allowRelaxingConstraints)
            {
                // First, try to relax constraints one at a time
                relaxedConstraint = false;
                int remaining = constraints.size();
                while (remaining > 0 && !relaxedConstraint)
                {
                    if (!iterator.hasPrevious())
                    {
                        // Start over from the end of the list
                        iterator = constraints.listIterator(constraints.size());
                        continue;
                    }
                    if (iterator.previous().relaxConstraint())
                    {
                        relaxedConstraint = true;
                    }
                    remaining--;
                }
            }
        } while (tempSizes.size() == 0 && relaxedConstraint);

        Camera.Size optimalSize = null;
        for (Camera.Size size : tempSizes)
        {
            double diff = Math.abs(size.height - h) + Math.abs(size.width - w);
            if (diff < minDiff)
            {
                optimalSize = size;
                minDiff = diff;
            }
        }

        if (!isRecord && optimalSize != null && (optimalSize.width < targetRecordWidth || optimalSize.height < targetRecordHeight))
        {
            // If we fall below the target video size, fall back to the optimal record size
            return getOptimalRecordSize();
        }

        return optimalSize;
    }

    private void pruneList(List<Camera.Size> sizes, List<Constraint> constraints)
    {
        Iterator<Camera.Size> iterator = sizes.iterator();
        while (iterator.hasNext())
        {
            Camera.Size cs = iterator.next();
            if (!isValid(cs, constraints))
            {
                iterator.remove();
            }
        }
    }

    private boolean isValid(Camera.Size cs, List<Constraint> constraints)
    {
        for (Constraint c : constraints)
        {
            if (!c.isValid(cs))
            {
                return false;
            }
        }
        return true;
    }

    private List<Constraint> generateConstraints(boolean isPreview, int w, int h)
    {
        boolean noVideoSizes = supportedVideoSizes == null;
        boolean isRecord = isPreview == false;

        // Aspect ratio constraint is always on (if not, we wouldn't get a valid response anyway)
        boolean useRecordAspect = targetRecordWidth > 0 && targetRecordHeight > 0;
        float aspect = (float) (useRecordAspect ? targetRecordWidth : w) / (useRecordAspect ? targetRecordHeight : h);
        List<Constraint> constraints = new ArrayList<Constraint>();

        constraints.add(new AspectRatioConstraint(aspect));

        boolean useMaxRecordSize = maxRecordWidth > 0 && maxRecordHeight > 0;
        if ((isRecord || noVideoSizes) && useMaxRecordSize)
        {
            constraints.add(new MaxSizeConstraint(maxRecordWidth, maxRecordHeight));
        }

        boolean useMaxPreviewSize = isPreview && maxWidth > 0 && maxHeight > 0;
        if (useMaxPreviewSize)
        {
            constraints.add(new MaxSizeConstraint(maxWidth, maxHeight));
        }

        boolean usePreferred = isPreview && preferredSize != null;
        if (usePreferred)
        {
            int targetPixels = preferredSize.width * preferredSize.height;
            constraints.add(new MaxPixelsConstraint(targetPixels));
        }
        return constraints;
    }

    private class MaxPixelsConstraint implements Constraint
    {
        int maxPixels;

        public MaxPixelsConstraint(int targetPixels)
        {
            super();
            this.maxPixels = targetPixels;
        }

        @Override
        public boolean isValid(Camera.Size cs)
        {
            return cs.width * cs.height <= maxPixels;
        }

        @Override
        public boolean relaxConstraint()
        {
            if (maxPixels != Integer.MAX_VALUE)
            {
                maxPixels = Integer.MAX_VALUE;
                Log.v(TAG, "Relaxing max pixels constraint: " + maxPixels);
                return true;
            }
            else
            {
                return false;
            }
        }

    }

    private class MaxSizeConstraint implements Constraint
    {
        int maxWidth, maxHeight;

        public MaxSizeConstraint(int w, int h)
        {
            this.maxWidth = w;
            this.maxHeight = h;
        }

        @Override
        public boolean isValid(Camera.Size cs)
        {
            return cs.width <= maxWidth && cs.height <= maxHeight;
        }

        @Override
        public boolean relaxConstraint()
        {
            if (maxWidth != Integer.MAX_VALUE || maxHeight != Integer.MAX_VALUE)
            {
                maxWidth = maxHeight = Integer.MAX_VALUE;
                Log.v(TAG, "Relaxing max size constraint: " + maxWidth + ", " + maxHeight);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private class AspectRatioConstraint implements Constraint
    {
        final float goalAspect;
        float tolerance = .05f;

        public AspectRatioConstraint(float aspect)
        {
            super();
            this.goalAspect = aspect;
        }

        @Override
        public boolean isValid(Camera.Size cs)
        {
            float ratio = (float) cs.width / cs.height;
            return Math.abs(ratio - goalAspect) <= tolerance;
        }

        @Override
        public boolean relaxConstraint()
        {
            if (tolerance <= 2)
            {
                tolerance *= 2;
                Log.v(TAG, "Relaxing aspect constraint: " + tolerance);
                return true;
            }
            else
            {
                return false;
            }
        }

    }
}
