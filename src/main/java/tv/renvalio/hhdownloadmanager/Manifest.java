/*
 * Declares an empty final class with no members or behavior.
 */
package tv.renvalio.hhdownloadmanager;

public final class Manifest {}
