/*
 * Turns the chosen theme and color numbers into style, color and drawable resource ids. These are
 * held in static fields that other code can read only after initTheme has run.
 */
package com.qualario.wear.calendar.data;

import android.content.Context;

import com.qualario.wear.R;

public class ThemeConfig {
    /**
     * Stays 0 until initTheme assigns a style.
     */
    public static int themeRes;
    public static boolean isRound = false;
    public static int holidayColor = 0;
    public static int satColor     = 0;
    public static int mainColor = 0;
    public static int todayFontColor = 0;

    public static int eventMarkResId = 0;
    public static int buttonBackgroundResId = 0;

    public static void initTheme(Context context, int selectedTheme, int selectedColor) {
        // Theme 0 selects the dark style. The default label placed before case 1 sends every other
        // value, such as 5 or -1, to the light style.
        switch (selectedTheme) {
            case 0:
                themeRes = R.style.ThemeDark;
                break;
            default:
            case 1:
                themeRes = R.style.ThemeLight;
                break;
        }

        // The holiday and Saturday colors are the same for every color choice.
        holidayColor = context.getResources().getColor(R.color.holiday);
        satColor     = context.getResources().getColor(R.color.sat);

        // Colors 0 to 3 choose blue, purple, green and orange. Value 4, and any unlisted value
        // such as 7 or -1, falls through the default label to red. Each case sets the main color,
        // the today color, the event mark and the button background together.
        switch (selectedColor) {
            case 0:
                mainColor = context.getResources().getColor(R.color.theme_blue);
                todayFontColor      = context.getResources().getColor(R.color.theme_blue_today);
                eventMarkResId = R.drawable.blue_event_mark;
                buttonBackgroundResId = R.drawable.blue_btn_default_holo_light;
                break;
            case 1:
                mainColor = context.getResources().getColor(R.color.theme_purple);
                todayFontColor      = context.getResources().getColor(R.color.theme_purple_today);
                eventMarkResId = R.drawable.purple_event_mark;
                buttonBackgroundResId = R.drawable.purple_btn_default_holo_light;
                break;
            case 2:
                mainColor = context.getResources().getColor(R.color.theme_green);
                todayFontColor      = context.getResources().getColor(R.color.theme_green_today);
                eventMarkResId = R.drawable.green_event_mark;
                buttonBackgroundResId = R.drawable.green_btn_default_holo_light;
                break;
            case 3:
                mainColor = context.getResources().getColor(R.color.theme_orange);
                todayFontColor      = context.getResources().getColor(R.color.theme_orange_today);
                eventMarkResId = R.drawable.orange_event_mark;
                buttonBackgroundResId = R.drawable.orage_btn_default_holo_light;
                break;
            default:
            case 4:
                mainColor = context.getResources().getColor(R.color.theme_red);
                todayFontColor      = context.getResources().getColor(R.color.theme_red_today);
                eventMarkResId = R.drawable.red_event_mark;
                buttonBackgroundResId = R.drawable.red_btn_default_holo_light;
                break;
        }
    }
}
