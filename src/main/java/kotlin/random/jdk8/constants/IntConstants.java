/*
 * Holds fixed public int constants, each named after its own literal value, so other code can
 * share them.
 */
package kotlin.random.jdk8.constants;

/**
 * Declared final with only static members, so it cannot be subclassed and needs no instance.
 */
public final class IntConstants {

    public static final int INT_938714190 = 938714190;

    public static final int INT_1208944853 = 1208944853;

    public static final int INT_1587491963 = 1587491963;

    public static final int INT_NEG58417318 = -58417318;

    public static final int INT_13706435 = 13706435;

    public static final int INT_995500620 = 995500620;
}
