/*
 * Builds URL-encoded query strings, reads streams to the end, and checks time values.
 * isClockAccurate compares the device clock with a time fetched through NtpClient from
 * HttpConfig's server, and isValidBirthDate accepts past dates from roughly the last hundred
 * years.
 */
package com.netease.mpay.oversea.h.time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class DateValidator {

    /**
     * Null or empty input gives null; otherwise names and values are encoded as UTF-8.
     */
    public static String buildQuery(ArrayList<RequestParam> params) {
        if (params == null || params.isEmpty()) return null;
        try {
            return buildQueryWithEncoding(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * The clock counts as accurate within six hours of the fetched time. With no server
     * configured, the fetched time is the local clock itself, and any exception also yields true.
     */
    static boolean isClockAccurate() {
        try {
            Calendar now = Calendar.getInstance();
            long ntpTime = getNtpTime();
            return (Math.abs(ntpTime - now.getTimeInMillis()) < 1000 * 60 * 60 * 6);
        } catch (Exception e) {
        }
        return true;
    }

    static String buildQueryWithEncoding(ArrayList<RequestParam> params, String outputEncoding) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            RequestParam entry = params.get(i);

            if (i != 0) {
                query.append("&");
            }

            // A null name or value is skipped after its separator is written.
            if (entry.getName() == null || entry.getValue() == null) {
                continue;
            }

            String name = URLEncoder.encode(entry.getName(), outputEncoding);
            String value = URLEncoder.encode(entry.getValue(), outputEncoding);

            query.append(name).append("=").append(value);
        }

        return query.toString();
    }

    /**
     * Copies in 16 KB chunks until end of stream; the stream is not closed here.
     */
    static byte[] readStream(InputStream input) throws IOException {
        int streamBufferSize = 1024 * 16;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buf = new byte[streamBufferSize];
        int cnt;
        while (true) {
            cnt = input.read(buf, 0, streamBufferSize);
            if (cnt == -1) {
                break;
            }
            output.write(buf, 0, cnt);
        }

        output.flush();
        byte[] ret = output.toByteArray();
        return ret;
    }

    /**
     * Falls back to the local clock when no server is set or the request throws, which includes
     * any reply NtpClient rejects.
     */
    static long getNtpTime() {
        if (HttpConfig.ntpServer == null || HttpConfig.ntpServer.length() == 0) {
            return Calendar.getInstance().getTimeInMillis();
        }
        try {
            NtpClient ntpClient = new NtpClient();
            return ntpClient.requestTime(HttpConfig.ntpServer);
        } catch (Exception e) {
            return Calendar.getInstance().getTimeInMillis();
        }
    }

    public static boolean isValidBirthDate(int year, int month, int day) {
        try {
            Calendar now = Calendar.getInstance();
            Calendar calendarTarget = Calendar.getInstance();

            // Other fields, including time of day, keep their current values, and a lenient
            // Calendar rolls an out-of-range day forward instead of throwing.
            calendarTarget.set(year, month - 1, day);
            if (now.compareTo(calendarTarget) < 0) return false;

            int curYear = now.get(Calendar.YEAR);
            // With current year Y, birth year Y-100 passes and Y-101 fails.
            return (year + 101) > curYear;
        } catch (Exception e) {
        }
        return true;
    }
}
