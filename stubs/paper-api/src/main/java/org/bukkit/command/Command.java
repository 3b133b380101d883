// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.command;

public abstract class Command {
    private final String label;

    protected Command(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }
}
