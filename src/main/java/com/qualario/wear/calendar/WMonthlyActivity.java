/*
 * Shows a vertical pager of month pages and fetches each month's event marks from the connected
 * device over the Wearable message API. When a page is selected and its row has no stored data, a
 * JSON request carrying year, month, row and col is sent on the "/calendar-month" path. The reply
 * on the same path echoes row and col, so it can be matched to the page that has a live view and
 * applied on the UI thread. The message listener is registered only between onStart and onStop, so
 * replies arriving outside that window are not received.
 */
package com.qualario.wear.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.R;
import com.qualario.wear.calendar.data.ThemeConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class WMonthlyActivity extends WBaseActivity {
	private static final String TAG = "WMonthlyActivity";
	private GridViewPager mPager;
	private WMonthlyPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClassName = WMonthlyActivity.class.getSimpleName();
		initViews();
	}

	private void initViews() {		
		setContentView(R.layout.activity_monthly);
		getResources();
		mPager = findViewById(R.id.pager);
		mPager.setVisibility(View.INVISIBLE);
		mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
				// Records the screen shape in shared theme state; each month page reads
				// ThemeConfig.isRound when it inflates, to choose the round or rectangular layout.
				ThemeConfig.isRound = insets.isRound();
				return insets;
			}
		});
		mAdapter = new WMonthlyPagerAdapter(this, getFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(WMonthlyPagerAdapter.MonthOfTodayRow, 0);
		// The pager stays invisible until this runs after layout, so the first frame already shows
		// the current month. The listener is attached only here, and the pager tells nothing when
		// the page does not change, so the current month is selected here by hand.
		mPager.post(new Runnable() {
			@Override
			public void run() {
	            mPager.setOnPageChangeListener(mOnPageChangeListener);
            	mPager.setCurrentItem(WMonthlyPagerAdapter.MonthOfTodayRow, 0);
            	mOnPageChangeListener.onPageSelected(WMonthlyPagerAdapter.MonthOfTodayRow, 0);
            	mOnPageChangeListener.onPageScrollStateChanged(GridViewPager.SCROLL_STATE_IDLE);
            	mPager.setVisibility(View.VISIBLE);
			}
		});
	}

	private GridViewPager.OnPageChangeListener mOnPageChangeListener = new GridViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Today's circle is placed only once scrolling stops, because it is positioned from
			// the on-screen rectangle of the day cell.
			if (state == GridViewPager.SCROLL_STATE_IDLE) {
				mAdapter.displayToday();
			}
		}

		@Override
		public void onPageSelected(int row, int col) {
			Log.d(TAG, "onPageSelected  row:" + row + " col:" + col);
			// getFragment builds a new MonthFmt whose data comes only from the adapter's per-row
			// store, so this checks whether a reply for that row was already received; a request
			// is sent only if none was.
			WMonthlyPagerAdapter.MonthFmt fmt = (WMonthlyPagerAdapter.MonthFmt) mAdapter.getFragment(row, col);		
			if (fmt.getMonthData() == null) {
				int year = fmt.getYear();
				int month = fmt.getMonth();
				JSONObject object = new JSONObject();
				try {
					object.put("msg_type", "req_month_events");
					object.put("year", year);
					object.put("month", month);
					object.put("row", row);
					object.put("col", col);
					new SendMessageTask().execute("/calendar-month", object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPageScrolled(int row, int col, float v, float v2, int i2, int i3) {
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		Wearable.getMessageClient(this).addListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Wearable.getMessageClient(this).removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		Log.d(TAG, "onMessageReceived " + messageEvent.getPath());	
		if (messageEvent.getPath().equals("/calendar-month")) {
			String msg = new String(messageEvent.getData());
			Log.d(TAG, msg);
			try {
				JSONObject object = new JSONObject(msg);
				// The month data arrives as a JSON string under "data" and is parsed a second
				// time. If no page with a live view matches row and col, the reply is dropped and
				// is not stored.
				if ("res_month_events".equals(object.getString("msg_type"))) {
					int row = object.getInt("row");
					int col = object.getInt("col");
					String monthDataString = object.getString("data");
					final JSONObject monthData = new JSONObject(monthDataString);
					final WMonthlyPagerAdapter.MonthFmt fmt = mAdapter.getMonthFmt(row, col);
					if (fmt == null) {
						return;
					}
					// setMonthData changes views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fmt.setMonthData(monthData);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// The activity is finished first in every case. The loop then looks for the first changed
		// "/calendar-pref/keep-screen-on" item that holds key_keep_screen_on. If that value is
		// false, it returns without a restart; otherwise, including when no such item appears, the
		// splash activity is started.
		finish();

		for (DataEvent event : dataEvents) {
			DataItem dataItem = event.getDataItem();
			if (event.getType() != DataEvent.TYPE_CHANGED)
				continue ;
            if (dataItem.getUri().getPath().compareTo("/calendar-pref/keep-screen-on") != 0)
            	continue ;
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            if(!dataMapItem.getDataMap().containsKey("key_keep_screen_on"))
            	continue ;
            if(!dataMapItem.getDataMap().getBoolean("key_keep_screen_on", true)) 
            {   
            	finish();
            	return ;
            }
			break;
		}
		startActivity(new Intent(this, WSplashActivity.class));
	}
}
