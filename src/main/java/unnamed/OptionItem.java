package unnamed;

public class OptionItem {

    private String label;
    private boolean enabled;

    public OptionItem(boolean enabled) {
        this.enabled = enabled;
    }

    public OptionItem(boolean enabled, String label) {
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
