/*
 * Stand-in for Android-PickerView's TimePickerView, written for this app: not the real library.
 * It picks a day on the platform's DatePickerDialog.
 */
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

  public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
  }

  public static class Builder {
    private final Context context;
    private final OnTimeSelectListener listener;

    public Builder(Context context, OnTimeSelectListener listener) {
      this.context = context;
      this.listener = listener;
    }

    /**
     * Which of year, month, day, hours, minutes, seconds to pick. The app asks for year, month
     * and day only, which is what the platform's date dialog picks.
     */
    public Builder setType(boolean[] type) {
      return this;
    }

    public TimePickerView build() {
      return new TimePickerView(context, listener);
    }
  }

  private final Context context;
  private final OnTimeSelectListener listener;
  private final Calendar date = Calendar.getInstance();

  private TimePickerView(Context context, OnTimeSelectListener listener) {
    this.context = context;
    this.listener = listener;
  }

  /**
   * The date the picker opens at.
   */
  public void setDate(Calendar date) {
    this.date.setTimeInMillis(date.getTimeInMillis());
  }

  /**
   * Opens the dialog; the day picked is answered with the time of day of the date set.
   */
  public void show() {
    new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
      @Override public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar picked = (Calendar) date.clone();
        picked.set(year, month, dayOfMonth);
        listener.onTimeSelect(picked.getTime(), view);
      }
    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
  }
}
