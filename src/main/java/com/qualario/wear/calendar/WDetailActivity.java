/*
 * Shows the selected day's events as vertical pages, one per row, and opens at the row chosen in
 * the daily list through GlobalData.selectedEventPosition. Tapping the info button asks for
 * confirmation in WAlertActivity. On RESULT_OK, the event on the current row is sent by id over
 * the /calendar-event path to each connected node, and the task is moved to the background.
 * mCurrentRow follows the selected page so the result handler knows which event was shown.
 */
package com.qualario.wear.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.qualario.wear.R;
import com.qualario.wear.calendar.data.Event;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;
import com.qualario.wear.calendar.view.ColorCircleDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class WDetailActivity extends WBaseActivity {

    private GridViewPager mPager;
    private WDetailPagerAdapter mAdapter;
    /**
     * Starts at 0 and is updated only by onPageSelected.
     */
    private int mCurrentRow;

    private GridViewPager.OnPageChangeListener mOnPageChangeListener = new GridViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels) {
        }

        @Override
        public void onPageSelected(int row, int col) {
            mCurrentRow = row;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    private static final int REQ_LAUNCH_CALENDAR_APP = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClassName = WDetailActivity.class.getSimpleName();
        setContentView(R.layout.activity_detail);
        getResources();

        mPager = findViewById(R.id.pager);
        // This listener replaces the pager's own inset handling and hands the insets back
        // unchanged.
        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                return insets;
            }
        });

        mAdapter = new WDetailPagerAdapter(this, getFragmentManager());
        mPager.setAdapter(mAdapter);

        // Posted so that the listener and the initial page are set on a later pass of the main
        // loop, after onCreate has returned.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                mPager.setOnPageChangeListener(mOnPageChangeListener);
                mPager.setCurrentItem(GlobalData.selectedEventPosition, 0);
            }
        });

        TextView infoTxt = findViewById(R.id.txtInfo);
        infoTxt.setBackground(new ColorCircleDrawable(ThemeConfig.mainColor));

        infoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(WDetailActivity.this, WAlertActivity.class);
                intent.putExtra(WAlertActivity.KEY_MSG, getString(R.string.at_view_on_your_phone));
                startActivityForResult(intent, REQ_LAUNCH_CALENDAR_APP);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQ_LAUNCH_CALENDAR_APP && resultCode == RESULT_OK) {
            // Indexes GlobalData's list by the pager row, so it relies on that list still being
            // the one the adapter was built from.
            Event event = GlobalData.getSelectedDayEvents().get(mCurrentRow);
            launchCalendarApp(event);
        }
    }

    private void launchCalendarApp(Event evt) {
        try {
            JSONObject json = new JSONObject();
            json.put("event_id", evt.eventId);

            new SendMessageTask().execute("/calendar-event", json.toString());

            // Runs right after execute, without waiting for the send; the true argument lets any
            // activity, not only the task root, move the task back.
            moveTaskToBack(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        finish();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

}
