package unnamed;

public class OptionItem {

    private String label;
    private boolean enabled;

    public OptionItem(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
