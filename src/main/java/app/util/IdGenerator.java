package app.util;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public abstract class IdGenerator {
    public static long generateId() {
        return generateIdWithDigits(4);
    }

    public static long generateIdWithDigits(int digits) {
        // строим множитель, например, для 4 цифр, он должен быть равным 10000
        int mult = 1;
        for (int i = 0; i < digits; i++) {
            mult *= 10;
        }

        // генерация числа в мс + рандом, например, для 4 цифр, последние 4 цифры будут рандомом
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // With 4 digits and time 1000 ms the id lies between 10,000,000 and 10,009,999; mult fits
        // an int only up to 9 digits.
        long result = c.getTimeInMillis() * mult;
        result += new Random().nextInt(mult);
        return result;
    }
}
