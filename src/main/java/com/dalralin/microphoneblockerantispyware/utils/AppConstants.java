/*
 * Holds one public static string field, TAG, readable from any class.
 */
package com.dalralin.microphoneblockerantispyware.utils;

public class AppConstants {
    public static String TAG = "Microphone Blocker";
}
