/*
 * Validates phone numbers against a whole-string regular expression, returning false for null.
 */
package com.brabevel.util;

/**
 * 正则校验
 */
public class RexUtil{

	/**
	 * 是否为大陆手机号：11位，1开头，第二位3-9
	 */
	public static boolean checkMobile(String mobile){
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
