/*
 * One shared 24-hour formatter in the default locale, giving times such as 14:05.
 */
package ad.report;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFormatter {
   public static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
}
