/*
 * Stand-in for the JavaScript engine of the platform's WebView, which Robolectric does not run:
 * javascript: URLs are evaluated by Rhino, with the objects the code registered through
 * addJavascriptInterface bound under their names. Registered for every test and try in
 * robolectric.properties.
 */
package com.pribevik.floatingapp.host;

import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@Implements(WebView.class)
public class ShadowJavaScriptWebView extends ShadowWebView
{
	private final Map<String, Object> interfaces = new HashMap<String, Object>();

	@Implementation
	@Override
	protected void addJavascriptInterface(Object object, String name)
	{
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		super.loadUrl(url);
		if (url.startsWith("javascript:"))
			evaluate(url.substring("javascript:".length()));
	}

	/**
	 * Runs a script against the registered interfaces and returns its value as text. A script
	 * that fails (there is no page document here) gives null, as a page's error would not reach
	 * the app either.
	 */
	public String evaluate(String script)
	{
		Context cx = Context.enter();
		try
		{
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			for (Map.Entry<String, Object> e : interfaces.entrySet())
				ScriptableObject.putProperty(scope, e.getKey(), Context.javaToJS(e.getValue(), scope));
			return Context.toString(cx.evaluateString(scope, script, "page", 1, null));
		}
		catch (RhinoException e)
		{
			return null;
		}
		finally
		{
			Context.exit();
		}
	}
}
