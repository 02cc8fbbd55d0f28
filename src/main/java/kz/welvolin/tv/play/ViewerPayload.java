/*
 * Mutable holder for viewer count, heartbeat interval and error text, defaulting to -1, 25 and
 * empty.
 */
package kz.welvolin.tv.play;

final class ViewerPayload {
    int liveViewers = -1;
    int heartbeatEvery = 25;
    String error = "";
}
