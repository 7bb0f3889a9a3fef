/*
 * Supplies the pages of a twelve-row, one-column grid pager in which row 3 is the current month
 * and each other row is shifted from it by one month per row. Two static collections are shared by
 * the adapter and its pages. One is the list of pages that currently have a view, added to in
 * onCreateView and removed from in onDestroyView. The other stores received event data keyed by
 * the row number as a string; the adapter's constructor replaces both. Each page draws a day grid
 * from WUtils.getTable, colours weekends, events and holidays, overlays a circle on today's cell,
 * and opens the daily view for a tapped day, either directly or through a date picker.
 */
package com.qualario.wear.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualario.wear.R;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;
import com.qualario.wear.calendar.view.ColorCircleDrawable;
import com.qualario.wear.calendar.view.DatePicker;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WMonthlyPagerAdapter extends FragmentGridPagerAdapter {
	private static final int MONTH_FMT_MAX_CNT = 3;
	/**
	 * Row of the current month; rows 0 to 11 cover the months from three before today's to eight
	 * after it.
	 */
	static final int MonthOfTodayRow = MONTH_FMT_MAX_CNT;
	private static final int MAX_ROW = MonthOfTodayRow * 4;
	private static final int MAX_COL = 1;
	/**
	 * Static so that the nested fragments, which hold no adapter reference, can register
	 * themselves and read the stored data; a new adapter instance resets both for every page.
	 */
	private static ArrayList<MonthFmt> mMonthFmtList;
	private static HashMap<String, JSONObject> mMonthEventMap;
	private static final String TAG = "WMonthlyPagerAdapter";
	private Context mContext;
	private Calendar mToday;
	private Calendar mMinDay;
	private Calendar mMaxDay;

	public WMonthlyPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
		mToday = Calendar.getInstance();
		mMinDay = Calendar.getInstance();
		mMaxDay = Calendar.getInstance();
		mMinDay.set(Calendar.MONTH, mToday.get(Calendar.MONTH) - 3);
		mMaxDay.set(Calendar.MONTH, mToday.get(Calendar.MONTH) + 9);
		mMonthFmtList = new ArrayList<MonthFmt>();
		mMonthEventMap = new HashMap<String, JSONObject>();
	}
	
	/**
	 * Linear search over the pages that have a live view; returns null when the requested row is
	 * not currently inflated.
	 */
	public MonthFmt getMonthFmt(int row, int col) {
		for(int i = 0; i < mMonthFmtList.size(); i++) {
			MonthFmt fmt = mMonthFmtList.get(i);
			if (fmt.getRow() == row && fmt.getCol() == col) {				
				return fmt;
			}
		}
		return null;
	}

	@Override
	public Fragment getFragment(int row, int col) {
		// The month is today's month plus (row - 3). With today in February (MONTH 1), row 0 gives
		// 1 - 3 = -2, which wraps to 10 (November) of the previous year, and row 11 gives 1 + 8 =
		// 9 (October). Offsets span -3 to +8, so a single wrap in either direction is enough.
		int year = mToday.get(Calendar.YEAR);
		int month = mToday.get(Calendar.MONTH) - (MonthOfTodayRow - row);
		if (month < 0) { year--; month += 12; }
		if (month > 11) { year++; month -= 12; }
		// A new fragment is built on every call; any data already stored for the row is picked up
		// in initFmt.
		MonthFmt fmt = new MonthFmt();
		fmt.initFmt(year, month, mToday, mContext, row, col);
		return fmt;
	}

	public void displayToday() {
		for(MonthFmt fmt : mMonthFmtList) {
			fmt.displayToday();
		}
	}
	
	@Override
	public int getColumnCount(int row) {
		return MAX_COL;
	}

	@Override
	public int getRowCount() {
		return MAX_ROW;
	}

	public static class MonthFmt extends Fragment {
		public ViewGroup mView;
		private int mRow;
		private int mCol;
		private Calendar mBegin;
		private Context mContext;
		private Calendar mToday;
		private JSONObject mMonthData = null;
		private DatePicker mDatePicker = null;
		private int[][] mDayTable = null;
		private TextView mTodayTxt = null;
		/**
		 * The first tap creates the picker in a hidden state. A tap while the picker is shown only
		 * hides it; otherwise the cell's text is parsed as the day, which works because only cells
		 * with day > 0 get this listener.
		 */
		private View.OnClickListener mDayClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDatePicker == null)
					createDatePicker();
				if (mDatePicker.getVisibility() == View.VISIBLE){
					hideDatePicker();
					return ;
				}
				TextView txtView = (TextView)v;
				showDatePicker(Integer.parseInt(txtView.getText().toString()));
			}
		};
		
		/**
		 * Returns true, so the page root consumes the touches it receives; a down or move reaching
		 * it hides the picker.
		 */
		private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE ||
						event.getAction() == MotionEvent.ACTION_DOWN){
					hideDatePicker();
				}
				return true;
			}
		};
		
		private DatePicker.OnSelectedDayListener mOnSelectedDayListener = new DatePicker.OnSelectedDayListener() {
			@Override
			public void onSelectedDay(int day) {
				Log.d(TAG, "selected day " + day);
				hideDatePicker();
				// Copies mBegin, the first of the month at midnight, and moves it to the chosen
				// day, so the daily view receives that day's start in milliseconds.
				Calendar newBegin = Calendar.getInstance();
				newBegin.setTimeInMillis(mBegin.getTimeInMillis());
				newBegin.set(Calendar.DAY_OF_MONTH, day);
				Intent intent = new Intent(mContext, WDailyActivity.class);
				intent.putExtra("begin", newBegin.getTimeInMillis());
				startActivity(intent);
			}
		};
		
		public void initFmt(int year, int monthOfYear, Calendar today, Context context, int row, int col){
			// A reply already stored for this row is reused, so the activity sends no new request
			// for it.
			if (mMonthEventMap.containsKey(String.valueOf(row))) {
				mMonthData = mMonthEventMap.get(String.valueOf(row));
			}
			mContext = context;
			mBegin = Calendar.getInstance();
			mBegin.set(year, monthOfYear, 1, 0, 0, 0);
			mBegin.set(Calendar.MILLISECOND, 0);
			mToday = today;
			mRow = row;
			mCol = col;
			// Plain fields, not arguments, so the fragment is retained across activity recreation:
			// one recreated by the system would have them null.
			setRetainInstance(true);
		}
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Added on every view creation, including when a retained instance is inflated again;
			// onDestroyView removes it.
			mMonthFmtList.add(this);
			mDayTable = WUtils.getTable(mBegin.get(Calendar.YEAR), mBegin.get(Calendar.MONTH),
                    GlobalData.firstDayOfWeek);
			if (ThemeConfig.isRound) {
				mView = (ViewGroup) inflater.inflate(R.layout.round_fmt_month, container, false);
			} else {
				mView = (ViewGroup) inflater.inflate(R.layout.rect_fmt_month, container, false);
			}
			
			mView.findViewById(R.id.headerView).setBackgroundColor(ThemeConfig.mainColor);
			mView.setOnTouchListener(mOnTouchListener);

			setYearMonth(mView.findViewById(R.id.monthTxt));
			initWeekDayView(mView.findViewById(R.id.weekDayView));

			int today = 0;
			// thisMonth guards the today match below, because blank cells hold 0 or less and would
			// otherwise match the default today of 0.
			boolean thisMonth = false;
			if (mBegin.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
					&& mBegin.get(Calendar.MONTH) == mToday.get(Calendar.MONTH)){
				thisMonth = true;
				today = mToday.get(Calendar.DAY_OF_MONTH);
			}
			for(int r = 0; r < mDayTable.length; r++){
				// Cell ids are looked up by name under the package "com.qualario.calendarwear";
				// the layouts need ids row0.., txt0..txt6.
				int resId = getResources().getIdentifier("row" + r, "id", "com.qualario.calendarwear");
				ViewGroup row = mView.findViewById(resId);
				for(int c = 0; c < mDayTable[r].length; c++){
					int txtId = getResources().getIdentifier("txt" + c, "id", "com.qualario.calendarwear");
					TextView txtView = row.findViewById(txtId);
					int day = mDayTable[r][c];
					if (day > 0) {
						txtView.setText(day + "");
						txtView.setOnClickListener(mDayClickListener);
					} else {
						txtView.setText("");
					}
					// With a Sunday start, Sunday is column 0 and Saturday column 6; with any
					// other start the grid is treated as Monday-first, which puts Saturday in
					// column 5 and Sunday in column 6.
					if (GlobalData.markSun) {
						if (GlobalData.firstDayOfWeek == Calendar.SUNDAY) {
							if (c % 7 == 0) {
								txtView.setTextColor(ThemeConfig.holidayColor);
							}
						} else if (c%7 == 6) {
							txtView.setTextColor(ThemeConfig.holidayColor);
						}
					}
					if (GlobalData.markSat) {
						if (GlobalData.firstDayOfWeek == Calendar.SUNDAY) {
							if (c%7 == 6) {
								txtView.setTextColor(ThemeConfig.satColor);
							}
						} else if (c%7 == 5) {
							txtView.setTextColor(ThemeConfig.satColor);
						}
					}
					if (thisMonth && today == day){
						mTodayTxt = txtView;
					}			
				}
			}
			// Data that was stored before this view existed is drawn now.
			if (mMonthData != null) {
				displayEventMarks(mMonthData);
			}
			return mView;
		}

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mMonthFmtList.remove(this);
		}

		public void setMonthData(JSONObject data) {
			Log.d(TAG, "setMonthData");
			mMonthData = data;
			// Stored by row, so a later page built for the same row starts with this data.
			mMonthEventMap.put(String.valueOf(mRow), mMonthData);
			if (mMonthData != null) {
				displayEventMarks(mMonthData);
			}
		}
		
		public JSONObject getMonthData() {
			return mMonthData;
		}
		
		/**
		 * Hides the loading spinner, then marks each day whose number is a key in data with an
		 * integer value, and colours the days listed under the optional "holidays" object. A
		 * missing holidays key is logged and leaves holidays null.
		 */
		public void displayEventMarks(JSONObject data) {
			ProgressBar pgsBar = mView.findViewById(R.id.progressBar);
			pgsBar.setVisibility(View.GONE);				
			JSONObject holidays = null;
			try {
				holidays = data.getJSONObject("holidays");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int r = 0; r < mDayTable.length; r++){
				int resId = getResources().getIdentifier("row" + r, "id", "com.qualario.calendarwear");
				ViewGroup row = mView.findViewById(resId);
				for(int c = 0; c < mDayTable[r].length; c++){
					int txtId = getResources().getIdentifier("txt" + c, "id", "com.qualario.calendarwear");
					TextView txtView = row.findViewById(txtId);
					int day = mDayTable[r][c];
					if (day > 0) {
						if (data.has(String.valueOf(day))) {
							try {
								// The value is read only to check that it is an integer; a
								// non-integer value throws, and that day stays unmarked.
								data.getInt(String.valueOf(day));
								txtView.setBackgroundResource(ThemeConfig.eventMarkResId);
								txtView.setPadding(0, 0, 0, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (holidays != null) {
							if(holidays.has(String.valueOf(day))) {
								txtView.setTextColor(ThemeConfig.holidayColor);
							}
						}
					}
				}
			}
		}
		
		public void displayToday() {
			// Sizes and places the circle view from the global visible rectangle of today's cell;
			// the activity calls this only after scrolling settles.
			if (mTodayTxt != null) {
				Rect rect = new Rect();
				mTodayTxt.getGlobalVisibleRect(rect);
				TextView dayTxt = mView.findViewById(R.id.txtToday);
				dayTxt.setWidth(rect.width());
				dayTxt.setHeight(rect.height());
				dayTxt.setText(mTodayTxt.getText());
				dayTxt.setBackground(new ColorCircleDrawable(ThemeConfig.mainColor));
				dayTxt.setVisibility(View.VISIBLE);
				dayTxt.setX(rect.left);
				dayTxt.setY(rect.top);				
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}
		
		private void createDatePicker() 
		{
			mDatePicker = new DatePicker(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mView.addView(mDatePicker, params);
			hideDatePicker();
		}

		private void showDatePicker(int day) 
		{
			int today = 0;
			if (mBegin.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
					&& mBegin.get(Calendar.MONTH) == mToday.get(Calendar.MONTH)){
				today = mToday.get(Calendar.DAY_OF_MONTH);
			}
			// Tapping today's cell, or any cell when the picker is disabled, opens the daily view
			// directly; otherwise the picker is shown for the tapped day, using this month's grid.
			if(today == day) {
				Calendar newBegin = Calendar.getInstance();
				newBegin.setTimeInMillis(mBegin.getTimeInMillis());
				newBegin.set(Calendar.DAY_OF_MONTH, day);
				Intent intent = new Intent(mContext, WDailyActivity.class);
				intent.putExtra("begin", newBegin.getTimeInMillis());
				startActivity(intent);
				return ;
			}
			if (!GlobalData.enableDatePicker) {
				Calendar newBegin = Calendar.getInstance();
				newBegin.setTimeInMillis(mBegin.getTimeInMillis());
				newBegin.set(Calendar.DAY_OF_MONTH, day);
				Intent intent = new Intent(mContext, WDailyActivity.class);
				intent.putExtra("begin", newBegin.getTimeInMillis());
				startActivity(intent);
				return ;
			}
			mDatePicker.setVisibility(View.VISIBLE);
			mDatePicker.setDate(mDayTable, day, mOnSelectedDayListener);
		}
		
		private void hideDatePicker() 
		{
			if (mDatePicker != null){
				mDatePicker.setVisibility(View.GONE);
			}
		}
		
		private void setYearMonth(TextView panelTxt) 
		{
			panelTxt.setText(WUtils.getYearAndMonth(mContext, mBegin.getTimeInMillis()));
		}
		
		private void initWeekDayView (ViewGroup weekDayView) 
		{
			// getShortWeekdays is indexed 1 (Sunday) to 7 (Saturday). A Sunday start uses indexes
			// 1 to 7; otherwise i + 2 runs from 2 to 8, with 8 wrapped to 1, so Monday comes first
			// and Sunday last.
			DateFormatSymbols dfs = DateFormatSymbols.getInstance();
			String[] weekdays =dfs.getShortWeekdays();
			if (GlobalData.firstDayOfWeek == Calendar.SUNDAY) {
				for(int i = 0; i < 7; i++){
					int resId = getResources().getIdentifier("week" + i, "id", "com.qualario.calendarwear");
					TextView weekTxt = weekDayView.findViewById(resId);
					weekTxt.setText(weekdays[i+1]);
				}					
			} else {
				for(int i = 0; i < 7; i++){
					int resId = getResources().getIdentifier("week" + i, "id", "com.qualario.calendarwear");
					TextView weekTxt = weekDayView.findViewById(resId);
					int weekday = i+2;
					if (weekday == 8) {
						weekday = 1;
					}
					weekTxt.setText(weekdays[weekday]);
				}
			}
		}	
		
		public int getYear(){
			return mBegin.get(Calendar.YEAR);
		}
		
		public int getMonth(){
			return mBegin.get(Calendar.MONTH);
		}
		
		public int getRow(){
			return mRow;
		}
		
		public int getCol(){
			return mCol;
		}
	}
}
