// Stand-in for the operator's SMS billing service that the paid content is bought through (not
// shipped, no registry serves it). It always answers unpaid; only a test's own setPaid call
// marks the charges paid.
package sms.billing;

public final class SmsBilling {

    private static boolean paid;

    /** Whether the SMS charge with this code has been paid. */
    public static boolean isPaid(String code) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
