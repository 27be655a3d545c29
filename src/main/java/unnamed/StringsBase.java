package unnamed;

/**
 * Root of the string helper hierarchy; it adds no members.
 */
public class StringsBase {
}
