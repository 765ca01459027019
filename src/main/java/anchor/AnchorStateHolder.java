/*
 * Declares access to a current and a previous AnchorState, plus a setter for the state.
 */
package anchor;

public interface AnchorStateHolder {

    void setAnchorState(AnchorState state);
    AnchorState getCurrentAnchor();
    AnchorState getPreviousAnchor();

}
