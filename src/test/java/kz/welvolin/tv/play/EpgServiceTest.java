/*
 * Drives EpgService against a local server that answers with the last reply set, and checks what
 * the callback receives. The tests cover how the on-air title is chosen, how JSON and HTML
 * schedules are dated, filtered and sorted, and that HTTP, parse and connection failures still
 * call back with an error. Each fetch uses a fresh service that is shut down afterwards.
 */
package kz.welvolin.tv.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgServiceTest {
    private EpgTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new EpgTestServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private EpgPayload load(int code, String body) throws Exception {
        server.reply(code, body);
        return fetch();
    }

    private EpgPayload fetch() throws Exception {
        // A one-slot array lets the lambda store the payload, and the main looper is idled until
        // that slot is filled.
        EpgPayload[] result = new EpgPayload[1];
        EpgService service = new EpgService();
        service.fetch(payload -> result[0] = payload);
        LaunchApp.runMainLooperUntil(() -> result[0] != null);
        service.shutdown();
        return result[0];
    }

    private static String lines(EpgPayload payload) {
        StringBuilder out = new StringBuilder();
        for (EpgItem item : payload.schedule) {
            out.append(item.time).append(' ').append(item.title).append(" / ").append(item.subtitle).append('\n');
        }
        return out.toString();
    }

    @Test
    public void jsonOnAirTakesTheFirstFilledKeyElseTheProgramRunningNow() throws Exception {
        // Blank on_air and an empty live title are skipped, and liveTitle's title is trimmed to
        // Live and taken before now.
        assertEquals("Live", load(200, "{'on_air':' ','live':{'title':''},'liveTitle':{'title':' Live '},'now':'Later'}").liveTitle);

        long now = System.currentTimeMillis() / 1000;
        String schedule = ",'schedule':[{'start':" + (now + 3600) + ",'title':'Next'},{'start':" + (now - 60)
                + ",'title':'Running'},{'start':" + (now - 3600) + ",'title':'Earlier'}]}";
        // A dash counts as no title, so the latest program started by now wins: Running at now-60
        // beats Earlier at now-3600, and Next is still ahead.
        assertEquals("Running", load(200, "{'on_air':'—'" + schedule).liveTitle);
        // With nothing started yet, the earliest start wins: Next at now+60 over Later.
        assertEquals("Next", load(200, "{'on_air':'-','schedule':[{'start':" + (now + 7200) + ",'title':'Later'},{'start':"
                + (now + 60) + ",'title':'Next'}]}").liveTitle);
    }

    @Test
    public void jsonStartsAreSecondsOrTimeOnTheCarriedDateShownInBroadcastTimeAndSorted() throws Exception {
        EpgPayload payload = load(200, "{'on_air':'Live','schedule':["
                + "{'start':1767225600,'title':'Stamped'},"
                + "{'date':'2026-03-01','title':'No time'},"
                + "{'start':'36000','time':'09:30','program':'Carried','subtitle':'S'},"
                + "{'time':'08:00','title':' '}],"
                + "'upcoming':[{'time':'10:00','title':'Next array','desc':'D'},{'date':'2026-03-02','time':'11:00'},"
                + "{'start_ts':'1772511300','time':'01:00','title':'Seconds'},{'time':'7:05','title':'Next date'}],"
                + "'days':[{'date':'31.02.2026','programs':[{'date':'2026-03-04','time':'06:00','title':'Bad day'}]},"
                + "{'date':'03.03.2026','items':[{'time':'06:00','title':'Day'}]}]}");
        // A date without a time, blank or missing titles, and the day 31.02 are all dropped.
        // Carried shows 09:30 on the date carried from the entry before it, and rows follow start
        // time, not input order.
        assertEquals("05:00 Stamped / \n09:30 Carried / S\n10:00 Next array / D\n07:05 Next date / \n"
                + "06:00 Day / \n09:15 Seconds / \n", lines(payload));
        assertEquals(1767225600000L, payload.schedule.get(0).startMs);
        // 09:30 on 2026-03-01 equals 04:30 UTC, so broadcast time runs five hours ahead.
        assertEquals(Instant.parse("2026-03-01T04:30:00Z").toEpochMilli(), payload.schedule.get(1).startMs);
    }

    @Test
    public void htmlReadsTheLiveTitleAndTheRowsOfEachDatedTable() throws Exception {
        EpgPayload payload = load(200, "<html><strong class='on' id='liveTitle'> Tom &amp; Jerry </strong>"
                + "<h2>31.02.2026</h2><table><tr><td class='time'>08:00</td><td>Bad</td><td></td></tr></table>"
                + "<h2>02.03.2026</h2><table><tr><td class='time'>20:00</td><td><b>News</b> &quot;Q&quot;</td>"
                + "<td><i>&lt;b&gt;x</i>&nbsp;</td></tr><tr><td class='time'>07:00</td><td>Morning</td><td>Desc</td></tr>"
                + "<tr><td class='time'>09:00</td><td><b> </b></td><td>No title</td></tr></table>");
        assertEquals("Tom & Jerry", payload.liveTitle);
        // Tags are stripped before entities are decoded, so &lt;b&gt; stays as text. The invalid
        // table and the row with a blank bold title are dropped.
        assertEquals("07:00 Morning / Desc\n20:00 News \"Q\" / <b>x\n", lines(payload));
        assertEquals(Instant.parse("2026-03-02T02:00:00Z").toEpochMilli(), payload.schedule.get(0).startMs);
    }

    @Test
    public void failuresStillCallBackWithAnErrorAndNoSchedule() throws Exception {
        EpgPayload notFound = load(404, "{'schedule':[{'start':1767225600,'title':'Stamped'}]}");
        // A non-200 status gives this error and no schedule, even though the body holds one.
        assertEquals("EPG HTTP 404", notFound.error);
        assertTrue(notFound.schedule.isEmpty());
        assertFalse(load(200, "{'schedule':[").error.isEmpty());
        server.close();
        // Once the server is stopped, the failed connection still reaches the callback.
        assertFalse(fetch().error.isEmpty());
    }
}
