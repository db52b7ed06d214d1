/*
 * Gives an EditText in a floating window its copy and paste menu through one entry point;
 * AbstractUtilsHelper.setCopyPaste does the work.
 */
package com.pribevik.floatingapp.texts;

import android.content.Context;
import android.widget.EditText;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.browser.AbstractUtilsHelper;

/**
 * Text helpers for fields shown in floating windows.
 */
public class TextTools
{
	/**
	 * Gives the field its copy and paste action menu.
	 */
	public static void addCopyPaste(EditText text, AbstractApplication application, Context ctx)
	{
		AbstractUtilsHelper.setCopyPaste(text);
	}
}
