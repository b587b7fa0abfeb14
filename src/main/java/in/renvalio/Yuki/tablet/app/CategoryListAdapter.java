/*
 * Declares an empty class with no members or behavior.
 */
package in.renvalio.Yuki.tablet.app;

public class CategoryListAdapter {

}
