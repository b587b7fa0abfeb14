/*
 * Groups the animes listed for one calendar date and turns that date's weekday into a short text
 * label, from either of two label sets. Both label methods read DAY_OF_WEEK from date, so date
 * must be set before either is called.
 */
package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;

import java.util.Calendar;

public class Timetable extends Entity {
    
    private static final long serialVersionUID = 1L;
    
    private Anime[] animes;
    private Calendar date;

    
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    @Override
    public ContentValues toUpdateContentValues() {
        return null;
    }

    public Anime[] getAnimes() {
        return animes;
    }

    public void setAnimes(Anime[] animes) {
        this.animes = animes;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
    /**
     * The switch gives each of the seven DAY_OF_WEEK values its own label; date must be non-null.
     */
    public String getDateChineseDescription(){
        Integer weekday = this.getDate().get(Calendar.DAY_OF_WEEK);
        String chineseDescription = null;
        switch(weekday){
        case Calendar.SUNDAY:
            chineseDescription = "星期日";
            break;
        case Calendar.MONDAY:
            chineseDescription = "星期一";
            break;
        case Calendar.TUESDAY:
            chineseDescription = "星期二";
            break;
        case Calendar.WEDNESDAY:
            chineseDescription = "星期三";
            break;
        case Calendar.THURSDAY:
            chineseDescription = "星期四";
            break;
        case Calendar.FRIDAY:
            chineseDescription = "星期五";
            break;
        case Calendar.SATURDAY:
            chineseDescription = "星期六";
            break;
        }
        return chineseDescription;
    }
    
    /**
     * Calendar numbers the weekdays from 1 (SUNDAY) to 7 (SATURDAY), so weekday-1 indexes the
     * array from 0. For example, MONDAY is 2, which gives index 1 and the second label.
     */
    public String getDataJapaneseDescription(){
        Integer weekday = this.getDate().get(Calendar.DAY_OF_WEEK);
        String[] desc = {"日","月","火","水","木","金","土"};
        return desc[weekday-1];
    }

    
}
