/*
 * Holds one global static listener slot that receives a chosen from-to date range.
 */
package com.f2p.face2place.managers;

import java.util.Date;

public class DateSelectorManager {
  public static OnDateSelectorListener listener = null;

  public interface OnDateSelectorListener {
    void onDateResult(Date dateFrom, Date dateTo);
  }
}
