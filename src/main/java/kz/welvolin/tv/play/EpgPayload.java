/*
 * Result of one guide fetch: live title, error text, and a mutable, initially empty list of
 * schedule items.
 */
package kz.welvolin.tv.play;

import java.util.ArrayList;
import java.util.List;

final class EpgPayload {
    String liveTitle = "";
    String error = "";
    final List<EpgItem> schedule = new ArrayList<>();
}
