/*
 * Downloads the program guide over HTTP on one background thread and hands an EpgPayload to a
 * callback on the Android main thread. A body that starts with a brace or bracket is read as JSON;
 * anything else is scraped as an HTML page of dated tables. Both paths build EpgItem entries whose
 * dates and times are read in the Asia/Qyzylorda zone, sort them by start, and fill in the current
 * program's title when no usable live title is present. Any failure, including a non-2xx status,
 * yields a payload with only the error text set. After shutdown, further fetch calls are rejected
 * by the executor.
 */
package kz.welvolin.tv.play;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EpgService {
    /**
     * Default endpoint; the system property "epg.url" replaces it when set.
     */
    private static final String EPG_URL = "https://tv-channel.example/epg_api.php?action=now";
    /**
     * Every date parse and format uses this zone, so schedule times follow broadcast local time
     * whatever the device zone is.
     */
    private static final TimeZone BROADCAST_ZONE = TimeZone.getTimeZone("Asia/Qyzylorda");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs fetches in order, so overlapping fetch calls queue instead of running
     * in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    interface Callback {
        void onEpgLoaded(EpgPayload payload);
    }

    void fetch(Callback callback) {
        // The callback runs once per task, on success or failure, and always on the main thread
        // through mainHandler.
        executor.execute(() -> {
            EpgPayload payload = new EpgPayload();
            try {
                String body = download();
                payload = parse(body);
            } catch (Exception e) {
                // When parse throws, payload is still the fresh empty one, so the callback gets no
                // schedule, only this message or a fixed fallback text.
                payload.error = e.getMessage() == null ? "EPG жүктелмеді" : e.getMessage();
            }
            // The lambda below needs an effectively final reference, and payload is reassigned
            // above.
            EpgPayload finalPayload = payload;
            mainHandler.post(() -> callback.onEpgLoaded(finalPayload));
        });
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private String download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("epg.url", EPG_URL)).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "ChannelPlayTv/1.1 AndroidTV");
        connection.setRequestProperty("Accept", "application/json,text/html;q=0.8,*/*;q=0.5");
        int code = connection.getResponseCode();
        // On a non-2xx status the error stream is read instead, and the exception below is thrown
        // only after the body has been read and the connection closed.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String body = readAll(stream);
        connection.disconnect();
        if (code < 200 || code >= 300) throw new IOException("EPG HTTP " + code);
        return body;
    }

    private String readAll(InputStream stream) throws IOException {
        // getErrorStream can return null when there is no error body, so null reads as an empty
        // body.
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        }
        return out.toString();
    }

    // The endpoint may answer with JSON or with an HTML schedule page.
    private EpgPayload parse(String body) throws JSONException {
        // The byte order mark must be removed before the first-character check, or a JSON body
        // with one would be sent to the HTML parser.
        String trimmed = stripBom(body).trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return parseJson(trimmed);
        return parseHtml(body);
    }

    private String stripBom(String value) {
        if (value == null || value.isEmpty()) return "";
        if (value.charAt(0) == '\uFEFF') return value.substring(1);
        return value;
    }

    private EpgPayload parseJson(String json) throws JSONException {
        Object raw = new JSONTokener(json).nextValue();
        // A bare array is treated as the schedule itself.
        JSONObject root = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject().put("schedule", raw);
        EpgPayload payload = new EpgPayload();
        payload.liveTitle = readLiveTitle(root);
        // Items that give only a time start from today's date in the broadcast zone until some
        // item supplies its own date.
        Date inheritedDate = currentBroadcastDate();
        // These arrays are read in this fixed order and each one starts from the date last seen in
        // the previous one, so a date set in "schedule" carries into "programs" and later arrays.
        inheritedDate = appendArray(payload, root.optJSONArray("schedule"), inheritedDate);
        inheritedDate = appendArray(payload, root.optJSONArray("programs"), inheritedDate);
        inheritedDate = appendArray(payload, root.optJSONArray("items"), inheritedDate);
        inheritedDate = appendArray(payload, root.optJSONArray("today_line"), inheritedDate);
        appendArray(payload, root.optJSONArray("upcoming"), inheritedDate);
        // Day blocks use their own date and do not feed the inherited date of the arrays above.
        appendDays(payload, root.optJSONArray("days"));
        // Items are appended per key rather than in time order; currentProgramTitle depends on
        // this ascending sort.
        Collections.sort(payload.schedule, (a, b) -> Long.compare(a.startMs, b.startMs));
        if (isEmptyLive(payload.liveTitle)) payload.liveTitle = currentProgramTitle(payload);
        return payload;
    }

    private String readLiveTitle(JSONObject root) {
        // Keys are tried in this order; the first one holding a non-blank string, or an object
        // with a non-blank "title", wins.
        String[] keys = {"on_air", "live", "liveTitle", "nowPlaying", "current", "now", "qazir_efirde"};
        for (String key : keys) {
            Object value = root.opt(key);
            if (value instanceof String && !((String) value).trim().isEmpty()) return ((String) value).trim();
            if (value instanceof JSONObject) {
                String title = ((JSONObject) value).optString("title", "").trim();
                if (!title.isEmpty()) return title;
            }
        }
        return "";
    }

    // Items without their own date take the date of the previous item.
    private Date appendArray(EpgPayload payload, JSONArray array, Date inheritedDate) throws JSONException {
        // A missing key leaves the inherited date untouched, so the chain continues into the next
        // array.
        if (array == null) return inheritedDate;
        Date date = inheritedDate;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Date parsedDate = appendJsonItem(payload, item, date);
            // The returned date becomes the default for the following items, which gives the
            // behaviour described above.
            if (parsedDate != null) date = parsedDate;
        }
        return date;
    }

    private void appendDays(EpgPayload payload, JSONArray days) throws JSONException {
        if (days == null) return;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day == null) continue;
            Date date = parseDate(day.optString("date", ""));
            // A day whose "date" is missing or fails both date patterns is skipped with all its
            // programs.
            if (date == null) continue;
            // Each of the three arrays restarts from the day's date; their returned dates are
            // discarded.
            appendArray(payload, day.optJSONArray("programs"), date);
            appendArray(payload, day.optJSONArray("items"), date);
            appendArray(payload, day.optJSONArray("schedule"), date);
        }
    }

    private Date appendJsonItem(EpgPayload payload, JSONObject object, Date inheritedDate) {
        // An explicit timestamp takes precedence over the date plus "time" pair.
        long startMs = readStartTimestamp(object);
        Date itemDate = parseDate(object.optString("date", ""));
        if (itemDate == null) itemDate = inheritedDate;
        if (startMs <= 0) {
            Date time = parseDateTime(itemDate, object.optString("time", ""));
            // An item with neither a timestamp nor a parseable time is dropped, but its date is
            // still passed on to later items.
            if (time == null) return itemDate;
            startMs = time.getTime();
        }
        String title = firstNonEmpty(object.optString("title", ""), object.optString("program", ""));
        // Items whose "title" and "program" are both blank are dropped.
        if (title.trim().isEmpty()) return itemDate;
        String subtitle = firstNonEmpty(object.optString("desc", ""), object.optString("subtitle", ""));
        payload.schedule.add(new EpgItem(startMs, formatTime(startMs), title, subtitle));
        return itemDate;
    }

    // Timestamps come in seconds; returns milliseconds or 0 when absent.
    private long readStartTimestamp(JSONObject object) {
        // "start_ts" wins over "start" even when it is not numeric, in which case optLong yields 0
        // and the time field is used instead; for example 90 becomes 90000.
        if (object.has("start_ts")) return object.optLong("start_ts", 0) * 1000L;
        Object value = object.opt("start");
        // A non-numeric "start", such as a time string, is ignored here.
        if (value instanceof Number) return ((Number) value).longValue() * 1000L;
        return 0;
    }

    private EpgPayload parseHtml(String html) {
        EpgPayload payload = new EpgPayload();
        // Takes the text of the first strong element whose id is "liveTitle", or empty when there
        // is none.
        payload.liveTitle = decodeEntities(matchFirst(html, "<strong[^>]*\\bid\\s*=\\s*[\"']liveTitle[\"'][^>]*>\\s*([^<]*)</strong>"));
        Pattern dayPattern = Pattern.compile(
                "<h2>\\s*(\\d{2})\\.(\\d{2})\\.(\\d{4})\\s*</h2>\\s*<table[\\s\\S]*?</table>",
                Pattern.CASE_INSENSITIVE);
        Matcher dayMatcher = dayPattern.matcher(html);
        while (dayMatcher.find()) {
            // Rebuilt as dd.MM.yyyy for parseDate's second pattern; strict parsing rejects
            // impossible days such as 31.02, and that block is then skipped.
            Date date = parseDate(dayMatcher.group(1) + "." + dayMatcher.group(2) + "." + dayMatcher.group(3));
            if (date == null) continue;
            String table = dayMatcher.group(0);
            Pattern rowPattern = Pattern.compile(
                    "<td\\s[^>]*\\bclass\\s*=\\s*[\"']time[\"'][^>]*>\\s*(\\d{2}:\\d{2})\\s*</td>\\s*<td[^>]*>([\\s\\S]*?)</td>\\s*<td[^>]*>([\\s\\S]*?)</td>",
                    Pattern.CASE_INSENSITIVE);
            Matcher rowMatcher = rowPattern.matcher(table);
            while (rowMatcher.find()) {
                Date start = parseDateTime(date, rowMatcher.group(1));
                if (start == null) continue;
                // Tags are stripped before decoding, so an encoded &lt;b&gt; stays as visible
                // text.
                String title = decodeEntities(stripTags(rowMatcher.group(2)));
                String subtitle = decodeEntities(stripTags(rowMatcher.group(3)));
                // Rows whose title is empty after stripping and decoding are left out.
                if (!title.isEmpty()) payload.schedule.add(new EpgItem(start.getTime(), formatTime(start.getTime()), title, subtitle));
            }
        }
        Collections.sort(payload.schedule, (a, b) -> Long.compare(a.startMs, b.startMs));
        if (isEmptyLive(payload.liveTitle)) payload.liveTitle = currentProgramTitle(payload);
        return payload;
    }

    private String matchFirst(String source, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(source);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private String stripTags(String value) {
        // Removes every run from '<' to the next '>'; a lone '<' with no closing '>' is kept.
        return value == null ? "" : value.replaceAll("<[^>]+>", "");
    }

    private String decodeEntities(String value) {
        if (value == null) return "";
        return value.replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .trim();
    }

    private boolean isEmptyLive(String value) {
        String trimmed = value == null ? "" : value.trim();
        // A lone hyphen or em dash counts as no live title, the same as blank.
        return trimmed.isEmpty() || "-".equals(trimmed) || "—".equals(trimmed);
    }

    // Last program that has already started, or the first one if none has.
    private String currentProgramTitle(EpgPayload payload) {
        // Walks the sorted schedule and stops at the first item that has not started yet.
        long now = System.currentTimeMillis();
        String selected = "";
        for (EpgItem item : payload.schedule) {
            if (item.startMs <= now) selected = item.title;
            else break;
        }
        // If every item is in the future, the first one is used; an empty schedule gives an empty
        // title.
        if (selected.isEmpty() && !payload.schedule.isEmpty()) selected = payload.schedule.get(0).title;
        return selected;
    }

    private Date currentBroadcastDate() {
        // Formatting now as yyyy-MM-dd in the broadcast zone and parsing it back gives midnight of
        // the current broadcast day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(BROADCAST_ZONE);
        return parseDate(fmt.format(new Date()));
    }

    private Date parseDate(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return null;
        // ISO form first, then dotted form; with lenient parsing off, values such as month 13 fail
        // both and give null.
        String[] patterns = {"yyyy-MM-dd", "dd.MM.yyyy"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setLenient(false);
                fmt.setTimeZone(BROADCAST_ZONE);
                return fmt.parse(trimmed);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private Date parseDateTime(Date date, String time) {
        if (date == null || time == null || time.trim().isEmpty()) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(BROADCAST_ZONE);
        // The date is re-rendered in the broadcast zone so the calendar day matches the one
        // parseDate produced, then joined with the time; " 19:30 " gives that day followed by
        // "19:30".
        String dateText = dateFormat.format(date);
        String[] patterns = {"yyyy-MM-dd HH:mm", "yyyy-MM-dd H:mm"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
                fmt.setLenient(false);
                fmt.setTimeZone(BROADCAST_ZONE);
                return fmt.parse(dateText + " " + time.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private String formatTime(long startMs) {
        // 24-hour HH:mm in the broadcast zone, so a start at 19:30 local broadcast time shows as
        // "19:30" on any device.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
        fmt.setTimeZone(BROADCAST_ZONE);
        return fmt.format(new Date(startMs));
    }

    private String firstNonEmpty(String first, String second) {
        // The first value is used only when it is non-blank; whichever value is returned is
        // trimmed, and a null second value gives an empty string.
        if (first != null && !first.trim().isEmpty()) return first.trim();
        return second == null ? "" : second.trim();
    }
}
