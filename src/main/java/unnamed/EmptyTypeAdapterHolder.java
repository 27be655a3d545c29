/*
 * Single shared instance of a ReaderAccess subclass without added members.
 */
package unnamed;

public final class EmptyTypeAdapterHolder extends ReaderAccess {
    public static final EmptyTypeAdapterHolder INSTANCE = new EmptyTypeAdapterHolder();
}
