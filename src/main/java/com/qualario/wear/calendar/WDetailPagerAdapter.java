/*
 * Feeds the detail pager one fragment per event in GlobalData's selected-day list, with a single
 * column in every row. Each DetailFmt receives its page label, event and activity through initFmt
 * before it is returned. In onCreateView it fills the header date from GlobalData.selectedDay with
 * the label, the title, and the time range or an all-day label, and it hides the location and
 * description blocks when they are empty.
 */
package com.qualario.wear.calendar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualario.wear.R;
import com.qualario.wear.calendar.data.Event;
import com.qualario.wear.calendar.data.GlobalData;
import com.qualario.wear.calendar.data.ThemeConfig;

import java.util.ArrayList;

public class WDetailPagerAdapter extends FragmentGridPagerAdapter {
    private WDetailActivity mContext;
    private ArrayList<Event> mEvents;

    public WDetailPagerAdapter(WDetailActivity mContext, FragmentManager fm) {
        super(fm);
        this.mContext = mContext;
        // getRowCount and the page labels read this list's size at each call.
        this.mEvents = GlobalData.getSelectedDayEvents();
    }

    @Override
    public Fragment getFragment(int row, int col) {
        // row is expected within 0..size-1, as getRowCount reports.
        Event evt = mEvents.get(row);

        DetailFmt fmt = new DetailFmt();
        // Example: row 0 of three events gives the label "1/3".
        String page = (row +1) + "/" + mEvents.size();
        fmt.initFmt(page, evt, mContext);

        return fmt;
    }

    @Override
    public int getRowCount() {
        return mEvents.size();
    }

    @Override
    public int getColumnCount(int i) {
        return 1;
    }

    public static class DetailFmt extends Fragment {
        public ViewGroup mView;
        private String mPage;
        private Event mEvent;
        private WDetailActivity mContext;

        /**
         * Must be called before the fragment is shown. These are plain fields, not arguments, so
         * the fragment is retained across activity recreation: one recreated by the system would
         * have them null.
         */
        public void initFmt(String page, Event evt, WDetailActivity context) {
            mPage = page;
            mEvent = evt;
            mContext = context;
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Round and rect screens use different layouts that share the same view ids.
            if(ThemeConfig.isRound) {
                mView = (ViewGroup) inflater.inflate(R.layout.round_fmt_detail, container, false);
            }
            else {
                mView = (ViewGroup) inflater.inflate(R.layout.rect_fmt_detail, container, false);
            }

            mView.findViewById(R.id.headerView).setBackgroundColor(ThemeConfig.mainColor);

            TextView dateTxt = mView.findViewById(R.id.dateTxt);
            TextView titleTxt = mView.findViewById(R.id.titleTxt);
            TextView timeTxt = mView.findViewById(R.id.timeTxt);
            TextView locationTxt = mView.findViewById(R.id.locationTxt);
            TextView descTxt = mView.findViewById(R.id.descTxt);

            // The header uses the day from GlobalData rather than the event's own begin, followed
            // by the page label, for example the date and then "(1/3)".
            dateTxt.setText(DateUtils.formatDateTime(mContext, GlobalData.selectedDay,
                    DateUtils.FORMAT_SHOW_DATE) + "(" + mPage + ")");

            titleTxt.setText(mEvent.title);

            if(mEvent.allDay) {
                timeTxt.setText(mContext.getString(R.string.all_day));
            }
            else {
                // Timed events show start and end times joined by " - ", without repeating the
                // date.
                timeTxt.setText(DateUtils.formatDateTime(mContext, mEvent.begin,
                        DateUtils.FORMAT_SHOW_TIME) + " - "
                        + DateUtils.formatDateTime(mContext, mEvent.end,
                        DateUtils.FORMAT_SHOW_TIME));
            }

            // A null or empty location or description hides its whole block instead of showing a
            // blank line.
            if(mEvent.location == null || mEvent.location.equals("")) {
                mView.findViewById(R.id.locationView).setVisibility(View.GONE);
            }
            else {
                locationTxt.setText(mEvent.location);
            }

            if(mEvent.description == null || mEvent.description.equals("")) {
                mView.findViewById(R.id.descView).setVisibility(View.GONE);
            }
            else {
                descTxt.setText(mEvent.description);
            }

            return mView;
        }
    }
}
