/**
 * Stand-in for the phone's billing service. It charges nothing and always answers unpaid; only a
 * test may set it to answer paid.
 */
public final class BillingService {

    private static boolean paid;

    /** Asks to pay for purchase n; true when it was paid. */
    static boolean pay(int n) {
        return paid;
    }

    /** For tests only. */
    static void setPaid(boolean answer) {
        paid = answer;
    }
}
