/*
 * Stand-in for the root-shell library's exception for root being denied (see e.b.a.a).
 */
package e.b.a.b;

public class a extends Exception {
}
