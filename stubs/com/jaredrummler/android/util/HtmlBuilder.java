// Stand-in for Jared Rummler's HtmlBuilder (com.jaredrummler.android.util): builds an HTML string from chained tag calls.
package com.jaredrummler.android.util;

import java.util.Locale;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font(this);
    }

    /** Opens an underline; the text that follows is underlined. */
    public HtmlBuilder u() {
        html.append("<u>");
        return this;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A &lt;font&gt; tag, written into its builder on close(). */
    public static class Font {
        private final HtmlBuilder builder;
        private String color;
        private final StringBuilder text = new StringBuilder();

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format(Locale.US, "#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            this.text.append(text);
            return this;
        }

        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(text).append("</font>");
            return builder;
        }
    }
}
