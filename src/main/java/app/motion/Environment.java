/*
 * Three walking surroundings, each with an emoji and label; storage saves the constant name.
 */
package app.motion;

public enum Environment {
    CITY("🏙️", "Город"),
    PARK("🌳", "Парк"),
    FOREST("🌲", "Лес");


    public final String emoji;

    public final String label;

    Environment(String emoji, String label) {
        this.emoji = emoji;
        this.label = label;
    }
}
