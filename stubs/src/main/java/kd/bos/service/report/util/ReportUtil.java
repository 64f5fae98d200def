// Stand-in for the host platform's class: checks report parts before they are saved.
package kd.bos.service.report.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.report.ReportCotent;

public class ReportUtil {
    private ReportUtil() {
    }

    /** A part can be used when every field except the ignored ones is set (texts and tables not empty). */
    public static boolean checkReportCanUse(ReportCotent reportCotent, List<String> ignoreFields) {
        if (reportCotent == null) {
            return false;
        }
        for (Field field : ReportCotent.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || ignoreFields.contains(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(reportCotent);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null || (value instanceof CharSequence && value.toString().isEmpty())
                    || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
