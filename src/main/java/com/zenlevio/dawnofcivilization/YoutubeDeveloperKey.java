/*
 * Exposes one public, mutable static string that any code in the process can read or replace.
 */
package com.zenlevio.dawnofcivilization;

public class YoutubeDeveloperKey { public static String DEVELOPER_KEY = ""; }
