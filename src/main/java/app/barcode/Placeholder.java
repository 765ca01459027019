/*
 * Both equals and hashCode throw NullPointerException, since throw null raises that exception.
 */
package app.barcode;

public final class Placeholder {

    @Override
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
