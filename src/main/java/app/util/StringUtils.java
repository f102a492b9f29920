/*
 * Stateless string helpers: file size formatting, letter and digit checks, SQL placeholder lists,
 * splitting, trimming, reversing, repeating and reading raw resources as text. No method keeps
 * state and none depends on another.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class StringUtils {

    // работа с числами

    // вычисление размера файла
    public static String formatFileSize(long size, boolean si) {

        int unit = si ? 1000 : 1024;
        // Sizes below one unit, zero and negatives included, are printed as whole bytes, e.g. 512
        // becomes "512 B".
        if (size < unit) {
            return size + " B";
        }
        // The exponent is the floor of the logarithm in the chosen base: 1536 with si false gives
        // 1.06, so exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si true gives "1.5 kB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    // работа со строками

    // делает первую букву строки заглавной
    public static String capitalize(String string) {

        // An empty string is returned as is; the argument must not be null.
        if (string.length() > 0) {
            return string.substring(0, 1).toUpperCase(Locale.getDefault()) + string.substring(1);
        }
        return string;
    }

    // проверяет, содержит ли строка хотя бы одну букву
    public static boolean containsLetter(String string) {

        int len = string.length();
        for (int i = 0; i < len; i++) {
            // Stops at the first letter found, so an empty string gives false.
            if (Character.isLetter(string.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    // проверяет, содержит ли строка только цифры
    public static boolean isDigitsOnly(String value) {
        // An empty string passes; Character.isDigit also accepts non-ASCII digits such as
        // Arabic-Indic ones.
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    // получает массив строковых ресурсов
    public static String[] getStrings(Context context, int... ids) {
        // The result has the same order as ids; no ids gives an empty array.
        String[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            strings[i] = context.getString(ids[i]);
        }

        return strings;
    }

    // формирует строку, вида "?,?,?,?,?" (необходимо при использовании IN для SQLite запроса, с использованием args)
    public static String makePlaceholders(int len) {
        StringBuilder builder = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // For len 3 this yields "?,?,?"; len 0 or less gives "".
            if (i == 0) {
                builder.append("?");
                continue;
            }
            builder.append(",?");
        }

        return builder.toString();
    }

    // заменяет пробелы строки на неразрывные пробелы
    public static String replaceSpacesWithNbsp(String text) {
        // The pattern is a regex matching only the plain space, so tabs and other whitespace are
        // left alone.
        return text.replaceAll(" ", "\u00A0");
    }

    // считывает текст из файла ресурсов
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        byte[] b;
        try {
            // The buffer is sized by available() and filled with a single read call; an
            // IOException returns "", and the finally block closes the stream in both cases.
            b = new byte[inputStream.available()];
            inputStream.read(b);
        } catch (IOException e) {
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        // Bytes are decoded with the platform's default charset.
        return new String(b);
    }

    public static String reverse2(String str) {
        if (str == null) {
            return null;
        }
        // StringBuilder.reverse keeps surrogate pairs in order, so characters outside the basic
        // plane stay intact.
        return new StringBuilder(str).reverse().toString();
    }

    public static String[] splitNonEmpty(String text, String regex) {
        // The list is copied into an ArrayList because the one from Arrays.asList is fixed-size
        // and removeAll on it would throw; for ",a,,b," and "," split gives ["", "a", "", "b"],
        // which becomes ["a", "b"].
        List<String> list = new ArrayList<>(Arrays.asList(text.split(regex)));
        list.removeAll(Collections.singleton(null));
        list.removeAll(Collections.singleton(""));
        return list.toArray(new String[list.size()]);
    }

    public static String trimOrNull(String text) {
        return text == null ? null : text.trim();
    }

    /** The text count times over: repeat("- ", 3) gives "- - - ". */
    public static String repeat(String text, int count) {
        // A count of zero or less gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }
}
