/*
 * Holds the speech-recognition settings as static fields, so every instance and every caller reads
 * and writes one shared set of values. The constructor registers the newest instance for
 * getTheConfig, which returns null until one has been built, so construction must come before any
 * lookup. Most members are plain update/get pairs. AutoResourceSelectionSetting adds a rule on
 * top: the partial count of a finished recognition sets or clears a forced-offline flag, which
 * then overrides the stored offline preference whenever getPreferOffline is read.
 */
package com.zenlevio.dawnofcivilization;

import android.speech.RecognizerIntent;

public class STTConfig {

    /**
     * Last constructed instance, handed out by getTheConfig; a later constructor replaces it and
     * keeps every static setting except useDefault.
     */
    private static STTConfig me = null;
    //configurables
    private static boolean useDefault = true;
    private static String lang_mod = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM;
    private static String lang_pref = "en-US";
    private static int    max_results = 10;
    private static boolean partial_results = true;
    private static boolean prefer_offline = false;
    private static boolean only_pref_lang = true;
	private static String user_default_message = "";
    private static int input_complete_silence_mills = 3500;
    private static int input_minimum_length_mills = 500;
    private static int input_possibly_complete_silence_mills = 2500;
    private static boolean auto_resource_select = true;
    // force set offline when bad STT repond
    private static boolean force_offline = false;
    /**
     * Only stored and read back through setForceCloseStatus and getForceCloseStatus; no rule in
     * this class depends on it.
     */
    private static boolean force_close = false;

    public STTConfig()
    {
        Debug.show_debug("------- CALL SPEECH SERVICE CREATE SETTINGS --------");
        me = this;
        // Each construction resets useDefault to true, even if an earlier instance had switched it
        // off.
        useDefault = true;
    };

    public static STTConfig getTheConfig()
    {
        if (me!=null)
        {
            return me;
        } else {
            Debug.show_debug("------- SPEECH SERVICE SETTINGS NOT READY --------");
            return null;
        }
    }

    public void updateUseDefault(boolean setting)
    {
        useDefault = setting;
    }

    public boolean isUseDefault()
    {
        return useDefault;
    }

    /**
     * Code 1 selects free form and 2 selects web search; any other value, including 0 or
     * negatives, falls back to free form.
     */
    public void updateLanguageModel(int code)
    {
        switch (code)
        {
            case 1: lang_mod = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM; break;
            case 2: lang_mod = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH; break;
            default: lang_mod = RecognizerIntent.LANGUAGE_MODEL_FREE_FORM; break;
        }
    }

    public String getLanguageModel() { return lang_mod; }

    /**
     * Stores a language tag, upper-casing the country part when it is written all in lower case,
     * so "en-us" becomes "en-US" while "en-US" and "en-Us" pass through unchanged; a tag without
     * "-" is stored as given after a warning log.
     */
    public void updateLanguagePref(String code)
    {
        // normalise a lower case country code to upper case
        String[] lang_code = code.split("-");
        if (lang_code.length > 1)
        {
            // The test is equality with the lower-cased form, so a part with no letters such as
            // "419" also counts as lower case and is left as is; a rewrite keeps only the first
            // two parts, so "zh-hans-cn" is stored as "zh-HANS".
            if (lang_code[1].equals(lang_code[1].toLowerCase())) {
                Debug.show_debug("STT config updateLanguagePref lower case country code detected");
                lang_code[1] = lang_code[1].toUpperCase();
                code = lang_code[0] + "-" + lang_code[1];
                Debug.show_debug("STT config updateLanguagePref new lang_code: " + code);
            }
        }
        else {
            Debug.show_debug("WARNING STT config updateLanguagePref only set the lang code without the country code lang_code: " + code);
        }

        lang_pref = code;
    }

    public String getLanguagePref() { return lang_pref; }

    public void updateMaxResults(int max)
    {
        max_results = max;
    }

    public int getMaxResults() { return max_results; }

    public void updatePartialResults(boolean onOff)
    {
        partial_results = onOff;
    }

    public boolean getPartialResults() { return partial_results; }

    public void updatePreferOffline(boolean onOff)
    {
        prefer_offline = onOff;
    }

    /**
     * True while force_offline is set, whatever prefer_offline holds; prefer_offline keeps the
     * game's own setting.
     */
    public boolean getPreferOffline() {
        if (force_offline == true)
        {
            return true;
        }
        return prefer_offline;
    }

    public void updateOnlyPreferedLang(boolean onOff)
    {
        only_pref_lang = onOff;
    }

    public boolean getOnlyPreferedLang() { return only_pref_lang; }

    public void updateCompleteSilenceMills(int val)
    {
        Debug.show_debug("STTConfig updateCompleteSilenceMills val: " + val);
        input_complete_silence_mills = val;
    }

    public int getCompleteSilenceMills() { return input_complete_silence_mills; }

    public void updateMinimumLengthMills (int val)
    {
        Debug.show_debug("STTConfig updateMinimumLengthMills val: " + val);
        input_minimum_length_mills = val;
    }

    public int getMinimumLengthMills() { return input_minimum_length_mills; }

    public void updatePossiblyCompleteSilenceMills(int val)
    {
        Debug.show_debug("STTConfig updatePossiblyCompleteSilenceMills val: " + val);
        input_possibly_complete_silence_mills = val;
    }

    public int getPossiblyCompleteSilenceMills() { return input_possibly_complete_silence_mills; }

    public void updateUserDefaultMessage(String mess)
    {
        user_default_message = mess;
    }

    public String getUserDefaultMessage() { return user_default_message; }

    public void setAutoResourceSelection (boolean setter)
    {
        auto_resource_select = setter;
    }

    public boolean getAutoResourceSelection (){
        return auto_resource_select;
    }

    public void setForceCloseStatus (boolean setter)
    {
        force_close = setter;
    }

    public boolean getForceCloseStatus (){
        return force_close;
    }

    /**
     * Takes the number of partial-result callbacks one session produced and acts only while auto
     * resource selection is on. More than 5 partials, e.g. 6, sets force_offline unless offline is
     * already preferred. 5 or fewer, e.g. 3, clears force_offline if it was set. One slow online
     * session therefore pushes the next call offline, and one quick session brings it back.
     */
    public void AutoResourceSelectionSetting(int getIntoPartial)
    {
        Debug.show_debug("STT AutoResourceSelectionSetting auto resource = "+ auto_resource_select + ", getIntoPartial = " + getIntoPartial + ", force_offline = "+ force_offline);
        if(auto_resource_select == true )
        {
            if(getIntoPartial>5)
            {
                // When prefer_offline is already true, getPreferOffline returns true anyway, so
                // forcing is not needed.
                if (prefer_offline == false)
                {
                    // bad respond: use offline resources for the next call
                    force_offline = true;
                    Debug.show_debug("STT AutoResourceSelectionSetting bad respond set offline for next STT call");
                }
            }
            else
            {
                // good respond
                if(force_offline == true )
                {
                    force_offline = false;
                    Debug.show_debug("STT AutoResourceSelectionSetting good respond set online for next STT call");
                }
            }
        }
    }
}
