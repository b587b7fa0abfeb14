/*
 * Empty final class in the tablet package that declares no members.
 */
package in.renvalio.Yuki.tablet;

public final class Manifest {
}
