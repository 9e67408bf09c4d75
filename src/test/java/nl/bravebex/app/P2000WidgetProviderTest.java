/*
 * Robolectric tests of P2000WidgetProvider's drawing. A fresh widget shows the INFO badge and an
 * HH:mm time, and updateAllWidgets shows an alert with its priority upper-cased and coloured by
 * priority. Texts from earlier updates stay when a later update passes null, and tapping the
 * widget container opens MainActivity.
 */
package nl.bravebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class P2000WidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final int widgetId = shadowOf(widgets).createWidget(P2000WidgetProvider.class, R.layout.p2000_widget_layout);

    private String text(int id) {
        return Start.text(shadowOf(widgets).getViewFor(widgetId), id);
    }

    /**
     * Checks both the badge text and its solid background colour.
     */
    private void assertPriority(String text, String colour) {
        View priority = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_priority);
        assertEquals(text, text(R.id.widget_priority));
        assertEquals(Color.parseColor(colour), ((ColorDrawable) priority.getBackground()).getColor());
    }

    @Test
    public void updateShowsInfoAndTheTimeThenAlertsColouredByPriority() {
        assertPriority("INFO", "#64748B");
        assertTrue(text(R.id.widget_time).matches("\\d\\d:\\d\\d"));

        // Priority a1 ambu is shown upper-cased with the red colour, and the location gets a pin
        // prefix.
        P2000WidgetProvider.updateAllWidgets(app, "Reanimatie", "a1 ambu", "Ambulance", "Rit 1", "Delft");
        assertPriority("A1 AMBU", "#EF4444");
        assertEquals("Reanimatie | Ambulance | Rit 1 | 📍 Delft", text(R.id.widget_title) + " | "
                + text(R.id.widget_service) + " | " + text(R.id.widget_message) + " | " + text(R.id.widget_location));
        P2000WidgetProvider.updateAllWidgets(app, null, "Prio 2", null, null, null);
        assertPriority("PRIO 2", "#F59E0B");
        // Null fields keep the previous texts, so the title is still Reanimatie.
        P2000WidgetProvider.updateAllWidgets(app, null, "P 3", null, null, null);
        assertPriority("P 3", "#3B82F6");
        assertEquals("Reanimatie", text(R.id.widget_title));
    }

    @Test
    public void tapOpensTheApp() {
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_container).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
