/*
 * Empty package-private type with a no-argument constructor and no other members.
 */
package app.barcode;

final class MarkerTag {
    MarkerTag() {
    }
}
