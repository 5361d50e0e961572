/*
 * Two integer resource identifiers, held as compile-time constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int primaryId = 2131689476;
    public static final int secondaryId = 2131689746;
}
