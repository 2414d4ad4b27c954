/*
 * Adds spacing around every chat row and draws a horizontal bar with a centered date label beneath
 * selected rows, chosen by their adapter position. The label is the date given to the constructor,
 * or today's date formatted when that is null.
 */
package edu.solbeto.aiml.seniorcare.screen.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomSperator extends RecyclerView.ItemDecoration {
    /**
     * Spacing unit in pixels: each item gets 40 px above and dividerHeight plus 20 px below.
     */
    private final int marginVertical = 20;
    private final int dividerHeight;
    private final Paint paint;
    private final Paint textPaint;
    private final SimpleDateFormat dateFormat;
    private String date = null;
    private String prev_date = null;

    public CustomSperator(@NonNull Context context, int dividerColor, int dividerHeight, int textColor, int textSize, String prev_date, String date) {
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.FILL);
        this.dividerHeight = dividerHeight;

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The pattern yields year, month and day with Korean unit suffixes. It is used only when
        // no date string was supplied.
        dateFormat = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.getDefault());
        this.date = date;
        this.prev_date = prev_date;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // The last visible child is skipped, so no bar is drawn after it.
        for (int i = 0; i < childCount - 1; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The bar starts 40 px below the child's bottom margin; a child ending at 300 with no
            // margin gives a bar from 340 to 340 plus dividerHeight.
            final int top = view.getBottom() + params.bottomMargin + 2 * marginVertical;
            final int bottom = top + dividerHeight;

            boolean shouldDrawDivider = shouldDrawDividerAtPosition(parent.getChildAdapterPosition(view));
            if (shouldDrawDivider) {
                canvas.drawRect(left, top, right, bottom, paint);
                // Draw the text
                String dateText = date;
                if (dateText == null)
                    dateText = dateFormat.format(new Date());
                float x = (left + right) / 2;
                // Ascent is negative, so subtracting half of descent plus ascent centers the text
                // vertically on the bar; the 15 px added below then shifts it down.
                float y = dividerHeight / 2 + top - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(dateText, x, y + 15, textPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is reserved for every item, whether or not a bar is drawn under it.
        outRect.top = 2 * marginVertical;
        outRect.bottom = dividerHeight + 1 * marginVertical;
    }

    /**
     * The position is the adapter position, so a bar stays with its message while the list scrolls.
     */
    private boolean shouldDrawDividerAtPosition(int position) {
        // The first message always gets a bar. The others get one only when prev_date
        // differs from date, and a null prev_date throws and yields false.
        if (position == 0) return true;
        try {
            return !prev_date.equals(date);
        } catch (Exception ex) {
            return false;
        }
    }
}
