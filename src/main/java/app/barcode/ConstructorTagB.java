/*
 * Empty marker type taken by ModelKey's constructor; ModelKeyBuilder.build passes null for it.
 */
package app.barcode;

final class ConstructorTagB {
    ConstructorTagB() {
    }
}
