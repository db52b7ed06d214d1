/*
 * Overrides only getText to read the "text" extra; launching and finishing come from the parent.
 */
package com.pribevik.floatingapp;

/*
 * Shares the extra text the same way QuickLaunchShareURL shares a URL
 */
public class QuickLaunchShareText extends QuickLaunchShareURL
{
    @Override
    protected String getText()
    {
        return getIntent().getStringExtra("text");
    }
}
