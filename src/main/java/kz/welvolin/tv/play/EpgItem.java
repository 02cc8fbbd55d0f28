/*
 * Immutable guide entry with a start instant in milliseconds, display time text, and a title and
 * subtitle that are trimmed and never null.
 */
package kz.welvolin.tv.play;

final class EpgItem {
    final long startMs;
    final String time;
    final String title;
    final String subtitle;

    EpgItem(long startMs, String time, String title, String subtitle) {
        this.startMs = startMs;
        this.time = time;
        this.title = title == null ? "" : title.trim();
        this.subtitle = subtitle == null ? "" : subtitle.trim();
    }
}
