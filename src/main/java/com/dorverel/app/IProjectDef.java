/*
 * Declares the project name constant for any class implementing this interface.
 */
package com.dorverel.app;

public interface IProjectDef{

    public static final String APP_NAME =  "TSXCTZB";//项目名称
	
}
