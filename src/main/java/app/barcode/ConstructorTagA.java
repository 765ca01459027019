/*
 * Empty marker type taken by ModelFactory's constructor; ModelManager passes null for it.
 */
package app.barcode;

final class ConstructorTagA {
    ConstructorTagA() {
    }
}
