package com.telvorio.api.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.fragments.PermissionReasoningFragment;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final int UNLIMITED_TIME = Integer.MAX_VALUE;
    private static final String TAG = Utils.class.getSimpleName();
    private static final float EPSILON = 0.0000001f;

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Gets the device's current orientation and locks it there
     * @param activity The activity to lock rotation on
     * @return One of
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE},
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
     * {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
     * or {@link android.content.pm.ActivityInfo#SCREEN_ORIENTATION_REVERSE_PORTRAIT},
     * based on the current orientation
     * of the device
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int lockRotation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            // using deprecated methods
            size.set(display.getWidth(), display.getHeight());
        }

        // Rotation is measured from the device's natural orientation, so the measured width and
        // height decide whether that natural orientation is portrait or landscape. A square size
        // counts as portrait.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            // if rotation is 0/180 and width < height, device default is portrait(phone)
            // if rotation is 0/180 and width > height, device default is landscape (tablet)
            if (size.x <= size.y) {
                if (rotation == Surface.ROTATION_0) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            } else {
                if (rotation == Surface.ROTATION_0) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
        } else {
            // else if rotation is 90/270 and width < height, device default is landscape(tablet)
            // else if rotation is 90/270 and width > height, device default is portrait (phone)
            if (size.x <= size.y) {
                // In this branch the natural orientation is landscape, so 90 turns it into
                // reversed portrait and 270 into plain portrait.
                if (rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                // In this branch the natural orientation is portrait, so a quarter turn to 90 is
                // plain landscape and 270 is the reversed landscape.
                if (rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            }
        }
        // This swap runs after the mapping above, so only the two landscape values change.
        // Portrait results pass through unchanged.
        if (Build.MODEL.equals("KFTT")
                || Build.MODEL.equals("KFJWA")
                || Build.MODEL.equals("KFJWI")
                || Build.MODEL.equals("KFSOWI")
                || Build.MODEL.equals("KFAPWI")
                || Build.MODEL.equals("KFAPWA")
                || Build.MODEL.equals("KFTHWI")
                || Build.MODEL.equals("KFTHWA")
                || Build.MODEL.equals("KFSAWI")
                || Build.MODEL.equals("KFSAWA")) {
            // Swap the landscape orientations on Kindle Fire models
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)  {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        // The orientation stays locked until unlockRotation resets it to unspecified.
        activity.setRequestedOrientation(orientation);
        return orientation;
    }

    public static void unlockRotation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void vibrate(Context context) {
        final Vibrator v = (Vibrator) context.getSystemService(Activity.VIBRATOR_SERVICE);
        if (v != null) {
            // The vibration lasts 30 milliseconds.
            v.vibrate(30);
        } else {
            if (Log.isE) Log.e(TAG,"Could not get vibrator");
        }
    }

    /**
     * Have a connected network type
     *
     * @return true if there is a network type we can access else false
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        boolean connected = false;
        // This will be null if there is no active network
        if (info != null) {
            connected = info.isConnected();
        }

        return connected;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    public static void disableHardwareAcceleration(ProgressBar pb) {
        // setLayerType exists only from API 11, so older versions are left unchanged.
        if (Build.VERSION.SDK_INT > 10) {
            pb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Simply formats bytes for output to the screen
     * @param bytes number of bytes
     * @return a String describing the amount of Bytes in the best unit: Bytes, KB, or MB
     */
    public static String formatBytes(long bytes) {
        double kb = bytes / 1024.0;
        double mb = kb / 1024.0;
        // MB values are rounded to one decimal and KB values to a whole number. For example,
        // 1,572,864 gives "1.5 MB", 1536 gives "2 KB" and 1023 gives "1023 Bytes".
        if (mb >= 1) {
            return (Math.round(mb * 10) / 10.0) + " MB";
        } else if (kb >= 1) {
            return Math.round(kb) + " KB";
        }
        return bytes + " Bytes";
    }

    public static String formatTimeWithUnits(Context context, int seconds) {
        // Negative input becomes 0 minutes and 0 seconds, so it yields an empty string, and so
        // does 0. For example, 125 gives "2" + minutes + " 5" + seconds, using the string
        // resources.
        int minutes = Math.max(0, seconds / 60);
        seconds = Math.max(0, seconds % 60);
        StringBuilder time = new StringBuilder();
        if(minutes > 0) {
            time.append(String.valueOf(minutes));
            if(minutes == 1) {
                time.append(' ');
                time.append(context.getString(R.string.minute));
            }
            if(minutes > 1) {
                time.append(' ');
                time.append(context.getString(R.string.minutes));
            }
            if(seconds > 0) {
                time.append(' ');
            }
        }
        if(seconds > 0) {
            time.append(String.valueOf(seconds));
            if(seconds == 1) {
                time.append(' ');
                time.append(context.getString(R.string.second));
            }
            if(seconds > 1) {
                time.append(' ');
                time.append(context.getString(R.string.seconds));
            }
        }

        return time.toString();
    }

    public static String formatTime(int seconds, boolean padMinute) {
        // For example, 65 with padding gives "01:05" and 5 without it gives "0:05". Negative input
        // gives "0:00", or "00:00" with padding.
        int minutes = Math.max(0, seconds / 60);
        seconds = Math.max(0, seconds % 60);
        StringBuilder time = new StringBuilder();
        if(padMinute && minutes < 10) {
            time.append('0');
        }
        time.append(String.valueOf(minutes));
        time.append(':');
        if(seconds < 10) {
            time.append('0');
        }
        time.append(String.valueOf(seconds));

        return time.toString();
    }

    public static String formatTime(Context context, int seconds, int unlimitedTextId) {
        // Only the exact sentinel Integer.MAX_VALUE maps to the unlimited text. Any other large
        // value is formatted as minutes and seconds.
        if(seconds == UNLIMITED_TIME) {
            return context.getString(unlimitedTextId);
        }
        return formatTime(seconds, false);
    }

    public static String formatTime(Context context, int seconds, int unlimitedTextId, boolean caps) {
        if(seconds == UNLIMITED_TIME) {
            String s = context.getString(unlimitedTextId);
            return caps ? s.toUpperCase() : s;
        }
        return formatTime(seconds, false);
    }

    public static String formatTimeWithUnits(Context context, int seconds, int unlimitedTextId) {
        if(seconds == UNLIMITED_TIME) {
            return context.getString(unlimitedTextId);
        }
        return formatTimeWithUnits(context, seconds);
    }

    /**
     * Copy source file to destination location
     */
    public static void copyFile(File src, File dst)
    {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch(FileNotFoundException e) {
            if (Log.isE) Log.e(TAG, "Error copying file: " + e.getMessage());
        } catch(IOException e) {
            if (Log.isE) Log.e(TAG, "Error copying file: " + e.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
    }

    /**
     * Parses a color from an integer string or a color string.
     * @return An Integer colour value
     * @throws IllegalArgumentException if color is unable to be parsed
     */
    public static int parseColor(String color) throws IllegalArgumentException {
        if (color == null) {
            throw new IllegalArgumentException("Cannot parse null");
        }

        // Plain decimal integers such as "-16777216" are taken as ARGB values. Anything else must
        // be a form Color.parseColor accepts, and it throws IllegalArgumentException otherwise.
        try {
            // Check for integer value with no # sign
            return Integer.parseInt(color);
        } catch (NumberFormatException e) {
            // Check for # sign
            return Color.parseColor(color);
        }
    }

    public static String format(String formatStr, Context context, int... args) {
        StringBuilder buffer = new StringBuilder();
        Object[] values = new Object[args.length];
        for(int i = 0; i < args.length; ++i) {
            // Each vararg is a string resource id, and it is resolved before being substituted
            // into formatStr in order.
            values[i] = context.getResources().getString(args[i]);
        }
        buffer.append(String.format(formatStr, values));
        return buffer.toString();
    }

    public static String bold(String formatStr) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<b>");
        buffer.append(formatStr);
        buffer.append("</b>");
        return buffer.toString();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailable(File path) {
        // The walk climbs to the nearest existing ancestor, so a directory not created yet still
        // reports free space on its filesystem. A null path, or one with no existing ancestor,
        // reports 0.
        while (path != null && !path.exists()) {
            path = path.getParentFile();
        }
        if(path == null) {
            return 0;
        }
        StatFs stat = new StatFs(path.getPath());
        // The long getters exist only from API 18. The int getters are used below that level.
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? stat.getBlockSizeLong() : stat.getBlockSize();
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailableOnSdCard() {
        File path = Environment.getExternalStorageDirectory();
        return getBytesAvailable(path);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getBytesAvailableOnInternalStorage() {
        File path = Environment.getDataDirectory();
        return getBytesAvailable(path);
    }




    // Walks the file tree and sums the sizes of all files
    public static long getSizeOfFile(File fileOrDirectory) {
        long size = 0;
        // The tree is walked breadth first with a queue instead of recursion, so depth does not
        // grow the call stack. A missing root adds 0.
        Queue<File> fileAndFolders = new LinkedList<File>();
        fileAndFolders.add(fileOrDirectory);

        while (fileAndFolders.size() > 0) {
            File file = fileAndFolders.poll();

            if (file.isFile()) {
                size += file.length();
            } else {
                File[] children = file.listFiles();
                // listFiles returns null for a path that is not a readable directory, and that
                // entry then adds nothing.
                if (children != null) {
                    fileAndFolders.addAll(Arrays.asList(children));
                }
            }
        }
        return size;
    }

    public static long getMaxPossibleSizeOfFile(File testedPath) {
        StatFs statFs = new StatFs(testedPath.getAbsolutePath());
        long max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                statFs.getBlockCountLong() * statFs.getBlockSizeLong() :
                (long) statFs.getBlockCount() * statFs.getBlockSize();
        return max;
    }



    public static String prettyFileSize(long bytesAvailable) {
        long SIZEKB = 1024L;
        long SIZEMB = 1024 * SIZEKB;

        // Each unit is truncated, not rounded. About 1.9 GB prints "1 GB", 1,572,864 prints "1
        // MB", and anything under 1024 bytes prints "0 KB".
        long gigs = (bytesAvailable / SIZEKB) / SIZEMB;
        long megs;
        long kilos;

        // Free space greater than 1GB
        if (gigs > 0) {
            return gigs + " GB";
        } else {
            // Free space greater than 1MB
            megs = bytesAvailable / SIZEMB;

            if (megs > 0) {
                return  megs + " MB";
            } else {
                // free space measured in KB
                kilos = bytesAvailable / SIZEKB;
                return kilos + " KB";
            }
        }
    }

    public static Spannable prettyFileSizeVariableSizes(long bytesAvailable) {
        String megs = prettyFileSize(bytesAvailable);

        // prettyFileSize always puts a space between the number and the unit, so this index is
        // never -1. Only the number is enlarged 1.5x and set bold.
        int spaceIndex = megs.indexOf(' ');

        Spannable spannableString = new SpannableString(megs);

        spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, spaceIndex, 0);

        spannableString.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD), 0, spaceIndex, 0);

        return spannableString;
    }

    public static interface OnSizeCalculated {
        public void onSizeCalculated(long bytesAvailable);
    }

    public static long totalMemory = 0;
    public static long freeMemory   = 0;
    public static long nativeMemory = 0;

    public static void logMemory(String where) {
        long newTotal = Runtime.getRuntime().totalMemory();
        long newFree  = Runtime.getRuntime().freeMemory();
        long newNative = Debug.getNativeHeapAllocatedSize();

        // The previous snapshot lives in the static fields. These all start at 0, so the first
        // call reports deltas equal to the absolute values.
        long deltaTotal  = newTotal - totalMemory;
        long deltaFree   = newFree - freeMemory;
        long deltaNative = newNative - nativeMemory;

        totalMemory  = newTotal;
        freeMemory   = newFree;
        nativeMemory = newNative;


        if(Log.isI) Log.i(TAG, "---------------------------- " + where);
        if(Log.isI) Log.i(TAG, "-- Memory Usage (" + where + ") --  Total  : " + mb(newTotal) + "  Dt: " + mb(deltaTotal));
        if(Log.isI) Log.i(TAG, "-- Memory Usage (" + where + ") --  Free   : " + mb(newFree) + "  Dt: " + mb(deltaFree));
        // The change in used memory equals the change in total minus the change in free.
        if(Log.isI) Log.i(TAG, "-- Memory Usage (" + where + ") --  Used   : " + mb(newTotal - newFree) + "  Dt: " + mb(deltaTotal - deltaFree));
        if(Log.isI) Log.i(TAG, "-- Memory Usage (" + where + ") --  Native : " + mb(Debug.getNativeHeapAllocatedSize()) + "  Dt: " + mb(deltaNative));
        if(Log.isI) Log.i(TAG, "---------------------------- " + where);
    }

    private static String mb(long bytes) {
        float kb = (float)bytes / 1024f;
        float mb = kb / 1024f;
        // The decimal separator follows the default locale.
        String s = String.format("%.2f", mb) + "mb";

        return s;
    }


    public static String capitilizeFirstLetter(String s) {
        // s must be non-empty, because charAt(0) throws on an empty string.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean isDebugFlagOn(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isSetSurfaceTextureEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // Capitalize the first letter of each whitespace-delimited word
    public static String capitalize(String str) {
        return capitalize(str, null);
    }

    public static String capitalize(String str, char... delimiters) {
        // A null delimiter array means whitespace. An empty array returns str unchanged.
        int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (str == null || str.length() == 0 || delimLen == 0) {
            return str;
        }
        int strLen = str.length();
        StringBuilder buffer = new StringBuilder(strLen);
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // Title case is applied to the first character after each delimiter and to the
                // first character of the string. For example, "hello  world" becomes "Hello
                // World".
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    public static class CacheSizeAsyncTask extends AsyncTask<Void, Void, String> {

        final WeakReference<TextView> sizeTextView;

        public CacheSizeAsyncTask(TextView sizeTextView) {
            // The view is held weakly so a finished or rotated screen is not kept alive by the
            // task. If the view is gone, the result is dropped.
            this.sizeTextView = new WeakReference<>(sizeTextView);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The value shown is free space on the filesystem holding the cache directory.
            long sizeBytes = Utils.getBytesAvailable(com.telvorio.api.model.evaluator.Interview.getCacheDir());
            return Utils.prettyFileSize(sizeBytes);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            TextView tv = sizeTextView.get();
            if(tv != null) {
                tv.setText(s);
            }
        }
    }

    public static final boolean equalsWithNulls(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;

        return o1.equals(o2);
    }

    public static final boolean equalsWithNullsAsEmpty(Object o1, Object o2) {
        if (o1 == o2)
            return true;
        // Null is treated as "", so null equals "". A non-String compared with null is tested
        // against "".
        if (o1 == null)
            o1 = "";
        if (o2 == null)
            o2 = "";
        return o1.equals(o2);
    }

    public static final boolean equalsIgnoreCaseWithNulls(String s1, String s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null) return false;

        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Loads one of the raw resources of the application as a JSONObject
     * @param context A valid context
     * @param rawResourceId The ID of the raw resource (e.g., R.raw.my_resource)
     * @return A JSONObject with all of the data that was in said resource or null
     * if there was an error parsing data from it
     */
    public static final JSONObject getJsonFromRaw(Context context, int rawResourceId) {
        InputStream is;
        BufferedReader in;
        char[] buf;
        String jsonString;
        JSONObject json;

        try {
            // Open the resource
            is = context.getResources().openRawResource(rawResourceId);
            in = new BufferedReader(new InputStreamReader(is));

            // Read all of the data
            buf = new char[is.available()];
            in.read(buf);
            jsonString = new String(buf);

            // Parse into a JSONObject
            in.close();
            json = new JSONObject(jsonString);
            return json;
        } catch (JSONException je) {
            if(Log.isE) Log.e(TAG, "Could not parse: " + je.getMessage(),je);
        } catch (IOException ioe) {
            if(Log.isE) Log.e(TAG, "Could not read from resource", ioe);
        }
        return null;
    }

    public static final Point getDisplaySize(Activity activity) {

        Point size = new Point();
        if (Build.VERSION.SDK_INT < 13) {
            size.x = activity.getWindowManager().getDefaultDisplay().getWidth();
            size.y = activity.getWindowManager().getDefaultDisplay().getHeight();
        } else if (Build.VERSION.SDK_INT < 17) {
            activity.getWindowManager().getDefaultDisplay().getSize(size);
        } else {
            // From API 17 the real size includes areas taken by system bars. Older paths report
            // only the area available to the app.
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        }

        return size;
    }

    public static final int valueOfIntegerWithDefault(String s, int defaultValue) {
        // Null, text with surrounding spaces, and out-of-range numbers all fall back to
        // defaultValue.
        if (s != null) {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException nfe) { }
        }
        return defaultValue;
    }

    public static interface PermissionsCheckerProvider {
        public PermissionsChecker getPermissionsChecker();
    }

    public static interface PermissionsChecker {
        public String[] getRequiredPermissions();
        public int getReasonStringId();
        public void onPermissionsGranted();
        public int getRequestCode();
    }

    /**
     * Estimates the number of megabytes needed for this interview. Errs on
     * overestimating the number.
     *
     * @param interview The OD or Live interview to calculate storage size request
     * @return The number of megabytes needed for this interview
     */
    public static float estimateMegabytesNeeded(Interview interview) {
        // This converts bytes to MiB by dividing by 1024 twice. 52,428,800 bytes gives 50.0.
        return estimateBytesNeeded(interview) / 1024f / 1024f;
    }

    public static long estimateBytesNeeded(Interview interview) {
        return interview.isLiveInterview() ? estimateLiveBytesNeeded(interview) : estimateODBytesNeeded(interview);
    }

    private static long estimateLiveBytesNeeded(Interview interview) {
        // Higher number = more overestimate.
        long estimatedBytesPerSecondPerStream = interview.liveInterviewVideoEnabled ? 250000 / 4 : 15000 / 4;
        long totalSeconds = interview.liveInterviewDurationMinutes * 60L;
        // The extra 1 is the local user's own stream, added to one stream for each participant.
        long streamCount = 1 + interview.liveInterviewParticipantCount;

        long estimatedByteSize = estimatedBytesPerSecondPerStream * totalSeconds * streamCount;
        return estimatedByteSize;
    }

    /**
     * Estimates the number of bytes required for an OD interview.
     * Estimation is weighted to overestimate the number
     *
     * @param interview The OD interview
     * @return The number of bytes required for the parameter interview
     */
    private static long estimateODBytesNeeded(Interview interview) {
        // The estimate starts at 25 MiB (26,214,400 bytes) before any question is counted. For
        // example, two VIDEO questions with maxDuration 120 add 2 × 13,245,360 bytes, for
        // 52,705,120 in total.
        long totalBytesNeeded = 25 * 1024 * 1024; // 25mb for application use

        if(interview.hasSections()) {
            for(Section section: interview.sections) {
                for(Question question: section.questions) {
                    switch(question.type) {
                        case VIDEO: {
                            // The L suffix makes the product long, so large durations do not wrap
                            // the int range.
                            totalBytesNeeded += question.maxDuration * 110378L;
                            break;
                        }

                        case AUDIO: {
                            totalBytesNeeded += question.maxDuration * 27777L;
                            break;
                        }

                        default: {
                            // Any type other than VIDEO or AUDIO costs a flat 256 KiB (262,144
                            // bytes), whatever its duration.
                            totalBytesNeeded += 256 * 1024; // 256kb is complete over estimate
                            break;
                        }
                    }
                }
            }
        } else {
            // This branch is used only when the interview has no sections. The two branches must
            // keep the same per-type rates.
            for(Question question: interview.questions) {
                // Same as above, but for Questions instead of Sections
                switch(question.type) {
                    case VIDEO: {
                        totalBytesNeeded += question.maxDuration * 110378L;
                        break;
                    }

                    case AUDIO: {
                        totalBytesNeeded += question.maxDuration * 27777L;
                        break;
                    }

                    default: {
                        totalBytesNeeded += 256 * 1024; // 256kb is complete over estimate
                    }
                }
            }
        }

        return totalBytesNeeded;
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(View v, Drawable d) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCallable(Activity activity, String phoneNumber) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber.trim()));
        PackageManager packageManager = activity.getPackageManager();
        // Are the number (localization) and the device able to place calls
        List<ResolveInfo> list = packageManager.queryIntentActivities(callIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, so a true result
        // means the dial intent can be started.
        return list.size() > 0;
    }

    public static void showNoCallableAppToast(Activity activity) {
        Toast.makeText(activity, R.string.no_call_app, Toast.LENGTH_LONG).show();
    }

    public static String getNetworkName(Context c) {
        String result = "Unknown";
        if (c != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                result = info.getTypeName() + ", " + info.getSubtypeName();
            } else {
                result = "Not Connected";
            }
        }

        return result;
    }

    /** Opens browser to Android help URL defined in resources */
    public static void openOnDemandHelpUrl(Activity activity) {
        String helpUrl = activity.getString(R.string.androidHelpUrl);

        if (!helpUrl.startsWith("http")) {
            helpUrl = "http://" + helpUrl;
        }

        Uri uri = Uri.parse(helpUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public static void setupOnDemandHelpUrl(final Activity activity) {
        View btnHelp = activity.findViewById(R.id.btnHelp);

        if (btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openOnDemandHelpUrl(activity);
                }
            });
        }
    }

    public static void setupOnDemandHelpUrl(final Activity activity, View rootView) {
        View btnHelp = rootView.findViewById(R.id.btnHelp);

        if (btnHelp != null) {
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.openOnDemandHelpUrl(activity);
                }
            });
        }
    }

    public class CancelActivityListener implements DialogInterface.OnClickListener {

        Activity mActivity = null;

        public CancelActivityListener(Activity aActivity) {
            mActivity = aActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mActivity != null) {
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        }
    }

    /**
     * Brings the user to the app's page on Google Play or the Amazon
     * Market to get the latest version of the app. The user should not return
     * from this activity
     */
    public static void startUpdateAppActivity(Activity activity) {
        boolean isAmazon = isAmazon(activity);

	    /* Get the package name */
        final String appPackageName = activity.getPackageName();

        /* Setup the appropriate urls */
        String marketUrl = isAmazon ? "amzn://apps/android?p=" + appPackageName
                : "market://details?id=" + appPackageName;
        String webUrl = isAmazon ? "http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName
                : "http://play.google.com/store/apps/details?id=" + appPackageName;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));

        // The store-app scheme is tried first. Only ActivityNotFoundException leads to the web
        // page, and the second start is not guarded.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            /* No market app is installed, fall back to the web page */
            intent.setData(Uri.parse(webUrl));
            activity.startActivity(intent);
        }

        /* Close this activity */
        activity.finish();
    }

    /**
     * Will check to see if the application was installed from the Amazon app market
     */
    public static boolean isAmazon(Context context) {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        //if "com.android.vending" or "com.google.android.feedback" is returned the app was installed through the Google Play Store or for development
        if (!"com.android.vending".equals(installerPackageName) && !"com.google.android.feedback".equals(installerPackageName)) {
            // This returns true only for that one installer. A null installer name gives false.
            if ("com.amazon.venezia".equals(installerPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares floats to see if their difference is less than
     * 0.0000001f
     */
    public static boolean equals(float lhs, float rhs) {
        return equals(lhs, rhs, EPSILON);
    }

    /**
     * Compares floats to see if their difference is less than
     * an epsilon
     */
    public static boolean equals(float lhs, float rhs, float epsilon) {
        // The comparison uses an absolute tolerance with a strict less-than. NaN on either side
        // always gives false.
        return Math.abs(rhs - lhs) < epsilon;
    }

    /**
     * Gets one of two background images from resources, sized to the device. If the image is
     * not already loaded, will look it up and initialize it.
     *
     * @param context Context to provide resources for image
     * @param bgArray Array of two images, where "false" index goes to landscape,
     *                and "true" index goes to portrait
     * @param portrait True if portrait image is desired
     * @return The correct image
     */
    public static Bitmap getBackgroundImage(Context context, Bitmap[] bgArray, boolean portrait) {
        // nullcheck to ensure the image is initted
        if(bgArray[portrait ? 1 : 0] == null) {
            // Determine which image to load
            int imgId;
            if(portrait) {
                imgId = R.drawable.vue_background;
            } else {
                imgId = R.drawable.vue_background_landscape;
            }

            /* Get the image size */
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight without allocating pixels, so the
            // bitmap it returns is not used.
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), imgId, options);

            /* 25% of app budget for the background image */
            int imageBudget = (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024) / 4;

            /* Determine the image byte size */
            int imageSize = (options.outWidth * options.outHeight * 4); // 4 bytes per pixel (RGBA)

            /* pick a power-of-two sample size so that all images fit within the memory budget */
            int imageSum = imageSize * bgArray.length;
            // Dividing the combined size of both slots by the budget gives how many times too
            // large the pair is. For example, a 64 MB memory class gives a 16,777,216-byte budget,
            // and two 1080x1920 images need 16,588,800 bytes, so the count is 1. With a 32 MB
            // class the count is 2.
            int chunkCount = (int)Math.ceil(imageSum / (float)imageBudget);
            int nextPowerOf2 = Integer.highestOneBit(chunkCount);
            // This rounds up to a power of two because the decoder only honours power-of-two
            // sample sizes. A count of 3 becomes 4, so each side shrinks by 4 and memory drops by
            // 16.
            if   ( nextPowerOf2 != chunkCount ) nextPowerOf2 *= 2;

            options.inJustDecodeBounds = false;
            options.inSampleSize = nextPowerOf2;
            bmp = BitmapFactory.decodeResource(context.getResources(), imgId, options);
            bgArray[portrait ? 1 : 0] = bmp;
        }
        return bgArray[portrait ? 1 : 0];
    }


    /**
     * Loads correct orientation background image onto the window for activity
     *
     * @param hostActivity Activity window to set background on
     * @param bgArray Array of two.
     *                Pass a static array of nulls from there you want to set the
     *                background so it can be remembered until dereferenced.
     */
    public static void initWindowBackground(Activity hostActivity,
                                            Bitmap[] bgArray) {
        Bitmap image = Utils.getBackgroundImage(hostActivity, bgArray,
                hostActivity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT);
        hostActivity.getWindow().setBackgroundDrawable(new BitmapDrawable(
                hostActivity.getResources(), image));
    }


    public static void checkAndroidPermissions(FragmentActivity activity, PermissionsChecker checker) {
        String[] requiredPermissions = checker.getRequiredPermissions();
        boolean permissionsGranted = true;
        boolean shouldShowPermissionReasoning = false;

        // The permissions count as granted only if every one is granted. An empty list counts as
        // granted, so onPermissionsGranted runs at once.
        for (String permission : requiredPermissions) {
            permissionsGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }

        // Rationale is asked about only when something is missing. Showing the reasoning dialog
        // replaces the system request in this call.
        if(!permissionsGranted) {
            for(String permission: requiredPermissions) {
                shouldShowPermissionReasoning |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if(shouldShowPermissionReasoning) {
            PermissionReasoningFragment.getInstance(checker.getReasonStringId()).show(
                    activity.getSupportFragmentManager(), "frag_permission_reasoning");
        }

        // The system dialog is requested only when permissions are missing and no rationale is
        // due. Its result comes back under checker.getRequestCode().
        if(!permissionsGranted && !shouldShowPermissionReasoning) {
            // Need to request permissions
            ActivityCompat.requestPermissions(activity, checker.getRequiredPermissions(), checker.getRequestCode());
        }

        if(permissionsGranted) {
            checker.onPermissionsGranted();
            // A reasoning dialog left open by an earlier call is closed once everything is
            // granted. The tag must match the one used when showing it.
            DialogFragment df = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("frag_permission_reasoning");
            if (df != null) {
                df.dismiss();
            }
        }
    }



    /*
     * WIFI CONNECTION CHECKER
     */

    /**
     * Selects the best way to check if connected to wifi (depends on API version)
     * @return true if currently connected to wifi
     */
    public static boolean isWifi(Context context) {
        // getAllNetworks exists only from API 21, so older versions query the single Wi-Fi
        // NetworkInfo.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return isOnWifi_New(context);
        } else {
            return isOnWifi_Old(context);
        }
    }

    // Check wifi connection for "old" API.
    private static boolean isOnWifi_Old(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    // Check wifi connection for "new" API.
    // New API is lollipop and above
    @TargetApi(21)
    private static boolean isOnWifi_New(Context context) {
        ConnectivityManager connMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = connMan.getAllNetworks();
        NetworkInfo networkInfo;

        if (networks == null) {
            return false;
        }

        for (Network mNetwork : networks) {
            networkInfo = connMan.getNetworkInfo(mNetwork);

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // Note that the "isAvailable" and "isConnected" functions
                    // check for situations where
                    // a network connection is present but you do not have
                    // full data connection to that network
                    if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the "os.name" system property is 'qnx' (BlackBerry)
     */
    public static boolean isBlackberry() {
        return System.getProperty("os.name").equals("qnx");
    }

    /**
     * Determines the best url to use between the thumbnail and the video URL.
     * Returns the passed URL that is not null, but prioritizes the videoUrl.
     * If both are null, then an empty string is returned, as null Strings are
     * invalid for some Android Media APIs.
     * @param videoUrl Main video URL (prioritized)
     * @param thumbUrl Video URL (fallback)
     * @return The best url to use
     */
    public static String getCorrectVideoUrl(String videoUrl, String thumbUrl) {
        boolean hasVideoUrl = videoUrl != null;
        boolean hasThumbUrl = thumbUrl != null;

        // A non-null videoUrl is returned as is, even when it is empty.
        if(!hasVideoUrl) {
            if(hasThumbUrl) {
                videoUrl = thumbUrl;
            } else {
                videoUrl = "";
            }
        }

        return videoUrl;
    }

    public static int interpolateColors(int first, int second, float progress ){
        float inverse = 1f - progress;

        // Each 8-bit channel is blended linearly and the fraction is truncated by the int cast.
        // For example, blending 0xFF000000 and 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F. Progress 0
        // returns first and progress 1 returns second.
        int b = (int)((first & 0xFF) * inverse + (second & 0xFF) * progress);
        int g = (int)(((first>>8) & 0xFF) * inverse + ((second>>8) & 0xFF) * progress);
        int r = (int)(((first>>16) & 0xFF) * inverse + ((second>>16) & 0xFF) * progress);
        int a = (int)(((first>>24) & 0xFF) * inverse + ((second>>24) & 0xFF) * progress);

        return b | (g<<8) | (r<<16) | (a << 24);
    }
}
