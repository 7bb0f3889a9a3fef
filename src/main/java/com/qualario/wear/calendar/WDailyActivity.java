/*
 * Lists the calendar events of one day on the watch and lets the user step to the previous or next
 * day. The start of the day arrives as the "begin" intent extra. reqDayEvents sends a
 * req_day_events JSON with that day's begin and end over the /calendar-day path to each connected
 * node, and onMessageReceived parses the res_day_events reply into Event objects. Each event goes
 * both into the list adapter and into GlobalData's selected-day list, which WDetailActivity reads
 * together with GlobalData.selectedDay and selectedEventPosition, so both must be cleared whenever
 * the day changes. Replies are received only between onStart and onStop, and any Wearable data
 * change closes the screen.
 */
package com.qualario.wear.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.qualario.wear.R;
import com.qualario.wear.calendar.data.Event;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WDailyActivity extends WBaseActivity {
    private static final String TAG = WDailyActivity.class.getSimpleName();

    private ListView mListView;
    private EventListAdapter mAdapter;
    private long mSelectedDay;
    private TextView mDateTxt;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            GlobalData.selectedEventPosition = position;
            Intent intent = new Intent(WDailyActivity.this, WDetailActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClassName = WDailyActivity.class.getSimpleName();
        // Cleared before any request so that events from an earlier day cannot remain in the list
        // the detail screen reads.
        GlobalData.clearSelectedDayEvents();

        // A missing extra gives 0, the epoch instant.
        mSelectedDay = getIntent().getLongExtra("begin", 0);
        GlobalData.selectedDay = mSelectedDay;


        if(ThemeConfig.isRound) {
            setContentView(R.layout.round_activity_daily);
        }
        else {
            setContentView(R.layout.rect_activity_daily);
        }

        mListView = findViewById(R.id.listView);
        // The layout id passed here is not used for rows, because getView inflates its own round
        // or rect layout.
        mAdapter = new EventListAdapter(this, R.layout.rect_item_event_row);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mEmptyView = findViewById(R.id.emptyView);
        mEmptyView.setTextColor(ThemeConfig.mainColor);

        mDateTxt = findViewById(R.id.dateTxt);
        updateHeader();

        findViewById(R.id.headerView).setBackgroundColor(ThemeConfig.mainColor);

        mProgressBar = findViewById(R.id.progressBar);

        findViewById(R.id.prevBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDay(-1);
            }
        });

        findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoDay(1);
            }
        });

        showBtnQue();

        reqDayEvents();
    }

    /**
     * Plays the btn_que animation once on each of the prevQue and nextQue views and sets each view
     * to GONE when its animation ends.
     */
    private void showBtnQue() {
        final View prevQue = findViewById(R.id.prevQue);
        final View nextQue = findViewById(R.id.nextQue);

        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.btn_que);
        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.btn_que);

        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prevQue.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextQue.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        prevQue.startAnimation(anim1);
        nextQue.startAnimation(anim2);
    }

    /**
     * Rewrites the whole header text, which also removes the "(count)" suffix that
     * onMessageReceived appends after a load.
     */
    private void updateHeader() {
        mDateTxt.setText(DateUtils.formatDateTime(this, mSelectedDay,
                DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * Moves mSelectedDay by i calendar days (-1 or +1 from the buttons); Calendar.add keeps the
     * local time of day, even across a daylight-saving change where the step is 23 or 25 hours.
     */
    private void gotoDay(int i) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mSelectedDay);
        calendar.add(Calendar.DATE, i);
        mSelectedDay = calendar.getTimeInMillis();
        GlobalData.selectedDay = mSelectedDay;

        updateHeader();

        // Clears the shown day's state before the request: the empty view is hidden, and both the
        // adapter and the GlobalData list are emptied so the new reply starts from zero.
        mEmptyView.setVisibility(View.GONE);

        GlobalData.clearSelectedDayEvents();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        reqDayEvents();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started; a reply that arrives while it is stopped
        // is not delivered here.
        Wearable.getMessageClient(this).addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Wearable.getMessageClient(this).removeListener(this);
    }

    /**
     * end is one millisecond before the next day's begin, so the range covers exactly one calendar
     * day; for example, a begin at 00:00:00.000 gives an end at 23:59:59.999 of the same date.
     */
    private void reqDayEvents() {
        Log.d(TAG, "reqDayEvents");

        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        long begin = mSelectedDay;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(begin);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);

        long end = calendar.getTimeInMillis();

        JSONObject json = new JSONObject();
        try {
            json.put("msg_type", "req_day_events");
            json.put("begin", begin);
            json.put("end", end);

            // The params are the path and then the payload, in the order
            // SendMessageTask.doInBackground reads them.
            new SendMessageTask().execute("/calendar-day", json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders one row per Event and caches a ViewHolder in the row tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class EventListAdapter extends ArrayAdapter<Event> {
        private Calendar mCalendar;
        private final Context mContext;

        public EventListAdapter(Context context, int resource) {
            super(context, resource);
            mContext = context;
            mCalendar = Calendar.getInstance();
        }

        private class ViewHolder {
            View color;
            TextView time;
            TextView title;
            TextView location;
            View lastView;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View rowView = view;

            // A new row is inflated only when the list has no view to recycle; recycled views keep
            // the holder set here.
            if (view == null) {
                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(ThemeConfig.isRound) {
                    rowView = inflater.inflate(R.layout.round_item_event_row,  null);
                }
                else {
                    rowView = inflater.inflate(R.layout.rect_item_event_row,  null);
                }

                rowView.setTag(holder);

                holder.color = rowView.findViewById(R.id.colorView);
                holder.time = rowView.findViewById(R.id.timeTxt);
                holder.title = rowView.findViewById(R.id.titleTxt);
                holder.location = rowView.findViewById(R.id.locationTxt);
                holder.lastView = rowView.findViewById(R.id.lastView);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            Event evt = getItem(position);

            // All-day events show a fixed label; timed events show the start time, colored by
            // whether it falls before or after noon, using one shared Calendar instance for the
            // check.
            if(evt.allDay) {
                holder.time.setText(mContext.getString(R.string.all_day));
                holder.time.setTextColor(mContext.getResources().getColor(R.color.all_day));
            }
            else {
                holder.time.setText(DateUtils.formatDateTime(mContext, evt.begin, DateUtils.FORMAT_SHOW_TIME));

                mCalendar.setTimeInMillis(evt.begin);
                int ampm = mCalendar.get(Calendar.AM_PM);

                if(ampm == Calendar.AM) {
                    holder.time.setTextColor(mContext.getResources().getColor(R.color.am));
                }
                else {
                    holder.time.setTextColor(mContext.getResources().getColor(R.color.pm));
                }
            }

            // Subtracting 0x01000000 lowers the top byte of the ARGB int by one; for example,
            // 0xFF336699 becomes 0xFE336699.
            holder.color.setBackgroundColor(evt.color - 0x01000000);
            holder.title.setText(evt.title);
            holder.location.setText(evt.location);

            // Reset first because a recycled row may have been the last row before; only the last
            // row of the round layout shows lastView.
            holder.lastView.setVisibility(View.GONE);

            if(ThemeConfig.isRound && position == (getCount() - 1)) {
                holder.lastView.setVisibility(View.VISIBLE);
            }

            return rowView;
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        finish();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived " + messageEvent.getPath());

        // The progress bar is hidden for every /calendar-day reply, including replies for a
        // different day or ones that fail to parse.
        if(messageEvent.getPath().equals("/calendar-day")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });

            byte[] bytes = messageEvent.getData();
            String s = new String(bytes);
            try {
                JSONObject jObj = new JSONObject(s);
                String msg_type = jObj.getString("msg_type");

                // A reply for a day that is no longer shown is dropped.
                if("res_day_events".equals(msg_type) && jObj.optLong("begin") == mSelectedDay) {
                    String data = jObj.getString("data");
                    JSONArray jArr = new JSONArray(data);

                    Log.d(TAG, "datas size:" + jArr.length());

                    // Each event is posted to the UI thread on its own, so the adapter and the
                    // GlobalData list are only touched on that thread; if a later element fails to
                    // parse, the events already posted stay in the list while the summary step
                    // below is skipped.
                    for(int i=0; i < jArr.length(); i++) {
                        JSONObject jEvent = jArr.getJSONObject(i);
                        final Event event = new Event();

                        event.eventId = jEvent.getLong("event_id");
                        event.begin = jEvent.getLong("begin");
                        event.end = jEvent.getLong("end");

                        // all_day is an int flag, and any nonzero value means all-day.
                        event.allDay = jEvent.getInt("all_day") != 0;
                        event.color = jEvent.getInt("color");

                        // Absent title, description or location fields become "" rather than null.
                        if(jEvent.has("title")) {
                            event.title = jEvent.getString("title");
                        }
                        else {
                            event.title = "";
                        }

                        if(jEvent.has("description")) {
                            event.description = jEvent.getString("description");
                        }
                        else {
                            event.description = "";
                        }

                        if(jEvent.has("location")) {
                            event.location = jEvent.getString("location");
                        }
                        else {
                            event.location = "";
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.add(event);
                                GlobalData.addSelectedDayEvent(event);
                            }
                        });
                    }

                    // Posted after all the add runnables, so it runs after them and sees the final
                    // count.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With zero events the empty view appears, and non-premium users see
                            // the free_version text in it instead of its default text.
                            if(mAdapter.getCount() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);

                                if(!GlobalData.isPremiumUser) {
                                    mEmptyView.setText(R.string.free_version);
                                }
                            }

                            mAdapter.notifyDataSetChanged();
                            // Appends the count after the date, for example "(3)" for three
                            // events; updateHeader removes it on the next day change.
                            mDateTxt.append("(" + mAdapter.getCount() + ")");
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
