/*
 * Checks that TitleCalendar, opened for title 1003, selects the episode days for each month it
 * shows, and that tapping day cells does not change that selection. saturdays builds the expected
 * list for a month. collectDays finds the day cells by walking the calendar's view tree. The
 * second test holds the server.data lock that replies take. This makes the current month's reply
 * reach the screen only after the user has moved to the previous month, and checks that the late
 * reply is not shown.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import com.calvibex.ad.ui.activity.TitleCalendar;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TitleCalendarTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The Saturdays of the month: title 1003 is an ongoing with a new episode every Saturday. */
    private static List<CalendarDay> saturdays(Calendar month) {
        // The clone leaves the caller's Calendar where it was. Days run from 1 to the month's real
        // length in ascending order. For example, a 30-day month whose 1st is a Saturday gives 1,
        // 8, 15, 22 and 29. The order matters because the comparison uses List.equals.
        List<CalendarDay> days = new ArrayList<>();
        Calendar c = (Calendar) month.clone();
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                days.add(CalendarDay.from(c));
            }
        }
        return days;
    }

    /**
     * Depth-first, so cells come in view order. Every CheckedTextView under the calendar is
     * collected, whatever month it shows.
     */
    private static void collectDays(View view, List<CheckedTextView> out) {
        if (view instanceof CheckedTextView) {
            out.add((CheckedTextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDays(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void marksTheEpisodeDaysOfEachMonthShown() {
        TitleCalendar screen = Robolectric.buildActivity(TitleCalendar.class,
                new Intent().putExtra("id", "1003")).setup().get();
        MaterialCalendarView calendar = screen.findViewById(R.id.calendarView);
        Calendar month = Calendar.getInstance();
        // List.equals needs the same days in the same order. A partial or extra selection keeps
        // the wait going until it times out.
        await("this month's days", () -> calendar.getSelectedDates().equals(saturdays(month)));

        List<CheckedTextView> days = new ArrayList<>();
        collectDays(calendar, days);
        for (CheckedTextView day : days) {
            // Each cell gets a DOWN and an UP at (1, 1), a tap inside it. The assert below shows
            // the taps must leave the selection as the server set it.
            day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            day.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // A condition that is always true makes await idle the main looper once, so the tap
        // handlers run before the check.
        TestSupport.await("the taps", () -> true);
        assertEquals(saturdays(month), calendar.getSelectedDates());

        calendar.goToPrevious();
        month.add(Calendar.MONTH, -1);
        await("last month's days", () -> calendar.getSelectedDates().equals(saturdays(month)));
        // Calendar months start at 0, hence the +1. For example, if the previous month is
        // Calendar.MARCH (2), the request says month=3. Only the most recent request is compared.
        assertEquals("GET /v4/anime.getCalendar?id=1003&month=" + (month.get(Calendar.MONTH) + 1) + "&year=" + month.get(Calendar.YEAR),
                server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void aMonthLeftBeforeItsDaysArriveMarksOnlyTheMonthShown() throws Exception {
        // this month's reply arrives once last month is shown, while last month's waits in the server
        TitleCalendar screen;
        // While this lock is held the first reply cannot be sent. Releasing it after setup lets
        // the reply go out and be posted to the main thread.
        synchronized (server.data) {
            screen = Robolectric.buildActivity(TitleCalendar.class, new Intent().putExtra("id", "1003")).setup().get();
        }
        MaterialCalendarView calendar = screen.findViewById(R.id.calendarView);
        // The loop polls for at most 1000 × 10 ms, about ten seconds. It stops as soon as the main
        // looper has work waiting. It does not check which of the two ended it.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // until this month's days wait for the main thread
        }
        synchronized (server.data) {
            calendar.goToPrevious();
            // Idling under the lock runs this month's late reply after the view has moved back,
            // while last month's request is still held by the server.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // Passing needs exactly last month's Saturdays. Days from the late reply for this month
        // must not appear.
        await("last month's days", () -> calendar.getSelectedDates().equals(saturdays(month)));
    }
}
