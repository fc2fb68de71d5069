/*
 * Formats the current time with the two SimpleDateFormat patterns given at construction. GetTime
 * and GetDate return each part alone. GetCur passes the time, a space and the date, in that order,
 * to StrGen.g.
 */
package com.garbenia.metalk.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenDateTime
{
    private SimpleDateFormat fdate = null;
    private SimpleDateFormat ftime = null;
    private StrGen sg = new StrGen();

    public GenDateTime(String formatdate, String formattime)
    {
        fdate = new SimpleDateFormat(formatdate);
        ftime = new SimpleDateFormat(formattime);
    }
    public String GetCur()
    {
        // Each getter reads the clock itself, so calling GetTime and then GetDate can straddle
        // midnight, whereas GetCur formats one instant for both parts.
        Date dt = new Date(System.currentTimeMillis());
        return  sg.g(ftime.format(dt)," ",fdate.format(dt));
    }
    public String GetTime()
    {
        Date dt = new Date(System.currentTimeMillis());
        return  ftime.format(dt);
    }
    public String GetDate()
    {
        Date dt = new Date(System.currentTimeMillis());
        return  fdate.format(dt);
    }
}
