/*
 * Applies the saved language preference to the app's resources and offers a single-choice dialog
 * to change it. Both methods read the preference through RecorderPrefs and share languageCodes,
 * whose index doubles as the dialog item index.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.R;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.util.Locale;

public final class LanguageUtils {
    /**
     * Index 0, "system", means follow the device language; four entries carry a region after an
     * underscore.
     */
    public static final String[] languageCodes = new String[]{"system", "ar", "bn", "cs", "de", "en", "es", "fa", "fr", "hi", "hu", "it", "iw", "ja", "jv", "ko", "pa", "pl", "pt_BR", "pt_PT", "ru", "th", "tr", "vi", "zh_CN", "zh_TW"};

    public static void applyLocale() {
        Resources res = App.getAppContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String locale = RecorderPrefs.getLanguage();
        // An empty preference, as before any choice, is treated like "system"; only the device's
        // language is kept, not its country.
        if (locale.equals("") || locale.equals(languageCodes[0])) {
            conf.locale = new Locale(Locale.getDefault().getLanguage());
        } else if (locale.equals("pt_BR")) {
            conf.locale = new Locale("pt", "BR");
        } else if (locale.equals("pt_PT")) {
            conf.locale = new Locale("pt", "PT");
        } else if (locale.equals("zh_CN")) {
            conf.locale = new Locale("zh", "CN");
        } else if (locale.equals("zh_TW")) {
            conf.locale = new Locale("zh", "TW");
        } else {
            // Any other code becomes the language alone, e.g. "iw" gives new Locale("iw").
            conf.locale = new Locale(locale);
        }
        // Updates the application's resources in place, so later resource lookups use the chosen
        // locale.
        res.updateConfiguration(conf, dm);
    }

    public static void showLanguageDialog(final Context context) {
        String[] Languages = new String[languageCodes.length];
        Languages[0] = context.getString(R.string.system_default);
        // Stays -1, checking no item, when the saved value matches no code, such as the empty
        // default.
        int selected = -1;
        if (RecorderPrefs.getLanguage().equals(languageCodes[0])) {
            selected = 0;
        }
        for (int i = 1; i < languageCodes.length; i++) {
            if (RecorderPrefs.getLanguage().equals(languageCodes[i])) {
                selected = i;
            }
            if (languageCodes[i].equals("pt_BR")) {
                // Each label is the locale's name in its own language, e.g. "de" shows as
                // "Deutsch".
                Languages[i] = new Locale("pt", "BR").getDisplayName(new Locale("pt", "BR"));
            } else if (languageCodes[i].equals("pt_PT")) {
                Languages[i] = new Locale("pt", "PT").getDisplayName(new Locale("pt", "PT"));
            } else if (languageCodes[i].equals("zh_CN")) {
                Languages[i] = new Locale("zh", "CN").getDisplayName(new Locale("zh", "CN"));
            } else if (languageCodes[i].equals("zh_TW")) {
                Languages[i] = new Locale("zh", "TW").getDisplayName(new Locale("zh", "TW"));
            } else {
                Languages[i] = new Locale(languageCodes[i]).getDisplayName(new Locale(languageCodes[i]));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.language);
        builder.setIcon(R.drawable.ic_language_black_24dp);
        builder.setSingleChoiceItems(Languages, selected, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stores the code at the clicked index, then restarts the app through
                // DsUtils.restartApp.
                RecorderPrefs.saveString(DsUtils.getString(R.string.PREF_LANGUAGE), languageCodes[which]);
                DsUtils.restartApp(context);
            }
        });
        builder.create().show();
    }
}
