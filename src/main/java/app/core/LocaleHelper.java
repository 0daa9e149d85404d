/*
 * Returns a Context whose resources use English when AppSettings.getLanguage() is 2, and
 * Simplified Chinese for any other value; the rest of the current configuration is copied
 * unchanged.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import app.device.AppSettings;

/**
 * 按设置的语言包装Context：1 中文，2 英文
 */
public class LocaleHelper {

    public static Context wrap(Context context) {
        Locale locale = AppSettings.getLanguage() == 2 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
