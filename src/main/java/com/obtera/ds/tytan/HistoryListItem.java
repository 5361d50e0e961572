/*
 * Plain holder for one history row, built by HistoryFragment.toListItem.
 */
package com.obtera.ds.tytan;

public class HistoryListItem {
    public int id;
    public int ack;
    public String date;
    public String time;
    public String code;
    public String carName;

    float latitude;
    float longitude;
}
