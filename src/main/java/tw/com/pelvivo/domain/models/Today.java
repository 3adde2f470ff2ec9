/*
 * Formats the current time with SimpleDateFormat into the public date field, by default as
 * "yyyy-MM-dd HH:mm:ss".
 */
package tw.com.pelvivo.domain.models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Today {
    public String date; //TODAY
    private String dateFormat;
    public Today() {
        this("yyyy-MM-dd HH:mm:ss");
    }

    public Today(String dateFormat) {
        this.dateFormat = dateFormat;
        setNow(dateFormat);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * date is refreshed only by the constructors, getNow and setNow. setDateFormat and toString
     * leave it as is, and getNow(String) keeps the stored format.
     */
    public String getNow() {
        setNow(dateFormat);
        return date;
    }

    public String getNow(String dateFormat) {
        setNow(dateFormat);
        return date;
    }

    public void setNow(String dateFormat) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(dateFormat);
        date = sDateFormat.format(new Date());
    }

    @Override
    public String toString() {
        return date;
    }
}
