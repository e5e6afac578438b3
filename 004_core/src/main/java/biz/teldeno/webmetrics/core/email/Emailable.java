package biz.teldeno.webmetrics.core.email;

/**
 * Anything that can be a sender or recipient of an {@link Email}.
 */
public interface Emailable {

    /**
     * The bare address, without the display name.
     */
    String getEmail();

    /**
     * The display name put in front of the address; may be null.
     */
    String getName();
}
