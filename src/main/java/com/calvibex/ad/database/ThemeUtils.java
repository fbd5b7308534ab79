/*
 * Chooses the activity theme and theme-dependent colors from the night_mode flag in the
 * SettingConstants.settingTable preferences, using light mode when the flag was never saved.
 * applyNightModeTheme maps the activity's class name through an index to a light or dark style.
 * getThemeColorHex and the two badge readers resolve attributes from whatever theme the activity
 * currently holds, so they reflect that choice only after it has been applied. The three
 * ...ColorRes methods skip the theme and return color resource IDs picked directly from the flag.
 */
package com.calvibex.ad.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import com.calvibex.ad.R;

public class ThemeUtils {

    /**
     * Получить цвет темы в строковом формате
     */
    public static String getThemeColorHex(Context context) {

        final TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so data holds the
        // color when title_color resolves to a color.
        context.getTheme().resolveAttribute(R.attr.title_color, typedValue, true);

        // отрезаем прозрачность
        int colorWithoutTransparency = typedValue.data & 0x00FFFFFF;

        // преобразуем в шестнадцатиричный формат
        String colorString = String.format("#%06X", colorWithoutTransparency);

        // Masking keeps the RGB bytes, so 0x803F51B5 becomes 0x3F51B5 and formats as "#3F51B5".
        // %06X pads with zeros and uses upper case, so 0xFF0000FF gives "#0000FF".
        return colorString;
    }

    /**
     * Установка темы, исходя из настроек
     */
    public static void applyNightModeTheme(Activity activity) {

        // получаем доступ к настроечной базе данных
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SettingConstants.settingTable, Context.MODE_PRIVATE);

        // проверяем какую тему выбрал пользователь
        boolean nightMode = sharedPref.getBoolean("night_mode", false);

        // The starting value 6 is always replaced, because the class-name switch in either branch
        // assigns in every case, including the default.
        int themeIndex = 6;

        if (nightMode) {
            // включен ночной режим

            String localClassName = activity.getLocalClassName();
            // getLocalClassName returns the class name relative to the app package, for example
            // "ui.activity.setting.Notify". An activity that is renamed or moved no longer matches
            // and falls to -1.
            switch (localClassName) {
                case "ui.activity.Main":
                    themeIndex = 1;
                    break;
                case "ui.activity.Details":
                    themeIndex = 2;
                    break;
                case "ui.activity.DetailFullInfo":
                    themeIndex = 3;
                    break;
                case "ui.activity.Torrents":
                    themeIndex = 4;
                    break;
                case "ui.activity.Comments":
                    themeIndex = 5;
                    break;
                case "ui.activity.QuestionPage":
                    themeIndex = 6;
                    break;
                case "ui.activity.QuestionsTitle":
                    themeIndex = 7;
                    break;
                case "ui.activity.QuestionAdd":
                    themeIndex = 8;
                    break;
                case "ui.activity.Settings":
                    themeIndex = 9;
                    break;
                case "ui.activity.setting.Notify":
                    themeIndex = 10;
                    break;
                case "ui.activity.setting.Account":
                    themeIndex = 11;
                    break;
                case "ui.activity.Donations":
                    themeIndex = 12;
                    break;
                case "ui.activity.Search":
                    themeIndex = 13;
                    break;
                case "ui.activity.TitleCalendar":
                    themeIndex = 14;
                    break;
                case "ui.activity.ProxySettings":
                    themeIndex = 15;
                    break;
                default:
                    themeIndex = -1;
                    break;
            }

            // Index -1 shares the default branch with index 1, so any unlisted activity gets
            // MainThemeDark, and indices 9 to 11 share SettingsDark. setTheme affects only views
            // inflated afterwards, so this method has to run before the activity calls
            // setContentView.
            switch (themeIndex) {
                case 1:
                default:
                    activity.setTheme(R.style.MainThemeDark);
                    break;
                case 2:
                    activity.setTheme(R.style.DetailsThemeDark);
                    break;
                case 3:
                    activity.setTheme(R.style.DetailFullInfoDark);
                    break;
                case 4:
                    activity.setTheme(R.style.TorrentsDark);
                    break;
                case 5:
                    activity.setTheme(R.style.CommentsDark);
                    break;
                case 6:
                    activity.setTheme(R.style.QuestionPageDark);
                    break;
                case 7:
                    activity.setTheme(R.style.QuestionsTitleDark);
                    break;
                case 8:
                    activity.setTheme(R.style.QuestionAddDark);
                    break;
                case 9:
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case 10:
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case 11:
                    activity.setTheme(R.style.SettingsDark);
                    break;
                case 12:
                    activity.setTheme(R.style.DonationsDark);
                    break;
                case 13:
                    activity.setTheme(R.style.SearchActivityDark);
                    break;
                case 14:
                    activity.setTheme(R.style.CalendarThemeDark);
                    break;
                case 15:
                    activity.setTheme(R.style.ProxySettingsDark);
                    break;
            }

        } else {
            // включен светлый режим

            String localClassName = activity.getLocalClassName();
            // Repeats the name-to-index table of the night branch. A new activity has to be added
            // to both tables, or it gets the main theme in the mode where it is missing.
            switch (localClassName) {
                case "ui.activity.Main":
                    themeIndex = 1;
                    break;
                case "ui.activity.Details":
                    themeIndex = 2;
                    break;
                case "ui.activity.DetailFullInfo":
                    themeIndex = 3;
                    break;
                case "ui.activity.Torrents":
                    themeIndex = 4;
                    break;
                case "ui.activity.Comments":
                    themeIndex = 5;
                    break;
                case "ui.activity.QuestionPage":
                    themeIndex = 6;
                    break;
                case "ui.activity.QuestionsTitle":
                    themeIndex = 7;
                    break;
                case "ui.activity.QuestionAdd":
                    themeIndex = 8;
                    break;
                case "ui.activity.Settings":
                    themeIndex = 9;
                    break;
                case "ui.activity.setting.Notify":
                    themeIndex = 10;
                    break;
                case "ui.activity.setting.Account":
                    themeIndex = 11;
                    break;
                case "ui.activity.Donations":
                    themeIndex = 12;
                    break;
                case "ui.activity.Search":
                    themeIndex = 13;
                    break;
                case "ui.activity.TitleCalendar":
                    themeIndex = 14;
                    break;
                case "ui.activity.ProxySettings":
                    themeIndex = 15;
                    break;
                default:
                    themeIndex = -1;
                    break;
            }

            // Same mapping onto the light styles: unknown activities get MainTheme, and the
            // Settings, Notify and Account screens share Settings.
            switch (themeIndex) {
                case 1:
                default:
                    activity.setTheme(R.style.MainTheme);
                    break;
                case 2:
                    activity.setTheme(R.style.DetailsTheme);
                    break;
                case 3:
                    activity.setTheme(R.style.DetailFullInfo);
                    break;
                case 4:
                    activity.setTheme(R.style.Torrents);
                    break;
                case 5:
                    activity.setTheme(R.style.Comments);
                    break;
                case 6:
                    activity.setTheme(R.style.QuestionPage);
                    break;
                case 7:
                    activity.setTheme(R.style.QuestionsTitle);
                    break;
                case 8:
                    activity.setTheme(R.style.QuestionAdd);
                    break;
                case 9:
                    activity.setTheme(R.style.Settings);
                    break;
                case 10:
                    activity.setTheme(R.style.Settings);
                    break;
                case 11:
                    activity.setTheme(R.style.Settings);
                    break;
                case 12:
                    activity.setTheme(R.style.Donations);
                    break;
                case 13:
                    activity.setTheme(R.style.SearchActivity);
                    break;
                case 14:
                    activity.setTheme(R.style.CalendarTheme);
                    break;
                case 15:
                    activity.setTheme(R.style.ProxySettings);
                    break;

            }
        }
    }

    /**
     * Reads the same night_mode key as applyNightModeTheme, with false when it was never saved, so
     * it matches the applied theme unless the flag changed after the activity set its theme.
     */
    public static boolean isNightMode(Activity activity) {

        // получаем доступ к настроечной базе данных
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SettingConstants.settingTable, Context.MODE_PRIVATE);

        // проверяем какую тему выбрал пользователь
        return sharedPref.getBoolean("night_mode", false);
    }

    /**
     * Получить цвет фона бэйджа
     */
    public static int getBadgeBgColor(Activity activity) {

        // 0 is returned when the current theme does not define badge_bg_color, and as an ARGB int
        // that is fully transparent.
        int color = 0;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(R.attr.badge_bg_color, typedValue, true)) {
            color = typedValue.data;
        }

        return color;

    }

    /**
     * Получить цвет текста бэйджа
     */
    public static int getBadgeTextColor(Activity activity) {

        // Same lookup for badge_text_color, again giving 0 when the theme lacks the attribute.
        int color = 0;
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(R.attr.badge_text_color, typedValue, true)) {
            color = typedValue.data;
        }

        return color;

    }

    /**
     * Получение ID цветового ресурса для рекламы
     */
    public static int getAdColorRes(Activity activity) {

        // получаем доступ к настроечной базе данных
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SettingConstants.settingTable, Context.MODE_PRIVATE);

        // проверяем какую тему выбрал пользователь
        boolean nightMode = sharedPref.getBoolean("night_mode", false);

        // Returns a resource ID, not a color value, so callers have to resolve it, for example
        // with ContextCompat.getColor.
        if (nightMode) {
            return R.color.adYellow;
        } else {
            return R.color.adRed;
        }
    }

    /**
     * Получение ID цветового ресурса в зависимости от темы
     */
    public static int getCardColorRes(Activity activity) {

        // получаем доступ к настроечной базе данных
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SettingConstants.settingTable, Context.MODE_PRIVATE);

        // проверяем какую тему выбрал пользователь
        boolean nightMode = sharedPref.getBoolean("night_mode", false);

        // Night mode gives md_grey_700 cards and day mode md_grey_400. getTextColorRes returns the
        // other shade in each mode, so card and text never share a grey.
        if (nightMode) {
            return R.color.md_grey_700;
        } else {
            return R.color.md_grey_400;
        }
    }

    /**
     * Получение ID цветового ресурса текста в зависимости от темы
     */
    public static int getTextColorRes(Activity activity) {

        // получаем доступ к настроечной базе данных
        SharedPreferences sharedPref = activity.getSharedPreferences(
                SettingConstants.settingTable, Context.MODE_PRIVATE);

        // проверяем какую тему выбрал пользователь
        boolean nightMode = sharedPref.getBoolean("night_mode", false);

        // Mirror of getCardColorRes: night mode gets md_grey_400 text over md_grey_700 cards, and
        // day mode the reverse.
        if (nightMode) {
            return R.color.md_grey_400;
        } else {
            return R.color.md_grey_700;
        }
    }
}
