// Stand-in server's counters part: the to-do badges and the sales/purchase statistics, counted from the records the store holds (zero where it holds none of a kind).
package server;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What is counted, by the store's table (kind) and record fields, so that the parts that store these records fill them alike:
 * to-dos: a record of "workflow" (array "todo": users to act; "copyTo": users with an unread copy), "mail" ("unread"),
 * "calendar", "task", "important" ("todo"), "report" ("unread") counts for each user its array holds;
 * statistics: "customer" {owner, createTime (ms)}, "sales" {owner, price, invoice, payment},
 * "purchase" {owner, price, invoice, paymentMoney, paymentIntegral, payment}.
 */
class Counts {
	private final Store store;

	Counts(Store store, Http http) {
		this.store = store;
		http.route(Http.OA + "restapi/count/getAllTotalCount", this::todo);
		http.route(Http.OA + "restapi/count/statAll", this::stats);
	}

	private long count(String kind, String field, String user) {
		long n = 0;
		for (JSONObject o : store.table(kind)) {
			JSONArray a = o.optJSONArray(field);
			for (int i = 0; a != null && i < a.length(); i++)
				if (a.optString(i).equals(user)) {
					n++;
					break;
				}
		}
		return n;
	}

	private Object todo(Http.Req r) throws Exception {
		return new JSONObject().put("todoTotalCount", count("workflow", "todo", r.user))
				.put("copytoTotalCount", count("workflow", "copyTo", r.user)).put("mailTotalCount", count("mail", "unread", r.user))
				.put("todoCalendarCount", count("calendar", "todo", r.user)).put("todoWorkTaskCount", count("task", "todo", r.user))
				.put("workReportCount", count("report", "unread", r.user))
				.put("todoImportantThingCount", count("important", "todo", r.user));
	}

	/** Sums field over the kind's records (owner null = everybody's); field null counts them. */
	private double sum(String kind, String field, String owner, long since) {
		double s = 0;
		for (JSONObject o : store.table(kind))
			if ((owner == null || owner.equals(o.optString("owner"))) && o.optLong("createTime", 0) >= since)
				s += field == null ? 1 : o.optDouble(field, 0);
		return s;
	}

	private Object stats(Http.Req r) throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis();
		JSONObject o = new JSONObject().put("allCustomerCount", (long) sum("customer", null, null, 0))
				.put("allNewCustomerCount", (long) sum("customer", null, null, today))
				.put("myCustomerCount", (long) sum("customer", null, r.user, 0))
				.put("myNewCustomerCount", (long) sum("customer", null, r.user, today))
				.put("totalCount2Sales", (long) sum("sales", null, null, 0))
				.put("myTotalCount2Sales", (long) sum("sales", null, r.user, 0));
		for (String f : new String[] { "Price", "Invoice", "Payment" }) {
			o.put("total" + f + "2Sales", sum("sales", f.toLowerCase(), null, 0));
			o.put("myTotal" + f + "2Sales", sum("sales", f.toLowerCase(), r.user, 0));
		}
		for (String f : new String[] { "Price", "Invoice", "PaymentMoney", "PaymentIntegral", "Payment" }) {
			String field = Character.toLowerCase(f.charAt(0)) + f.substring(1);
			o.put("total" + f + "2Purchases", sum("purchase", field, null, 0));
			o.put("myTotal" + f + "2Purchases", sum("purchase", field, r.user, 0));
		}
		return o;
	}
}
