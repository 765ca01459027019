/*
 * Read-only accessors a suggestion list needs to display one entry.
 */
package app.data;

public interface SuggestionItem {
    long getId();
    String getSuggestionLabel();
    String getSuggestionSubLabel();
    boolean getIsMeal();
    int getTimesLogged();

}
