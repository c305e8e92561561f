/*
 * Strings the AppInfoProvider's AppInfo returns as app name and token.
 */
package com.telvorio.candidate.utils;

public class ProductConstants
{
    public static final String PRODUCT_NAME = "Accelerate";

    public static final String APPLICATION_TOKEN = "Accelerate Android Candidate App";

}
