/*
 * Supplies the selectable interface languages for a spinner. They are held in three parallel
 * static vectors, where index i is the same language's display name, language code and country,
 * and also its adapter position. getInstance builds one shared adapter from the names; the static
 * lookups translate between positions and code/country pairs.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.Vector;

public class LangsAdapter extends ArrayAdapter
{
    /**
     * Built once, with the context of the first getInstance call, and reused for all later
     * callers.
     */
    private static LangsAdapter inner = null;
    private static Vector<String> langName = new Vector<String>();
    private static Vector<String> langCode = new Vector<String>();
    private static Vector<String> langCountry = new Vector<String>();
    /**
     * The order here fixes the positions: cs is 0, en is 2, pt-BR is 6 and fa is 13. An empty
     * country means the code alone identifies the language.
     */
    static
    {
        addPair("Česky", "cs", "");
        addPair("Deutsch", "de", "");
        addPair("English", "en", "");
        addPair("Español", "es", "");
        addPair("Français", "fr", "");
        addPair("Italiano", "it", "");
        addPair("Português (Brasil)", "pt", "BR");
        addPair("Slovenčina", "sk", "");
        addPair("Svenska", "sv", "");
        addPair("Tiếng việt", "vi", "");
        addPair("Русский", "ru", "");
        addPair("한국어 (Korean)", "ko", "");
        addPair("日本語 (Japanese)", "ja", "");
        addPair("فارسی (Farsi)", "fa", "");
    }

    public LangsAdapter(Context context, int resource)
    {
        super(context, resource);
    }

    private static void addPair(String name,
                                String code,
                                String country)
    {
        langName.add(name);
        langCode.add(code);
        langCountry.add(country);
    }

    public static LangsAdapter getInstance(Context inst)
    {
        if (inner == null)
        {
            inner = new LangsAdapter(inst, R.layout.spinner_item);
            Iterator<String> langList = langName.iterator();
            while (langList.hasNext())
            {
                inner.add(langList.next());
            }
        }
        return inner;
    }

    /**
     * getCode and getCountry expect a position from 0 to 13; Vector.get throws for any other
     * value.
     */
    public static String getCode(int id)
    {
        return langCode.get(id);
    }

    public static String getCountry(int id)
    {
        return langCountry.get(id);
    }

    /**
     * Returns the last index whose code matches, or -1 when none does.
     */
    public static int getIdByCode(String code)
    {
        int ret = -1;
        for (int i=0; i<langCode.size(); i++)
        {
            if (langCode.get(i).equals(code))
                ret = i;
        }
        return ret;
    }

    /**
     * Picks the first entry with the code whose own country is empty, or where the requested
     * country is empty or equal. ("pt", "") and ("pt", "BR") both give 6. ("pt", "PT") matches
     * nothing and falls back to getId("en", ""), which returns 2 and ends the recursion, because
     * "en" is listed with an empty country.
     */
    public static int getId(String code, String country)
    {
        if (code == null) code = "en";
        if (country == null) country = "";
        for (int i=0; i<langCode.size(); i++)
        {
            if (langCode.get(i).equals(code))
            {
                String lcountry = langCountry.get(i);
                if (lcountry.equals(""))
                    return i;
                if (country.equals(""))
                    return i;
                if (lcountry.equals(country))
                    return i;
            }
        }
        return getId("en", "");
    }
};
