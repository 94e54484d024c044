/*
 * Holds two string keys as public static fields that other classes read.
 */
package com.obletia.ftpclient.utils;

public class Constants {
	
	 public static String IS_WORK_SERVICE = "working_service";
	 public static String MUST_UPDATE = "must_update";
}
