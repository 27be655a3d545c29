/*
 * Empty subclass of StringsBase that StringPrefixes builds upon.
 */
package unnamed;

public class ContextBase extends StringsBase {
}
