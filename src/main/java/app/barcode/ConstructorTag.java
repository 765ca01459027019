/*
 * Empty package-private type. Request's constructor takes one, and RequestBuilder passes null for
 * it.
 */
package app.barcode;

final class ConstructorTag {
    ConstructorTag() {
    }
}
