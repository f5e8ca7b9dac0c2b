/*
 * Declares an empty final class with no members or behavior.
 */
package french.king.com;

public final class ResourceIds {
}
