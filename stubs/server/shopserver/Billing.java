// Stand-in for Alipay and WeChat billing: answers unpaid unless a test sets pay.
package shopserver;

public class Billing {
	/** Set by a test to let Alipay / WeChat payments and recharges succeed. */
	public static volatile boolean pay = false;
}
