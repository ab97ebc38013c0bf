/**
 * Stand-in for the SMS billing service behind the charge screen. Billing is not rebuilt here: this
 * stand-in sends nothing and answers unpaid (status 2) unless a test's own call sets another
 * status. getCount is how many levels have been paid for.
 */
public class PaymentManager {
  private static byte status = 2;
  private int count;

  /** For tests only: the status that getStatus answers from now on. */
  public static void setStatus(byte newStatus) {
    status = newStatus;
  }

  public byte getStatus() {
    return status;
  }

  public int getCount() {
    return this.count;
  }

  public void setCount(int paidCount) {
    this.count = paidCount;
  }
}
