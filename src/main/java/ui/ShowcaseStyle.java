package ui;

import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;

/**
 * The background of the walkthrough prompts: a rectangle around the highlighted view and its text,
 * matching the rectangular focal the prompts use, instead of the library's default circle.
 */
public class ShowcaseStyle extends RectanglePromptBackground {
}
