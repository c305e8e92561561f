/*
 * Static constants shared by callers: three integer decision codes and one endpoint product name.
 */
package com.telvorio.manager.utils;

public class ApiProductConstants {

    public static final int DECISION_YES = 0;
    public static final int DECISION_MAYBE = 1;
    public static final int DECISION_NO = 2;

    public static final String ENDPOINT_PRODUCT_NAME = "accelerate";
}
