package com.obnetia.sixdegrees.collections;

/**
 * Each interval is a whole number of seconds, and compareTo orders intervals by that count.
 */
public class TimeInterval
                implements Comparable
{
    public static final TimeInterval ONCE_A_SECOND = new TimeInterval(1);
    public static final TimeInterval ONCE_A_MINUTE = new TimeInterval(60);
    public static final TimeInterval ONCE_AN_HOUR = new TimeInterval(3600);
    public static final TimeInterval ONCE_A_DAY = new TimeInterval(86400);

   /**
    * Static fields initialise top to bottom, so the base constants must stay above any field that
    * reads their seconds(). Here 4 * 3600 = 14400 seconds.
    */
   public static final TimeInterval A_FEW_TIMES_A_DAY = new TimeInterval(4*ONCE_AN_HOUR.seconds());
   public static final TimeInterval EVERY_FEW_HOURS =new TimeInterval(3*ONCE_AN_HOUR.seconds());
   public static final TimeInterval EVERY_FEW_MINUTES =new TimeInterval(3*ONCE_A_MINUTE.seconds());
   /**
    * Integer division: 60 / 4 = 15 seconds.
    */
   public static final TimeInterval SEVERAL_TIMES_A_MINUTE =new TimeInterval((ONCE_A_MINUTE.seconds())/4);


   /**
    * These aliases are separate instances with equal seconds. equals is not overridden, so compare
    * them with compareTo, not == or equals.
    */
   public static final TimeInterval OFTEN = new TimeInterval(ONCE_A_MINUTE.seconds());
   public static final TimeInterval SELDOM = new TimeInterval(A_FEW_TIMES_A_DAY.seconds());
     public static final TimeInterval VERY_FREQUENTLY = new TimeInterval(SEVERAL_TIMES_A_MINUTE.seconds());

    private int mOrdinal;

    public TimeInterval(int ordinal)
    {
        mOrdinal = ordinal;
    }

    /**
     * Compares this object to another TimeInterval, such that
     * <LI>if o1.compareTo(o2) < 0, then o1 <i>represents a shorter duration of time</i> than o2
     * <LI> if o1.compareTo(o2) == 0, then o1 equals o2
     * <LI> if o1.compareTo(o2) > 0, then o1 <i>represents a longer duration of time</i> than o2
     * @return a negative integer, zero, or a positive integer as this
     *         object is less than, equal to, or greater than the
     *         specified object.
     * @throws ClassCastException if the specified object is not of a class in
     *         any way comparable with TimeInterval.
     */
    public int compareTo(Object obj)
    {
        if(!(obj instanceof TimeInterval))
            throw new ClassCastException();
        if(mOrdinal < ((TimeInterval)obj).mOrdinal)
            return -1;
        else if(mOrdinal > ((TimeInterval)obj).mOrdinal)
            return 1;
        else
            return 0;
    }

    /**
     * @return the time interval as an integral number of milliseconds.
     */
    public int milliseconds()
    {
        // The int product overflows above 2,147,483 seconds. ONCE_A_DAY gives 86,400,000 ms, which
        // fits.
        return mOrdinal*1000;
    }

    /**
     * @return the time interval as an integral number of seconds.
     */
    public int seconds()
    {
        return mOrdinal;
    }

}
