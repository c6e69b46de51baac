/*
 * Plain static fields hold state for the whole process; other classes write and read them
 * directly, with no locking or reset here. readStreamAsByteArray is the one method, and it cuts a
 * byte range out of a stream.
 */
package com.dramero;

import com.dramero.bean.Advert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Data shared by the whole app: the logged-in user, the session cookie, the links and adverts of
 * the login answer, and the to-do and statistics counters of the OA tab.
 */
public class COMMON_DATA {

    /**
     * Starts as an empty User rather than null.
     */
    public static User myUserInfo = new User();

    public static String strCookie;

    public static String aboutUrl;

    public static String functionUrl;

    public static List<Advert> listAvert;

    /** Size of one block of a resumable upload, 10 MiB as in FileMessageBody. */
    public static int BlockSize = 10 * 1024 * 1024;

    // restapi/count/getAllTotalCount
    public static long todoTotalCount;
    public static long copytoTotalCount;
    public static long mailTotalCount;
    public static long todoCalendarCount;
    public static long todoWorkTaskCount;
    public static long workReportCount;
    public static long todoImportantThingCount;

    // restapi/count/statAll
    public static long allCustomerCount;
    public static long allNewCustomerCount;
    public static long myCustomerCount;
    public static long myNewCustomerCount;
    public static long totalCount2Sales;
    public static long myTotalCount2Sales;
    public static double totalPrice2Sales;
    public static double totalInvoice2Sales;
    public static double totalPayment2Sales;
    public static double myTotalPrice2Sales;
    public static double myTotalInvoice2Sales;
    public static double myTotalPayment2Sales;
    public static double totalPrice2Purchases;
    public static double totalInvoice2Purchases;
    public static double totalPaymentMoney2Purchases;
    public static double totalPaymentIntegral2Purchases;
    public static double totalPayment2Purchases;
    public static double myTotalPrice2Purchases;
    public static double myTotalInvoice2Purchases;
    public static double myTotalPaymentMoney2Purchases;
    public static double myTotalPaymentIntegral2Purchases;
    public static double myTotalPayment2Purchases;

    /**
     * Reads up to len bytes starting at byte pos of the stream, fewer at its end, and closes it.
     */
    public static byte[] readStreamAsByteArray(InputStream inStream, long pos, int len) throws IOException {
        try {
            // skip may move less than asked, so it repeats until pos is used up. A skip of 0, as
            // at the stream's end, returns an empty array. Block k of a BlockSize split starts at
            // pos k * BlockSize.
            while (pos > 0) {
                long skipped = inStream.skip(pos);
                if (skipped <= 0) {
                    return new byte[0];
                }
                pos -= skipped;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int nread;
            // Each read asks for no more than the bytes still missing, so the result never exceeds
            // len, and a len of 0 or less reads nothing. Example: len 10000 reads 8192 bytes, then
            // 1808.
            while (out.size() < len && (nread = inStream.read(buf, 0, Math.min(buf.length, len - out.size()))) != -1) {
                out.write(buf, 0, nread);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed on every path, including the early empty return and exceptions.
            inStream.close();
        }
    }
}
