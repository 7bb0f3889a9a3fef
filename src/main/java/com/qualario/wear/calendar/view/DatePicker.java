/*
 * Compound view that shows up to nine day buttons cut out of a month grid around a chosen day and
 * reports a tapped day to a callback. The constructors inflate a fixed layout once; setDate then
 * fills the buttons from the grid and stores the listener that the shared click handler calls.
 */
package com.qualario.wear.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.qualario.wear.R;
import com.qualario.wear.calendar.data.ThemeConfig;

public class DatePicker extends RelativeLayout {

    private static final String TAG = "DatePicker";
    private View mView;
    private OnSelectedDayListener mListener;

    public DatePicker(Context context) {
        super(context);

        init();
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Inflated without attaching so that addView performs the single insertion; every later button
     * lookup searches this inflated tree.
     */
    private void init() {
        mView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.widget_date_picker, this, false);
        addView(mView);
    }

    /**
     * dayTable is indexed [row][column] with -1 marking empty cells; the block read below can
     * reach row 5 and column 6, so a table smaller than 6 by 7 throws. If the day is absent,
     * nothing is redrawn but the listener is still replaced.
     */
    public void setDate(int[][] dayTable, int day, OnSelectedDayListener listener) {
        mListener = listener;
        int row = -1;
        int col = -1;

        for (int r = 0; r < dayTable.length; r++) {
            for (int c = 0; c < dayTable[r].length; c++) {
                if (day == dayTable[r][c]) {
                    row = r;
                    col = c;
                    // Leaves only the inner loop, so a day that appears in several rows resolves
                    // to its last row.
                    break;
                }
            }
        }

        if (row != -1 && col != -1) {
            // Top-left corner of a 3x3 block centred on the selected day, clamped to the table
            row--;
            if (row < 0) {
                row = 0;
            } else if (row > 3) {
                row = 3;
            }

            // Example: a day at row 0, column 6 gives row 0 and column 5, clamped to 4, so the
            // block spans rows 0 to 2 and columns 4 to 6.
            col--;
            if (col < 0) {
                col = 0;
            } else if (col > 4) {
                col = 4;
            }

            int[][] subTable = new int[3][3];
            int subRow = 0;
            for (int r = row; r < row + 3; r++) {
                int subCol = 0;
                for (int c = col; c < col + 3; c++) {
                    subTable[subRow][subCol] = dayTable[r][c];
                    subCol++;
                }
                subRow++;
            }

            for (int r = 0; r < subTable.length; r++) {
                for (int c = 0; c < subTable[r].length; c++) {
                    // Buttons are found by the resource names btn0 to btn8, numbered row by row as
                    // 3*r+c, under a fixed package name.
                    Button btn = findViewById(getResources().getIdentifier("btn" + (3 * r + c), "id", "com.qualario.calendarwear"));
                    btn.setBackgroundResource(ThemeConfig.buttonBackgroundResId);
                    if (subTable[r][c] != -1) {
                        btn.setText(subTable[r][c] + "");
                        btn.setVisibility(VISIBLE);
                        btn.setOnClickListener(mClickListener);
                    } else {
                        // A hidden button keeps any click listener from an earlier call, but
                        // cannot be tapped while GONE.
                        btn.setVisibility(GONE);
                    }
                }
            }
        }
    }

    public interface OnSelectedDayListener {
        void onSelectedDay(int day);
    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                Button btn = (Button) v;
                // The day is read back from the button's label, so the text set above must stay a
                // plain number.
                int day = Integer.parseInt(btn.getText().toString());
                mListener.onSelectedDay(day);
            }
        }
    };
}
