package app.codec;

/**
 * SymptomListFragment creates one when it is constructed and keeps no reference to it; nothing in
 * the app calls a member of it, so it holds nothing.
 */
public class HashCodec {
}
