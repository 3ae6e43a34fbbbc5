/*
 * Holds a resource id, a label and an order number, all set together by the constructor.
 */
package com.weather.local.forecast.channel.widget_guide;

public class GuideEntry {

    public int resourceId;
    public String label;
    public int order;

    public GuideEntry(int resourceId, String label, int order) {
        this.resourceId = resourceId;
        this.order = order;
        this.label = label;
    }
}
