/*
 * Attachment preset whose constructor only passes fixed arguments to Attachment.
 */
package unnamed;

public final class RedMarker extends Attachment {

    public RedMarker() {
        super(-9000, null, 16711680, false);
    }
}
