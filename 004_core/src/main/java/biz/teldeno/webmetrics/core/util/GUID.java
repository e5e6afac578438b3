/*
 * Produces 32-character hex identifiers by stripping dashes from UUIDs, either time-based through
 * the eaio library or random through java.util.UUID; generateGUID uses the random form.
 */
package biz.teldeno.webmetrics.core.util;

import com.eaio.uuid.UUID;

/**
 *
 * Generate a 32-hexadecimal character GUID (RFC 4122)
 *
 * without dashes (-)
 *
 */
public final class GUID {

    public static void main(String[] args) {
        // Prints one identifier of each kind, lowercased.
        System.out.println("UUID v1: " + generateGUID1().toLowerCase());
        System.out.println("UUID v4: " + generateGUID4().toLowerCase());
    }

    public static String generateGUID() {
        return generateGUID4();
    }

    public static String generateGUID1() {
        UUID uuid = new UUID();
        return uuid.toString().replace("-", "");
    }

    public static String generateGUID4() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

}
